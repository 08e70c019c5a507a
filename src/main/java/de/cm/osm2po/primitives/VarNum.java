/*
 * Provides the variable-length unsigned number coding that VarString uses for its byte counts;
 * readUnsigned undoes writeUnsigned byte for byte.
 */
package de.cm.osm2po.primitives;

/** Unsigned numbers in 7-bit groups, lowest first, one byte per group; bit 8 marks one more. */
public final class VarNum {

	private VarNum() {}

	public static void writeUnsigned(long value, OutStream outStream) {
		// Example: 300 is written as 0xAC and then 0x02. The unsigned shift lets a negative value
		// finish after ten bytes.
		while ((value & ~0x7FL) != 0) {
			outStream.writeByte((byte) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		outStream.writeByte((byte) value);
	}

	public static long readUnsigned(InStream inStream) {
		long value = 0;
		for (int shift = 0; ; shift += 7) {
			byte b = inStream.readByte();
			value |= (long) (b & 0x7F) << shift;
			// A non-negative signed byte has bit 8 clear, which marks the last group.
			if (b >= 0) return value;
		}
	}
}
