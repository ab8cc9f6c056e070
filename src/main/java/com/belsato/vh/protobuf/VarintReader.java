/*
 * Decodes a base-128 varint, adding seven bits per byte, low group first, until it reads a byte
 * whose high bit is clear.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.belsato.vh.protobuf.ProtoReader.ValueReader;

public class VarintReader implements ValueReader<Long> {
	public Long read(InputStream in) throws IOException {
		int readByte;
		int position = 0;
		long result = 0;
		do {
			readByte = in.read();
			// A stream that ends partway through a varint raises EOFException instead of returning
			// a partial value.
			if (readByte == -1) {
				throw new EOFException();
			}
			result |= ((long) (readByte & 0x7f) << (position * 7));
			++position;
		} while ((readByte & 0x80) != 0);
		return result;
	}

	@Override
	public Object read(ByteArrayInputStream in) throws IOException {
		return read((InputStream) in);
	}
}
