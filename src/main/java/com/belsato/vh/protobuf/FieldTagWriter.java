/*
 * Encodes a field key as one varint: the field number shifted left three bits, ORed with the wire
 * type's ordinal.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;

public final class FieldTagWriter implements ValueWriter<FieldTag> {
	@Override
	public void write(ByteArrayOutputStream out, Object item)
			throws IOException {
		final FieldTag field = (FieldTag) item;
		// For example, number 2 with LENGTH_DELIMITED gives 16 | 2 = 18.
		long value = (field.getNumber() << 3) | field.getType().ordinal();
		ProtoWriter.writeVarint(out, value);
	}
}
