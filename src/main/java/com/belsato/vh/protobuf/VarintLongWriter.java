/*
 * Encodes a long as a base-128 varint: seven bits per byte, low group first, with the high bit set
 * on every byte but the last.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;

public class VarintLongWriter implements ValueWriter<Long> {
	public void write(OutputStream out, Long item) throws IOException {
		long number = item;
		byte[] buffer;
		// A negative value uses all 64 bits, so it always takes ten bytes.
		if (number < 0) {
			buffer = new byte[10];
		} else {
			// values of 2^56 and above take nine bytes
			buffer = new byte[9];
			int sizeInBytes = 0;
			// Finds the first size whose capacity exceeds the value. For example, 300 is not below
			// 128 but is below 16384, so it gets two bytes, AC 02.
			for (long threshold = 128; sizeInBytes < 8; threshold <<= 7) {
				if (number < threshold) {
					buffer = new byte[sizeInBytes + 1];
					break;
				}
				++sizeInBytes;
			}
		}

		for (int pos = 0; pos < buffer.length; ++pos) {
			buffer[pos] = (byte) (number & 0x7f);
			if (pos + 1 < buffer.length) {
				buffer[pos] |= 0x80;
			}
			number >>>= 7;
		}
		out.write(buffer);
	}

	@Override
	public void write(ByteArrayOutputStream out, Object item) throws IOException {
		this.write((OutputStream) out, (Long) item);
	}
}
