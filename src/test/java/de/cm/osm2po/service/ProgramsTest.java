/*
 * Runs both servers in the test JVM through their main methods on free ports, with config and
 * keystore files in a temporary folder. It checks the rate-limit line protocol with Sockets.Client
 * and the service's HTTP status codes and bodies with java.net.http. The servers are left running
 * after each test. The first service appends its keys to the rate-limit config, so one file holds
 * both sets.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.security.RateLimitServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RateLimitServer and Osm2poService started through their main, as the README starts them. */
public class ProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binds port 0 to get a port the system reports as unused, then releases it so a server can
	 * bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the rate-limit server with the keystore and waits for its first refresh. */
	private String startRateLimitServer(int port, String keys) throws Exception {
		File keystore = tmp.newFile();
		Files.writeString(keystore.toPath(), keys);
		File config = tmp.newFile();
		Files.writeString(config.toPath(), "ratelimit.port=" + port + "\nratelimit.apikey=secret\n"
				+ "ratelimit.keystore=" + keystore.getPath() + "\n");
		RateLimitServer.main(new String[] {config.getPath()});
		// The wait gives the limiter's first refresh time to apply the keystore before any line
		// arrives.
		Thread.sleep(300);
		return config.getPath();
	}

	@Test
	public void rateLimitServerAnswersLines() throws Exception {
		int port = freePort();
		// With k=2,60, the third line from the same address and key is refused as RATELIMIT. An
		// empty user with no matching entry is FORBIDDEN, and a client with a wrong api key
		// reports itself forbidden.
		startRateLimitServer(port, "k=2,60\n");
		Sockets.Client client = new Sockets.Client("localhost", port, "secret", Log.empty());
		assertEquals("VALID", client.sendMessage("1.2.3.4;k;route"));
		assertEquals("VALID", client.sendMessage("1.2.3.4;k;route"));
		assertEquals("RATELIMIT", client.sendMessage("1.2.3.4;k;route"));
		assertEquals("FORBIDDEN", client.sendMessage("5.6.7.8;;route"));
		assertTrue(new Sockets.Client("localhost", port, "wrong", Log.empty()).isForbidden());
		client.close();
	}

	private static void assertAnswer(int httpCode, String body, int port, String query, String... headers)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/?" + query));
		if (headers.length > 0) request.headers(headers);
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(httpCode, response.statusCode());
		assertEquals(body, response.body());
	}

	private static void startService(String config, int port, int rateLimitPort) throws Exception {
		// The file is appended to, so the first service's file also holds the rate-limit keys;
		// ignoreCmds=ping lets ping through without being counted.
		Files.writeString(new File(config).toPath(), "service.port=" + port + "\n"
				+ "service.filter.1.class=de.cm.osm2po.service.filters.RateLimitFilter\n"
				+ "service.filter.1.port=" + rateLimitPort + "\nservice.filter.1.apikey=secret\n"
				+ "service.filter.1.ignoreCmds=ping\n", StandardOpenOption.APPEND);
		Osm2poService.main(new String[] {config});
	}

	@Test
	public void serviceAnswersWithErrorCodes() throws Exception {
		int rateLimitPort = freePort();
		int port = freePort();
		String config = startRateLimitServer(rateLimitPort, "$=2,60\nk=1,60\nblocked=0\n");
		startService(config, port, rateLimitPort);

		// Trace with $=2,60: two anonymous routes pass, the ping between them is not counted, and
		// the third route gets 429. Key k allows one request, and the cookie key blocked, set to
		// 0, gets 401.
		assertAnswer(200, "0: OK", port, "cmd=route");
		assertAnswer(200, "0: OK", port, "cmd=ping");
		assertAnswer(200, "0: OK", port, "cmd=route");
		assertAnswer(429, "444: Rate limit exceeded", port, "cmd=route");
		assertAnswer(200, "0: OK", port, "cmd=route", "x-api-key", "k");
		assertAnswer(429, "444: Rate limit exceeded", port, "cmd=route", "x-api-key", "k");
		assertAnswer(401, "401: Unauthorized", port, "cmd=route", "Cookie", "a=1; x-api-key=blocked");

		int downPort = freePort();
		// Nothing listens on this limiter port, and the service answers 503.
		startService(tmp.newFile().getPath(), downPort, freePort());
		assertAnswer(503, "511: Service down for maintenance", downPort, "cmd=route");

		// A reply that names no status fails the filter with an unexpected exception.
		int garblingPort = freePort();
		new Sockets.Server(garblingPort, Log.empty(), "secret", line -> "GARBLED");
		int garbledPort = freePort();
		startService(tmp.newFile().getPath(), garbledPort, garblingPort);
		assertAnswer(500, "900: Unexpected exception", garbledPort, "cmd=route");
	}
}
