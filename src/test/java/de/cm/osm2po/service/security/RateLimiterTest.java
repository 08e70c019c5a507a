/*
 * Exercises RateLimiter with keystores given either as resolved Props or as a file. It checks
 * per-user, per-endpoint and per-address limits, the line form of validate, escalation of repeated
 * refusals, keystore reloads and restoring from the backup file. Each limiter is closed at the end
 * of its test.
 */
package de.cm.osm2po.service.security;

import static org.junit.Assert.assertEquals;

import de.cm.osm2po.misc.Props;
import de.cm.osm2po.service.security.RateLimit.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RateLimiterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Props keystore(final String lines) throws Exception
	{
		// Resolve is on, so bob=${.gold} reads as 2,60 and worse=${.none} fails to resolve.
		final Props props = new Props(true);
		props.load(new ByteArrayInputStream(lines.getBytes()));
		return props;
	}

	/** Starts and waits for the first refresh, which applies the keystore. */
	private static RateLimiter started(final RateLimiter rateLimiter) throws Exception
	{
		rateLimiter.start();
		Thread.sleep(300);
		return rateLimiter;
	}

	@Test
	public void lookupTemplatesTiersAndWrongKeys() throws Exception
	{
		final RateLimiter rl = started(new RateLimiter(null, null, 60_000L, 10, 60_000L, keystore(
				"10.0.0.1=0\nalice=5,60\n$route=1,60\n.gold=2,60\nbob=${.gold}\nbad=x\nworse=${.none}\n")));

		assertEquals(Status.VALID, rl.validate("10.0.0.1", "alice", null));
		assertEquals(Status.FORBIDDEN, rl.validate("10.0.0.1", null, null));

		assertEquals(Status.VALID, rl.validate("10.0.0.2", null, "route"));
		assertEquals(Status.RATELIMIT, rl.validate("10.0.0.2", null, "route"));
		assertEquals(Status.VALID, rl.validate("10.0.0.3", null, "route"));
		assertEquals(Status.FORBIDDEN, rl.validate("10.0.0.4", null, "other"));

		assertEquals("VALID", rl.validate("10.0.0.5;bob;"));
		assertEquals("VALID", rl.validate("10.0.0.5;bob;"));
		assertEquals("RATELIMIT", rl.validate("10.0.0.5;bob;"));
		// A value that does not parse, or a reference to a missing key, makes that key forbidden.
		assertEquals(Status.FORBIDDEN, rl.validate("10.0.0.6", "bad", null));
		assertEquals(Status.FORBIDDEN, rl.validate("10.0.0.7", "worse", null));
		// An empty address in the line form gives ERROR, and fields after the third are ignored.
		assertEquals("ERROR", rl.validate(";alice;route"));
		assertEquals("VALID", rl.validate("10.0.0.8;alice;route;more"));
		rl.close();
	}

	@Test
	public void repeatedRefusalsBecomeDdos() throws Exception
	{
		final RateLimiter rl = started(new RateLimiter(null, null, 60_000L, 10, 60_000L, keystore("d=1,60")));
		// With 1,60, the first call passes and the next nine are refused; the eleventh call
		// returns DDOS.
		for (int i = 0; i < 10; i++)
		{
			rl.validate("a", "d", null);
		}
		assertEquals(Status.DDOS, rl.validate("a", "d", null));
		rl.close();
	}

	@Test
	public void editedKeystoreFileIsApplied() throws Exception
	{
		final File file = tmp.newFile("apikeys.txt");
		// A line with an empty key is skipped, and later edits still apply.
		Files.writeString(file.toPath(), "k=1,60\n=5\n");
		// With 50 ms instead of 60_000 as the third argument, the rewritten file is seen within
		// the 300 ms sleep.
		final RateLimiter rl = started(new RateLimiter(null, null, 50L, 10, 60_000L, file));
		assertEquals(Status.VALID, rl.validate("a", "k", null));
		assertEquals(Status.RATELIMIT, rl.validate("a", "k", null));

		Files.writeString(file.toPath(), "m=5,60\nbad line\n");
		Thread.sleep(300);
		assertEquals(Status.VALID, rl.validate("b", "m", null));
		// Key k is gone from the rewritten file, so it is now forbidden.
		assertEquals(Status.FORBIDDEN, rl.validate("a", "k", null));
		rl.close();
	}

	@Test
	public void backupIsRestoredAtStart() throws Exception
	{
		final File backup = new File(tmp.getRoot(), "backup");
		final RateLimiter rl = started(new RateLimiter(null, backup, 60_000L, 10, 60_000L, keystore("k=3,60")));
		rl.validate("a", "k", null);
		rl.validate("a", "k", null);
		rl.close();

		// The first limiter used two of k's three calls before close; this one restores them from
		// the backup, so one call passes and the next is refused.
		final RateLimiter again = new RateLimiter(null, backup, 60_000L, 10, 60_000L, keystore("k=3,60")).start();
		assertEquals(Status.VALID, again.validate("a", "k", null));
		assertEquals(Status.RATELIMIT, again.validate("a", "k", null));
		again.close();
	}
}
