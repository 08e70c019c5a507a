package de.cm.osm2po.service.security;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds constraints and counters for rate-limiting.
 */
public class RateLimit implements Var<RateLimit>
{
	/** Status-codes one can expect when validating */
	public enum Status
	{
		/**
		 * Ordinals are written by writeToStream and read back by index, so reordering or inserting
		 * constants changes how existing backup files are read.
		 */
		UNKNOWN,

		SERVICEDOWN,

		INITIAL,

		VALID,

		/** Too much calls per second/minute/hour/etc. */
		RATELIMIT,

		/** Expiration date has passed */
		EXPIRED,

		/** Blocked-Keys */
		FORBIDDEN,

		/** Too much rate limit trespassing */
		DDOS,

		/** Something went wrong */
		ERROR
	}

	private static final DateFormat DFTZ
			= new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ"); //2022-12-31T00:00+0200

	private static final DateFormat DFZ
			= new SimpleDateFormat("yyyy-MM-dd'Z'Z"); //2022-12-31Z+0200

	private static final DateFormat DF
			= new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 86,400,000 ms, which fits in int. isExpired allows this one day of grace after expires.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60_000;

	private static final long VALIDTHRU_1970 = 0;

	/**
	 * This is 1 Jan 2100 00:00 UTC. It stands for no expiry when the CSV gives no date, and
	 * toString prints it as 'x'.
	 */
	private static final long VALIDTHRU_2100 = 4_102_444_800_000L;

	/** Max (api) calls within scope */
	private int limit;

	/** Scope duration in milliseconds, 0 = unlimited */
	private long interval;

	/** TimeInMillies of expiration */
	private long expires;

	/** Did we receive this constraints by a public properties-file or dynamic? */
	private boolean declared;

	/** Timestamp in ms of creation */
	private long created = System.currentTimeMillis();

	/** Timestamp in ms of last call */
	private long lastCall;

	/** Timestamp in ms of scope */
	private long intervalStart;

	/** Timestamp in ms of scope-end */
	private long intervalEnd;

	/** Counter within scope */
	private long limitCounter;

	/** Counter for trespassing rate-limitting */
	private long malCounter;

	/** Last validation status */
	private Status status = Status.INITIAL;

	/**
	 * Leaves limit and expires at 0, so the instance is blocked until constraints are set.
	 */
	public RateLimit()
	{
	}

	/** Construct from single values. */
	public RateLimit(
			final boolean declared,
			final int limit,
			final long interval,
			final long expires)
	{
		this();

		updateConstraints(
				declared,
				limit,
				interval,
				expires);

		resetMonitoring();
	}

	/** Construct from CSV. */
	public RateLimit(
			final boolean declared,
			final String csv)
	{
		this();

		updateConstraintsCsv(
				declared,
				csv);

		resetMonitoring();
	}

	/** (Re-)set counters and interval. */
	public final void resetMonitoring()
	{
		long now = System.currentTimeMillis();

		moveInterval(now);

		lastCall = now;

		limitCounter = 0;
		malCounter = 0;
	}

	/** Set new limit, interval and expires. */
	public final boolean updateConstraints(
			final boolean declared,
			final int limit,
			final long interval,
			final long expires)
	{
		// Counters and window stay untouched. Callers wanting a fresh window call resetMonitoring
		// afterwards.
		boolean modified = declared != this.declared
				|| limit != this.limit
				|| interval != this.interval
				|| expires != this.expires;

		if (modified)
		{
			// A change clears a refusing status, but INITIAL is kept so validate() still opens the
			// first window on the first call.
			if (Status.INITIAL != status)
			{
				status = Status.VALID;
			}
			this.declared = declared;
			this.limit = limit;
			this.interval = interval;
			this.expires = expires;
		}
		return modified;
	}

	public final boolean updateConstraints(final boolean declared, final RateLimit rl)
	{
		if (null == rl)
		{
			return false;
		}
		return updateConstraints(
				declared,
				rl.limit,
				rl.interval,
				rl.expires);
	}

	/**
	 * Set new limit-interval and optional expires-date.
	 *
	 * @param csv rateLimit-Constraints in CSV format.
	 * @throws IllegalArgumentException if CSV-data does not match expected format
	 * @return true if constraints has been updated, false if unchanged.
	 */
	public final boolean updateConstraintsCsv(final boolean declared, final String csv)
	{
		// Fields are limit,interval-in-seconds,expires, and empty fields stay 0. Example:
		// "100,60,2023-06-30" gives limit 100, interval 60_000 ms and expiry at local midnight.
		// "5" alone gives limit 5, interval 0 (unlimited) and the 2100 expiry.
		try
		{
			int limit = 0;
			long interval = 0;
			long expires = 0;

			String[] arr = csv.split(",");
			for (int i = 0; i < arr.length; i++)
			{
				String val = arr[i].trim();
				if (val.length() != 0)
				{
					switch (i)
					{
					case 0:
						limit = Integer.parseInt(val);
						break;
					case 1:
						interval = Long.parseLong(val) * 1_000;
						break;
					case 2:
						// A trailing Z becomes "Z+0000" so DFZ reads it as UTC. Z with an offset
						// goes to DFZ unchanged, and a plain date goes to DF in the default time
						// zone.
						final int zIndex = val.indexOf("Z");
						if (zIndex == val.length() - 1)
						{
							val += "+0000";
						}
						expires = (zIndex >= 0 ? DFZ : DF).parse(val).getTime();
					}
				}
			}
			// String.split drops trailing empty fields, so only a non-empty fourth field keeps an
			// expires of 0 or less, which expires the key at once.
			if (expires <= 0 && arr.length < 4)
			{
				expires = VALIDTHRU_2100;
			}
			return updateConstraints(declared, limit, interval, expires);
		}
		catch (Exception ex)
		{
			// Any failure, a null csv included, ends here before any field has been changed.
			throw new IllegalArgumentException("Wrong format: '" + csv + "'");
		}
	}

	/** Was the id defined in the propteries-file? */
	public final boolean isDeclared()
	{
		return declared;
	}

	/** Milliseconds since creation */
	public final long getAge()
	{
		return System.currentTimeMillis() - created;
	}

	/** Milliseconds since last call */
	public final long getIdle()
	{
		return System.currentTimeMillis() - lastCall;
	}

	public final long getMalCounter()
	{
		return malCounter;
	}

	public final long getIntervalEnd()
	{
		return intervalEnd;
	}

	/** TimeInMillis when this key expires */
	public final long getExpires()
	{
		return expires;
	}

	public final long getLimitCounter()
	{
		return limitCounter;
	}

	public final Status getStatus()
	{
		return status;
	}

	public final void decreaseLimitCounter()
	{
		if (limitCounter > 0)
		{
			limitCounter--;
		}
	}

	private void moveInterval(final long now)
	{
		intervalStart = now;
		intervalEnd = now + interval;
	}

	/**
	 * Measured at the last call, not now. An expiry at midnight still admits calls until the
	 * following midnight.
	 */
	public final boolean isExpired()
	{
		return lastCall > expires + ONE_DAY_MILLIS;
	}

	public final boolean isBlocked()
	{
		return limit <= 0;
	}

	public final boolean isInfinite()
	{
		return interval <= 0;
	}

	public final void validate()
	{
		final long now = System.currentTimeMillis();

		lastCall = now;

		if (Status.INITIAL == status)
		{
			status = Status.VALID;
			moveInterval(now);
		}

		// Blocked is checked before expiry, so a default-constructed instance reports FORBIDDEN,
		// not EXPIRED.
		if (isBlocked())
		{
			malCounter++;
			status = Status.FORBIDDEN;
			return;
		}

		if (isExpired())
		{
			malCounter++;
			status = Status.EXPIRED;
			return;
		}

		if (isInfinite())
		{
			status = Status.VALID;
			return;
		}

		// After a refusal, calls before intervalEnd only raise malCounter. The first call after it
		// opens a new window and counts as call 1.
		if (Status.VALID != status)
		{
			if (now > intervalEnd)
			{
				status = Status.VALID;
				limitCounter = 1;
				malCounter = 0;
				moveInterval(now);
			}
			else
			{
				malCounter++;
			}
			return;
		}

		// The window rolls over only when the count exceeds limit. Example: limit 2, interval 60
		// s, calls at 0 s and 10 s are VALID. A third call at 30 s is RATELIMIT, while a third
		// call at 90 s opens a new window from 90 s.
		if (++limitCounter > limit)
		{
			if (now < intervalEnd)
			{
				status = Status.RATELIMIT;
				malCounter++;
			}
			else
			{
				status = Status.VALID;
				limitCounter = 1;
				malCounter = 0;
				moveInterval(now);
			}
		}
	}

	/**
	 * Keeps every call refused until the extended end, because DDOS takes the non-VALID branch of
	 * validate. Repeated penalties add up.
	 */
	public final void penalizeDdos(final long penaltyMillis)
	{
		status = Status.DDOS;
		intervalEnd += penaltyMillis;
	}

	@Override /** Status [limit|interval|expires] $=limitCounter */
	public String toString()
	{
		return status + " [" + limit + '|' + interval / 1_000 + '|'
				+ (VALIDTHRU_2100 == expires ? 'x' : DFTZ.format(new Date(expires)))
				+ "] $=" + limitCounter;
	}

	@Override
	public void writeToStream(final OutStream outStream)
	{
		// Field order must match readFromStream exactly, since records carry no tags.
		outStream.writeByte(declared ? (byte) 1 : (byte) 0);
		VarNum.writeUnsigned(created, outStream);
		VarNum.writeUnsigned(limit, outStream);
		VarNum.writeUnsigned(interval, outStream);
		VarNum.writeUnsigned(expires, outStream);
		VarNum.writeUnsigned(intervalStart, outStream);
		VarNum.writeUnsigned(intervalEnd, outStream);
		VarNum.writeUnsigned(lastCall, outStream);
		VarNum.writeUnsigned(limitCounter, outStream);
		VarNum.writeUnsigned(malCounter, outStream);
		VarNum.writeUnsigned(status.ordinal(), outStream);
	}

	@Override
	public RateLimit readFromStream(final InStream inStream)
	{
		declared = (inStream.readByte() != 0);
		created = VarNum.readUnsigned(inStream);
		limit = (int) VarNum.readUnsigned(inStream);
		interval = VarNum.readUnsigned(inStream);
		expires = VarNum.readUnsigned(inStream);
		intervalStart = VarNum.readUnsigned(inStream);
		intervalEnd = VarNum.readUnsigned(inStream);
		lastCall = VarNum.readUnsigned(inStream);
		limitCounter = VarNum.readUnsigned(inStream);
		malCounter = VarNum.readUnsigned(inStream);
		status = Status.values()[(int) VarNum.readUnsigned(inStream)];
		return this;
	}
}
