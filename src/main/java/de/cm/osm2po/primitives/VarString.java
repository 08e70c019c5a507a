/*
 * Serializes a String as a VarNum byte count followed by its UTF-8 bytes, and reads it back into
 * the same instance.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.StandardCharsets;

/** Written as its UTF-8 byte count by VarNum, then the bytes. */
public class VarString implements Var<VarString> {

	private String value;

	public VarString() {
		this("");
	}

	public VarString(String value) {
		this.value = value;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// The count is in bytes, not characters: é takes 2, and an empty string writes a single 0
		// byte.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		VarNum.writeUnsigned(bytes.length, outStream);
		for (byte b : bytes) {
			outStream.writeByte(b);
		}
	}

	@Override
	public VarString readFromStream(InStream inStream) {
		byte[] bytes = new byte[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = inStream.readByte();
		}
		// Replaces the held value and returns this, so one instance can be reused for successive
		// reads.
		value = new String(bytes, StandardCharsets.UTF_8);
		return this;
	}

	@Override
	public String toString() {
		return value;
	}
}
