/*
 * Pairs the writer and the reader of one value type over OutStream and InStream.
 */
package de.cm.osm2po.primitives;

/** A value that writes itself to a stream and reads itself back in the same order. */
public interface Var<T> {

	void writeToStream(OutStream outStream);

	T readFromStream(InStream inStream);
}
