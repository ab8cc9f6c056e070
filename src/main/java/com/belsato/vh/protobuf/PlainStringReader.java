package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.belsato.vh.protobuf.ProtoReader.ValueReader;

public final class PlainStringReader implements ValueReader<String> {
	public static String readPlainString(ByteArrayInputStream in) throws IOException {
		// The writer sends UTF-8 (ProtoWriter.writeString), so the bytes are decoded the same way.
		return new String(ProtoReader.readBytes(in), "UTF8");
	}

	@Override
	public Object read(ByteArrayInputStream in) throws IOException {
		return readPlainString(in);
	}
}
