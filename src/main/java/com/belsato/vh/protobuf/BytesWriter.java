package com.belsato.vh.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.belsato.vh.protobuf.DeviceBlob.ValueWriter;

public final class BytesWriter implements ValueWriter<byte[]> {
	@Override
	public void write(ByteArrayOutputStream out, Object item)
			throws IOException {
		final byte[] value = (byte[]) item;
		DeviceBlob.writeVarint(out, value.length);
		out.write(value);
	}
}
