/*
 * Zigzag-encodes a long before writing it as a varint, so -1 becomes 1 and 1 becomes 2. Small
 * negatives then take one byte instead of ten.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ZigZagLongWriter extends VarintLongWriter {
	@Override
	public void write(OutputStream out, Long item) throws IOException {
		super.write(out, (item << 1) ^ (item >> 63));
	}

	@Override
	public void write(ByteArrayOutputStream out, Object item) throws IOException {
		final Long value = (Long) item;
		super.write((OutputStream) out, (value << 1) ^ (value >> 63));
	}
}
