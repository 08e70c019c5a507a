/*
 * Loads a properties file once at construction and carries a Log that writes INFO and more severe
 * lines to System.err; the file's stream is closed even when load fails.
 */
package de.cm.osm2po;

import de.cm.osm2po.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Settings of a program, read from a file in java properties syntax. */
public class Config extends Properties {

	private final Log log = Log.stderr();

	public Config(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			load(is);
		}
	}

	public Log getLog() {
		return log;
	}
}
