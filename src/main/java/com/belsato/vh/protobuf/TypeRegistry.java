/*
 * Maps Java classes to value readers and writers, and encodes Java values as tagged protobuf
 * fields. register hands each codec this registry first, then stores its reader and writer under
 * the given class. write chooses a wire type from the value's runtime class: numbers, booleans,
 * strings and byte arrays are encoded directly, and any other non-null object goes through the
 * writer registered for its class, wrapped in a length prefix. read expects that same
 * length-prefixed form and decodes the payload with the reader stored for the requested class.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;

public final class TypeRegistry {
	private HashMap<Class<?>, ValueReader<?>> readers;
	private HashMap<Class<?>, ValueWriter<?>> writers;

	public TypeRegistry() {
		readers = new HashMap<Class<?>, ValueReader<?>>();
		writers = new HashMap<Class<?>, ValueWriter<?>>();
	}

	/**
	 * Registering a class again replaces both of its entries. Because codec.register runs first,
	 * the codec already holds this registry when its reader and writer are fetched.
	 */
	public void register(Class<?> type, FieldCodec<?> codec) {
		codec.register(this);
		readers.put(type, codec.getReader());
		writers.put(type, codec.getWriter());
	}

	public ValueReader<?> getReader(Class<?> type) {
		return readers.get(type);
	}

	/**
	 * Reads a varint length, takes that many bytes as a separate stream through readSlice, and
	 * decodes only that stream with the reader stored for type.
	 */
	public Object read(ByteArrayInputStream in, Class type) throws IOException {
		final ByteArrayInputStream newBuf = ProtoReader.readSlice(in,
				(int) ProtoReader.readVarint(in));
		return readers.get(type).read(newBuf);
	}

	@SuppressWarnings("unchecked")
	public <T> ValueWriter<T> getWriter(Class<T> type) {
		return (ValueWriter<T>) writers.get(type);
	}

	public void write(ByteArrayOutputStream out, int number, Object item)
			throws IOException {
		if (item instanceof Integer) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.VARINT));
			ProtoWriter.writeVarint(out, ((Integer) item).longValue());
		} else if (item instanceof Long) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.VARINT));
			ProtoWriter.writeVarint(out, (Long) item);
		} else if (item instanceof Boolean) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.VARINT));
			// true is written as varint 1 and false as 0.
			ProtoWriter.writeVarint(out, ((Boolean) item) ? 1 : 0);
		} else if (item instanceof Double) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.FIXED64));
			// Doubles are written as their IEEE 754 bits, lowest byte first. For example, 1.0 has
			// bits 0x3FF0000000000000 and goes out as six zero bytes, then F0 3F.
			final long bits = Double.doubleToLongBits((Double) item);
			for (int i = 0; i < 8; i++)
				out.write((int) (bits >>> (8 * i)) & 0xFF);
		} else if (item instanceof Float) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.FIXED32));
			// Floats use the same lowest-byte-first layout over four bytes.
			final int bits = Float.floatToIntBits((Float) item);
			for (int i = 0; i < 4; i++)
				out.write((bits >>> (8 * i)) & 0xFF);
		} else if (item instanceof String) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.LENGTH_DELIMITED));
			ProtoWriter.writeString(out, (String) item);
		} else if (item instanceof byte[]) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.LENGTH_DELIMITED));
			ProtoWriter.writeBytes(out, (byte[]) item);
		} else if (item != null) {
			ProtoWriter.writeTag(out, new FieldTag(number, WireType.LENGTH_DELIMITED));
			// The payload is encoded into its own buffer first, because its length must be written
			// ahead of it.
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			final Object genericItem = item;
			final ByteArrayOutputStream newOut = buf;
			final Class inputType = genericItem.getClass();
			@SuppressWarnings({ "rawtypes", "unchecked" })
			ValueWriter<?> writer = writers.get(inputType);
			@SuppressWarnings({ "rawtypes", "unchecked" })
			final ValueWriter<Object> wr = (ValueWriter<Object>) writer;
			final Object value = inputType.cast(genericItem);
			wr.write(newOut, value);
			final byte[] result = buf.toByteArray();
			ProtoWriter.writeVarint(out, result.length);
			out.write(result);
		}
	}
}
