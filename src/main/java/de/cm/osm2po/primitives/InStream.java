/*
 * A byte source that is read one byte at a time until isEof reports the end.
 */
package de.cm.osm2po.primitives;

public interface InStream {

	byte readByte();

	boolean isEof();

	void close();
}
