/*
 * Formats the current time, or a given Date, as local year-month-day hour:minute:second text,
 * building a new formatter on each call so that no instance is shared.
 */
package de.cm.osm2po.misc;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {

	private Utils() {}

	/** The current time as a timestamp text. */
	public static String TSS() {
		return DF(new Date());
	}

	/** A date in the format of TSS. */
	public static String DF(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
