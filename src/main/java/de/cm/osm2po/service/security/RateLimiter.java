/*
 * Rate-limits clients by keeping a HashMap from string keys to RateLimit records, guarded by this
 * object's monitor. start() seeds the map, restores a binary backup and starts a background
 * thread. That thread drops idle entries, syncs declared keys from a properties keystore, and
 * writes the map to disk when something changed. validate picks the best-matching entry for a
 * caller's anon, user and endpoint keys by fixed priority and copies shared "$" templates into
 * per-client entries. It turns repeated violations into DDOS penalties. close() must follow
 * start() to stop the thread and write a last backup.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.service.security.RateLimit.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitors access rate of clients, provides rate limits and blocks.
 * Reloads configuration when file changes.
 * Saves/restores state periodically to disk.
 * Defaults:
 * REFRESH_INTERVAL = 60_000L;
 * BACKUP_INTERVAL = 10;
 * MAX_IDLE = 5 * 60_000L;
 */
public final class RateLimiter
{
	/**
	 * Once a record's malCounter reaches this count, each further non-VALID call adds a 10 second
	 * DDOS penalty.
	 */
	private static final int DDOS_THRESHOLD = 10;
	private static final int BACKUP_INTERVAL = 10;
	private static final String LOGPREFIX = "RLK ";
	private static final String LOGPREFIX_KC = "RKS ";

	// key -> rate limit
	private Map<String, RateLimit> liveMap;

	/**
	 * Never null: the first constructor swaps a null log for Log.empty().
	 */
	private Log log;

	/**
	 * Read only when internalKeystore is null; see updateLiveMap.
	 */
	private File keystoreFile;
	/** Save all keys and counters periodically to disk. */
	private File backupFile;

	/**
	 * When set, this in-memory keystore is used instead of keystoreFile.
	 */
	private Props internalKeystore;

	/** Background thread refreshing the live map */
	private Thread refreshRunnerThread;

	/**
	 * Last keystore modification already applied, so an unchanged keystore is not parsed again. It
	 * starts at 0, so the first sync applies any keystore.
	 */
	private long lastKeystoreModified;

	/**
	 * Sleep between refresh cycles, in milliseconds.
	 */
	private long refreshInterval;

	/**
	 * Milliseconds without a call after which an undeclared entry may be dropped.
	 */
	private long maxIdle;

	/** Save liveMap periodically (every n refresh-slots) */
	private int backupInterval;

	public RateLimiter(final Log log)
	{
		this.log = (null == log) ? Log.empty() : log;

		refreshInterval = 60_000;
		backupInterval = BACKUP_INTERVAL;
		maxIdle = 5 * 60_000L;

		internalKeystore = null;
		keystoreFile = null;
		backupFile = null;
	}

	/**
	 * @param backup Use null to switch off backup
	 */
	public RateLimiter(
			final Log log,
			final File backup,
			final long refreshInterval,
			final int backupInterval,
			final long maxIdle)
	{
		this(log);

		backupFile = backup;
		if (null != backupFile)
		{
			this.log.info(LOGPREFIX + "BackupFile: " + backupFile.getAbsolutePath());
		}

		this.refreshInterval = refreshInterval;
		this.backupInterval = backupInterval;
		this.maxIdle = maxIdle;
	}

	/**
	 * Use the given properties as source for rate-limits.
	 */
	public RateLimiter(
			final Log log,
			final File backup,
			final long refreshInterval,
			final int backupInterval,
			final long maxIdle,
			final Props propsKeyStore)
	{
		this(log, backup, refreshInterval, backupInterval, maxIdle);
		internalKeystore = propsKeyStore;
	}


	/**
	 * @param propertiesFile File with format KeyId=limit,interval,expires
	 */
	public RateLimiter(
			final Log log,
			final File backup,
			final long refreshInterval,
			final int backupInterval,
			final long maxIdle,
			final File propertiesFile)
	{
		this(log, backup, refreshInterval, backupInterval, maxIdle);

		File file = propertiesFile;

		if (null == file)
		{
			// Relative path, so it resolves against the process working directory.
			file = new File("apikeys.txt");
			this.log.error(LOGPREFIX + "KeyStoreFile not set. Using Default");
		}
		keystoreFile = file;

		this.log.info(LOGPREFIX + "KeyStoreFile: " + keystoreFile.getAbsolutePath());

		// A missing file is not fatal: File.lastModified returns 0 for it, so no load is tried
		// until the file appears.
		if (!keystoreFile.isFile())
		{
			this.log.error(LOGPREFIX + "KeyStoreFile not created yet");
		}
	}

	/**
	 * Creates the live map with a head-record for all anonymous clients (limit of 1 call),
	 * restores the backup and starts the refresh thread.
	 */
	public final synchronized RateLimiter start()
	{
		if (refreshRunnerThread != null)
		{
			log.fatal(LOGPREFIX + getClass().getSimpleName() + " cannot be started twice. Call shutdown() first");
		}
		else
		{
			liveMap = new HashMap<>();

			// The "$" fallback has limit 1 and no interval. An interval of 0 counts as infinite,
			// so its copies always validate VALID unless blocked or expired.
			liveMap.put("$", new RateLimit(true, "1"));

			// If a backup file is configured, this clears the map first, so the "$" entry then
			// comes only from the backup.
			restoreLiveMap();

			refreshRunnerThread = new Thread(new RefreshRunner());
			refreshRunnerThread.start();
		}
		return this;
	}

	/** Runs in background and refreshes rate-map */
	private class RefreshRunner
			implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				int n = 0;
				boolean needsBackup = false;
				while (true)
				{
					// Changes add up across cycles, so a change in any cycle since the last backup
					// triggers the next one.
					needsBackup |= updateLiveMap();

					// With the defaults, 10 cycles of 60 seconds, the map is written at most once
					// every ten minutes, and only if it changed.
					if (((++n) % backupInterval) == 0)
					{
						n = 0;
						if (needsBackup)
						{
							needsBackup = false;
							backupLiveMap();
						}
					}
					// An interrupt from close() usually lands here and ends the loop through the
					// InterruptedException handler.
					Thread.sleep(refreshInterval);
				}
			}
			catch (final InterruptedException ie)
			{
				log.info(LOGPREFIX + "INTERRUPT " + getClass().getSimpleName() + " " + Utils.TSS());
			}
			catch (final Throwable t)
			{
				log.error(t);
			}
		}
	}

	/** Need to call after use */
	public final void close()
	{
		try
		{
			log.info(LOGPREFIX + "SHUTDOWN " + getClass().getSimpleName() + " " + Utils.TSS());
			// join waits for the runner to exit, so the final backup below cannot overlap a
			// refresh cycle.
			refreshRunnerThread.interrupt();
			refreshRunnerThread.join();
			backupLiveMap();
			synchronized (this)
			{
				liveMap.clear();
			}
			refreshRunnerThread = null;
		}
		catch (final Throwable t)
		{
			log.error(t);
		}
	}

	/**
	 * Builds the "anonId;userId;endpoint" string that validate(String) splits again, with nulls
	 * written as empty parts.
	 */
	public static final String validationParamsToString(
			final String anonId,
			final String userId,
			final String endpoint)
	{
		return (null == anonId ? "" : anonId) + ';'
				+ (null == userId ? "" : userId) + ';'
				+ (null == endpoint ? "" : endpoint);
	}

	/**
	 * Parses anonId, userId and endpoints and validates.
	 * Params are hopefully in the order anonId;userId;endpoint.
	 */
	public final synchronized String validate(
			final String keyCombo)
	{
		if (null == keyCombo)
		{
			return Status.FORBIDDEN.name();
		}
		// Blank parts stay null, so an empty anonId yields ERROR. Parts past the third are ignored.
		final String[] parts = keyCombo.split(";");
		final String[] params = {null, null, null};
		for (int i = 0; i < parts.length && i < params.length; i++)
		{
			final String part = parts[i].trim();
			if (part.length() > 0)
			{
				params[i] = part;
			}
		}
		return validate(params[0], params[1], params[2]).name();
	}

	/**
	 * @param anonKey if null, ERROR is returned
	 * @return one of RateLimit.Status (VALID, RATELIMIT, ...)
	 */
	public final synchronized Status validate(
			final String anonKey,
			final String userKey,
			final String endpoint)
	{
		if (null == anonKey)
		{
			return Status.ERROR;
		}

		String foundKey = null;

		// Lookup order for anonKey "A", userKey "U", endpoint "route": "U", "A", "U$route",
		// "A$route", "$route", "U$", "A$", "$". The first key present in the map wins.
		for (int priority = 1; priority <= 8; priority++)
		{
			String key;

			switch (priority)
			{
			case 1:
				key = userKey;
				break;

			case 2:
				key = anonKey;
				break;

			case 3:
				key = userKey + '$' + endpoint;
				break;

			case 4:
				key = anonKey + '$' + endpoint;
				break;

			case 5:
				key = '$' + endpoint;
				break;

			case 6:
				key = userKey + '$';
				break;

			case 7:
				key = anonKey + '$';
				break;

			case 8:
				key = "$";
				break;

			default:
				key = null;
			}
			if (liveMap.containsKey(key))
			{
				foundKey = key;
				break;
			}
		}// for priority

		// No candidate matched, so the map gets a default RateLimit under anonKey. Its limit of 0
		// counts as blocked, so its validate returns FORBIDDEN.
		if (null == foundKey)
		{
			foundKey = anonKey;
			log.warn(LOGPREFIX + "BLOCKED [" + foundKey + "] " + Utils.TSS());
			liveMap.put(anonKey, new RateLimit());
		}
		else if (foundKey.startsWith("$"))
		{
			RateLimit templateLimit = liveMap.get(foundKey);
			foundKey = anonKey + foundKey;

			if (!liveMap.containsKey(foundKey))
			{
				RateLimit anonRateLimit = new RateLimit();

				// The copy is undeclared, so updateLiveMap may drop it once idle. Its counters
				// start fresh through resetMonitoring.
				anonRateLimit.updateConstraints(false, templateLimit);

				anonRateLimit.resetMonitoring();

				liveMap.put(foundKey, anonRateLimit);

				log.info(LOGPREFIX + "ADDED [" + foundKey + "] " + anonRateLimit
							+ " " + Utils.TSS());
			}
		}

		RateLimit rateLimit = liveMap.get(foundKey);

		if (Status.INITIAL == rateLimit.getStatus())
		{
			// The first call on a declared key is logged at MESSAGE level, others at INFO.
			final Log.Level logLevel = rateLimit.isDeclared() ? Log.Level.MESSAGE : Log.Level.INFO;

			log.log(logLevel, LOGPREFIX + "FIRST CALL [" + foundKey + "] " + rateLimit
									+ " " + Utils.TSS());
		}

		rateLimit.validate();

		Status status = rateLimit.getStatus();

		if (status != Status.VALID)
		{
			Log.Level logLevel = Log.Level.WARN;
			long malCounter = rateLimit.getMalCounter();
			// From the tenth violation on, every non-VALID call pushes intervalEnd 10 seconds
			// further. ALERT is raised only at exactly 10, so one alert is logged per streak.
			if (malCounter >= DDOS_THRESHOLD)
			{
				rateLimit.penalizeDdos(10_000L); // blocked at least 10 seconds
				if (DDOS_THRESHOLD == malCounter)
				{
					logLevel = Log.Level.ALERT;
				}
			}
			log.log(logLevel,
					LOGPREFIX + '[' + foundKey + "] "
							+ rateLimit
							+ " " + Utils.TSS());
		}

		// An expired entry is removed, so the next call falls through to a lower-priority key.
		if (Status.EXPIRED == status)
		{
			liveMap.remove(foundKey);
			log.warn(LOGPREFIX + '[' + foundKey + "] removed from LiveMap "
						+ Utils.TSS());
		}
		// The status is read again because penalizeDdos may have changed it to DDOS.
		return rateLimit.getStatus();
	}

	/**
	 * Reads configured keys from disk and updates rate-monitor.
	 * Idled APIKeys will be deleted automaticaly.
	 * Reading keys from disk happens only, if keyStore has changed.
	 *
	 * @return true if liveMap has been modified.
	 */
	private synchronized boolean updateLiveMap()
	{
		boolean modified = false;

		final List<String> idledKeyList = new ArrayList<>();

		for (final Map.Entry<String, RateLimit> entry : liveMap.entrySet())
		{
			final String key = entry.getKey();
			final RateLimit rl = entry.getValue();

			// Entries inside a running or penalized interval are kept even when idle, so a DDOS
			// penalty is not lost by removal.
			if (!rl.isDeclared() && rl.getIdle() > maxIdle
					&& System.currentTimeMillis() > rl.getIntervalEnd())
			{
				idledKeyList.add(key);
			}
		}

		Props keystore = internalKeystore;

		if (null == keystore && keystoreFile != null)
		{
			try
			{
				// The file is re-read only when its timestamp is newer than the last applied
				// change.
				if (keystoreFile.lastModified() > lastKeystoreModified)
				{
					try (final InputStream is = new FileInputStream(keystoreFile))
					{
						keystore = new Props(true);
						keystore.load(is);
					}
				}
			}
			catch (final Exception ex)
			{
				keystore = null;
				log.error(LOGPREFIX_KC + "SYNC FAILED '" + keystoreFile + "'");
			}
		}

		if (keystore != null)
		{
			final long lastUpdate = keystore.getLastModified();

			// No change on KeyStore?
			if (lastKeystoreModified < lastUpdate)
			{
				// KeyStore has changed ...
				log.info(LOGPREFIX_KC + "MODIFIED " + Utils.DF(new Date(lastUpdate)));

				lastKeystoreModified = lastUpdate;

				String val = null;

				for (String key : keystore)
				{
					// Keys starting with "." are never loaded as rate limits.
					if (key.startsWith("."))
					{
						continue; // hidden key
					}

					try
					{
						// val is set before any parsing, so the error log below can show the bad
						// value.
						val = keystore.getRawProperty(key);
						val = keystore.getProperty(key);

						RateLimit rateLimit = liveMap.get(key);

						if (null == rateLimit)
						{
							rateLimit = new RateLimit(true, val);

							// An already expired declared key is not added to the map.
							if (rateLimit.isExpired())
							{
								log.warn(LOGPREFIX_KC + "IGNORED [" + key + "] " + rateLimit);
							}
							else
							{
								liveMap.put(key, rateLimit);
								log.info(LOGPREFIX_KC + "CREATED [" + key + "] " + rateLimit);
								modified = true;
							}
						}
						else
						{
							// updateConstraintsCsv returns true only if a constraint differs, and
							// only then are the counters reset.
							if (rateLimit.updateConstraintsCsv(true, val))
							{
								rateLimit.resetMonitoring();
								log.info(LOGPREFIX_KC + "UPDATED [" + key + "] " + rateLimit);
								modified = true;
							}
						}
					}
					catch (final Exception ex)
					{
						log.error(LOGPREFIX_KC + "WRONG KEY '" + key + '=' + val + '\'');
					}
				}// for all

				for (final Map.Entry<String, RateLimit> entry : liveMap.entrySet())
				{
					final String key = entry.getKey();
					final RateLimit rateLimit = entry.getValue();

					// Declared keys dropped from the keystore are removed. Undeclared per-client
					// copies are not touched here.
					if (rateLimit.isDeclared() && !keystore.containsKey(key))
					{
						log.info(LOGPREFIX_KC + "REMOVED [" + key + "] " + rateLimit);
						idledKeyList.add(key);
					}
				}// for all
			}// if modified
		}// if keystore

		// Removal waits until after both loops, because removing inside a loop over entrySet would
		// break that iteration.
		int nRemove = idledKeyList.size();
		if (nRemove > 0)
		{
			int i = 0;

			for (final String key : idledKeyList)
			{
				final RateLimit rateLimit = liveMap.remove(key);
				log.info(LOGPREFIX + "REMOVED(" + (++i) + '/' + nRemove + ") ["
							+ key + "] "
							+ rateLimit
							+ " " + Utils.TSS());
				modified = true;
			}
		}
		return modified;
	}

	private synchronized void backupLiveMap()
	{
		if (null == backupFile)
		{
			log.warn(LOGPREFIX + "BACKUP disabled! " + Utils.TSS());
			return;
		}
		log.info(LOGPREFIX + "BACKUP [" + liveMap.size() + "] " + Utils.TSS());

		final boolean logData = log.isEnabled(Log.Level.DATA);

		// The file holds key and RateLimit pairs back to back with no count, so restoreLiveMap
		// reads until end of file.
		try (final OutStream outStream = new OutStreamDisk(backupFile))
		{
			for (final Map.Entry<String, RateLimit> entry : liveMap.entrySet())
			{
				final String key = entry.getKey();
				final RateLimit rateLimit = entry.getValue();

				if (logData)
				{
					log.data(LOGPREFIX + "BACKUP " + key + ':' + rateLimit + '/' + rateLimit.getIdle() + '/' + rateLimit.getAge());
				}

				new VarString(key).writeToStream(outStream);

				rateLimit.writeToStream(outStream);
			}
		}
		catch (final Exception ex)
		{
			log.error(ex);
		}
	}

	private synchronized void restoreLiveMap()
	{
		if (null == backupFile)
		{
			return;
		}
		log.info(LOGPREFIX + "RESTORING " + Utils.TSS());
		try
		{
			final InStream inStream = new InStreamDisk(backupFile);

			liveMap.clear();

			while (!inStream.isEof())
			{
				String key = new VarString().readFromStream(inStream).toString();
				RateLimit val = new RateLimit().readFromStream(inStream);

				log.debug(LOGPREFIX + "RESTORED " + val + " [" + key + "] ");
				liveMap.put(key, val);
			}
			inStream.close();
			log.info(LOGPREFIX + "RESTORED [" + liveMap.size() + "] " + Utils.TSS());
		}
		catch (final Exception ex)
		{
			// On failure the map keeps whatever entries were read before the error.
			log.warn(LOGPREFIX + "RESTORE FAILED '" + backupFile + '\'');
		}
	}
}
