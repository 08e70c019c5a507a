/*
 * Filters log lines by severity and prints them to System.err. Each shortcut method passes its
 * fixed Level to log, and log checks isEnabled before it prints. A Log is built only through
 * stderr, which keeps INFO and above, or empty, which drops everything.
 */
package de.cm.osm2po.logging;

/**
 * Writes each enabled line to System.err, led by its level's name.
 */
public class Log {

	/** Severity order, most severe first. */
	public enum Level {
		FATAL, ALERT, ERROR, WARN, MESSAGE, INFO, DEBUG, DATA
	}

	/** The least severe level written, null writes nothing. */
	private final Level maxLevel;

	private Log(Level maxLevel) {
		this.maxLevel = maxLevel;
	}

	/** INFO and more severe levels to System.err. */
	public static Log stderr() {
		return new Log(Level.INFO);
	}

	/** Writes nothing. */
	public static Log empty() {
		return new Log(null);
	}

	public boolean isEnabled(Level level) {
		// The check compares ordinals: with maxLevel INFO (5), WARN (3) is written and DEBUG (6)
		// is not, and a null maxLevel writes nothing.
		return null != maxLevel && level.ordinal() <= maxLevel.ordinal();
	}

	public void log(Level level, String msg) {
		if (isEnabled(level)) {
			System.err.println(level + " " + msg);
		}
	}

	public void fatal(String msg) {
		log(Level.FATAL, msg);
	}

	public void fatal(Throwable t) {
		// Only the throwable's toString is written, with no stack trace; String.valueOf turns null
		// into the text "null".
		log(Level.FATAL, String.valueOf(t));
	}

	public void error(String msg) {
		log(Level.ERROR, msg);
	}

	public void error(Throwable t) {
		log(Level.ERROR, String.valueOf(t));
	}

	public void warn(String msg) {
		log(Level.WARN, msg);
	}

	public void info(String msg) {
		log(Level.INFO, msg);
	}

	public void debug(String msg) {
		log(Level.DEBUG, msg);
	}

	public void data(String msg) {
		log(Level.DATA, msg);
	}
}
