/*
 * main reads the config, builds and starts a RateLimiter, and opens a Sockets.Server that hands
 * each received line to the limiter and sends back its answer. If the server cannot be created,
 * the limiter is closed before the error propagates. Once running, a shutdown hook closes both.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.Sockets;

import java.io.File;

/**
 * Rate-limit server: answers each line "anonId;userId;endpoint" with RateLimiter's status.
 * Started with the path of its config file.
 */
public final class RateLimitServer
{
	private RateLimitServer()
	{
	}

	public static void main(final String[] args) throws Exception
	{
		final Config config = new Config(new File(args[0]));
		final Log log = config.getLog();
		final String backup = config.getProperty("ratelimit.backup");
		final String keystore = config.getProperty("ratelimit.keystore");

		// The backup and keystore files are optional: an unset key passes null.
		final RateLimiter rateLimiter = new RateLimiter(
				log,
				null == backup ? null : new File(backup),
				60_000L,
				10,
				5 * 60_000L,
				null == keystore ? null : new File(keystore)).start();

		final Sockets.Server server;
		try
		{
			// The port defaults to 9999; rateLimiter.validate maps each line to the reply text.
			server = new Sockets.Server(
					Integer.parseInt(config.getProperty("ratelimit.port", "9999")),
					log,
					config.getProperty("ratelimit.apikey"),
					rateLimiter::validate);
		}
		catch (final Exception ex)
		{
			// Stops the refresh thread, which would keep the program alive.
			rateLimiter.close();
			throw ex;
		}

		// The hook closes the server first, then the limiter.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.close();
			rateLimiter.close();
		}));
	}
}
