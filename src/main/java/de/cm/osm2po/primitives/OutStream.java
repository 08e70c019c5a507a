/*
 * A byte sink that is written one byte at a time and closed when done.
 */
package de.cm.osm2po.primitives;

public interface OutStream extends AutoCloseable {

	void writeByte(byte b);

	void close();
}
