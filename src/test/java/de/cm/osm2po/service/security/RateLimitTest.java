/*
 * Checks how RateLimit reads its comma-separated text, including the expiry forms, and which
 * Status validate leaves behind.
 */
package de.cm.osm2po.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.cm.osm2po.service.security.RateLimit.Status;

import org.junit.Test;

public class RateLimitTest
{
	@Test
	public void csvForms()
	{
		assertEquals(1_672_444_800_000L, new RateLimit(true, "100,60,2022-12-31Z").getExpires());
		// The +0200 suffix moves the expiry 7,200,000 ms, two hours, earlier than the Z form.
		assertEquals(1_672_437_600_000L, new RateLimit(true, "100,60,2022-12-31Z+0200").getExpires());
		assertEquals(4_102_444_800_000L, new RateLimit(true, "5").getExpires());
		assertThrows(IllegalArgumentException.class, () -> new RateLimit(true, "5,x"));
	}

	@Test
	public void windowBlockedExpired()
	{
		RateLimit rl = new RateLimit(true, "2,60");
		// With 2,60, two calls stay VALID and the third is RATELIMIT; a limit of 0 is FORBIDDEN,
		// and a past expiry gives EXPIRED.
		rl.validate();
		rl.validate();
		assertEquals(Status.VALID, rl.getStatus());
		rl.validate();
		assertEquals(Status.RATELIMIT, rl.getStatus());

		RateLimit blocked = new RateLimit(true, "0,60");
		blocked.validate();
		assertEquals(Status.FORBIDDEN, blocked.getStatus());

		RateLimit expired = new RateLimit(true, "5,60,2000-01-01");
		expired.validate();
		assertEquals(Status.EXPIRED, expired.getStatus());
	}
}
