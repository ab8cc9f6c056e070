/*
 * Decodes zigzag varints back to signed values: 0 gives 0, 1 gives -1, 2 gives 1 and 3 gives -2,
 * through (v >>> 1) ^ -(v & 1).
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ZigZagLongReader extends VarintReader {
	@Override
	public Long read(InputStream in) throws IOException {
		final long value = super.read(in);
		return (value >>> 1) ^ -(value & 1);
	}
	
	@Override
	public Object read(ByteArrayInputStream in) throws IOException {
		final long value = super.read((InputStream) in);
		return (value >>> 1) ^ -(value & 1);
	}
}
