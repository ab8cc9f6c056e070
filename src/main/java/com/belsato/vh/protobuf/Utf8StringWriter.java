/*
 * Encodes a string as a varint prefix holding its UTF-8 byte count, followed by those bytes.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;

public final class Utf8StringWriter implements ValueWriter<String> {
	@Override
	public void write(ByteArrayOutputStream out, Object item)
			throws IOException {
		final String value = (String) item;
		try {
			// The prefix counts encoded bytes, not chars, so "é" is one char but two bytes.
			final byte[] bytes = value.getBytes("UTF8");
			ProtoWriter.writeVarint(out, bytes.length);
			out.write(bytes);
		} catch (UnsupportedEncodingException e) {
			// the string is silently skipped
		}
	}
}
