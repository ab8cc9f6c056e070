/*
 * Decodes a field key from a single varint into a FieldTag.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.belsato.vh.protobuf.ProtoReader.ValueReader;

public final class FieldTagReader implements ValueReader<FieldTag> {
	public static FieldTag readFieldTag(ByteArrayInputStream in) throws IOException {
		final FieldTag field = new FieldTag();
		long value = new VarintReader().read((InputStream) in);
		// The low three bits hold the wire type and the rest hold the field number, so 18 (binary
		// 10010) gives number 2 and LENGTH_DELIMITED.
		field.setNumber((int) (value >> 3));
		// Ids 6 and 7 match no WireType, so the type is left null.
		field.setType(WireType.fromId((int) (value & 0x7)));
		return field;
	}

	@Override
	public Object read(ByteArrayInputStream in) throws IOException {
		return readFieldTag(in);
	}
}
