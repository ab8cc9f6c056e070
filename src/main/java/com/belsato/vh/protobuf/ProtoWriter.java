/*
 * Static helpers that encode protobuf wire-format values into a ByteArrayOutputStream: varints,
 * field tags, and length-prefixed strings and byte arrays. Each call appends to the stream, so a
 * field is written as its tag followed by its value.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class ProtoWriter 
{
	public static interface ValueWriter<T>
	{
		public void write(ByteArrayOutputStream out, Object item) throws IOException;
	}
	
	private static final VarintLongWriter varintWriter = new VarintLongWriter();
	@SuppressWarnings("unused")
	private static final ValueWriter<FieldTag> fieldTagWriter = new FieldTagWriter();
	@SuppressWarnings("unused")
	private static final ValueWriter<String> utf8StringWriter = new Utf8StringWriter();
	@SuppressWarnings("unused")
	private static final ValueWriter<byte[]> bytesWriter = new BytesWriter();
	@SuppressWarnings("unused")
	private static final VarintLongWriter sintWriter = new ZigZagLongWriter();
	
	public static void writeVarint(ByteArrayOutputStream out, long value) throws IOException {
		varintWriter.write((OutputStream) out, value);
	}

	public static void writeTag(ByteArrayOutputStream out, FieldTag field) throws IOException {
		// The tag packs the field number above three low bits holding the type's ordinal, so the
		// enum's order sets the wire-type bits; field 1 with ordinal 2 gives (1 << 3) | 2 = 10.
		long value = (field.getNumber() << 3) | field.getType().ordinal();
		varintWriter.write((OutputStream) out, value);
	}

	public static void writeString(ByteArrayOutputStream out, String value) throws IOException {
		try {
			// The prefix counts encoded bytes, not characters: "é" has length 1 but writes a
			// prefix of 2.
			final byte[] bytes = value.getBytes("UTF8");
			final long length = bytes.length;
			varintWriter.write((OutputStream) out, length);
			out.write(bytes);
		} catch (UnsupportedEncodingException e) {
			// the string is silently skipped
		}
	}

	public static void writeBytes(ByteArrayOutputStream out, byte[] value) throws IOException {
		final byte[] buffer = value;
		final long length = buffer.length;
		varintWriter.write((OutputStream) out, length);
		out.write(buffer);
	}
}
