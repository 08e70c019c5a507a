/*
 * Wraps a buffered file stream and rethrows its checked IOExceptions as unchecked ones, because
 * OutStream's methods declare no checked exceptions.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Writes a file from its start. I/O errors are thrown as UncheckedIOException. */
public class OutStreamDisk implements OutStream {

	private final OutputStream os;

	public OutStreamDisk(File file) throws IOException {
		// FileOutputStream truncates an existing file. Bytes sit in the buffer until it fills or
		// close flushes it, so close must be called.
		os = new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public void writeByte(byte b) {
		try {
			os.write(b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		try {
			os.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
