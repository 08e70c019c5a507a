/*
 * Reads the whole file into memory and serves it through a cursor, so close has nothing to
 * release. readByte returns the byte under the cursor and then advances it.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads a whole file at once. readByte past the end throws IndexOutOfBoundsException. */
public class InStreamDisk implements InStream {

	private final byte[] bytes;
	private int pos;

	public InStreamDisk(File file) throws IOException {
		bytes = Files.readAllBytes(file.toPath());
	}

	@Override
	public byte readByte() {
		return bytes[pos++];
	}

	@Override
	public boolean isEof() {
		// Turns true right after the last byte has been returned.
		return pos >= bytes.length;
	}

	@Override
	public void close() {
	}
}
