package de.cm.osm2po.primitives;

public interface OutStream {

	void writeByte(byte b);

	void close();
}
