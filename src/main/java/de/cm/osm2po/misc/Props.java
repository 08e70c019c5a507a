/*
 * Extends Properties with a change timestamp, iteration over the names of String entries, and
 * optional one-level ${name} substitution on reads. put and load both stamp the time, so a reader
 * can compare getLastModified to detect edits. getRawProperty skips substitution, and getProperty
 * uses it for the value itself and for each reference.
 */
package de.cm.osm2po.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties iterable over their keys, which remember the time of their last change. With
 * resolve set, getProperty replaces each ${name} by the raw value of key name.
 */
public class Props extends Properties implements Iterable<String> {

	/**
	 * Group 1 is the text between the braces, which may be empty, so ${} looks up the key "".
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

	private final boolean resolve;
	private volatile long lastModified;

	public Props(boolean resolve) {
		this.resolve = resolve;
	}

	/** Time in ms of the last load or put. */
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// The time is stamped before the entry is stored.
		lastModified = System.currentTimeMillis();
		return super.put(key, value);
	}

	@Override
	public synchronized void load(InputStream is) throws IOException {
		super.load(is);
		// The time is stamped again after the whole stream has been read, so it marks the end of
		// the load.
		lastModified = System.currentTimeMillis();
	}

	@Override
	public Iterator<String> iterator() {
		// stringPropertyNames lists only entries whose key and value are both Strings.
		return stringPropertyNames().iterator();
	}

	/** The value as written. */
	public String getRawProperty(String key) {
		return super.getProperty(key);
	}

	/** @throws IllegalArgumentException for a ${name} whose key is not held */
	@Override
	public String getProperty(String key) {
		String val = getRawProperty(key);
		if (!resolve || null == val) return val;
		Matcher m = VARIABLE.matcher(val);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// References are looked up in raw values, so they resolve one level only: with a=${b},
			// a value ${a} becomes the text ${b}. For example, with .gold=2,60 and bob=${.gold},
			// bob reads as 2,60.
			String ref = getRawProperty(m.group(1));
			if (null == ref) {
				throw new IllegalArgumentException("Unknown key '" + m.group(1) + "' in '" + val + "'");
			}
			// quoteReplacement makes $ and \ in the value literal text instead of group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(ref));
		}
		return m.appendTail(sb).toString();
	}
}
