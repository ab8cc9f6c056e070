/*
 * Encodes a byte array as a varint length prefix followed by the raw bytes, the layout BytesReader
 * reads back.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;

public final class BytesWriter implements ValueWriter<byte[]> {
	@Override
	public void write(ByteArrayOutputStream out, Object item)
			throws IOException {
		final byte[] value = (byte[]) item;
		ProtoWriter.writeVarint(out, value.length);
		out.write(value);
	}
}
