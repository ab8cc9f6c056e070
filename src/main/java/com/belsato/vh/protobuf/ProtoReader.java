/*
 * Static helpers that decode protobuf wire-format values from a ByteArrayInputStream: varints,
 * field tags, length-prefixed strings and bytes, booleans, bounded sub-streams, and skipping
 * unwanted fields. Every method consumes bytes from the stream it is given, so callers read a tag
 * first and then the value it announces. Values that carry a length check it against the bytes
 * still available, and throw EOFException when it runs past them.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import com.belsato.vh.codec2.ReflectiveLogger;

public final class ProtoReader 
{
	public static interface ValueReader<Type>
	{
		public abstract Object read(ByteArrayInputStream in) throws IOException;
	}
	private static final VarintReader varintReader = new VarintReader();
    @SuppressWarnings("unused")
	private static final ValueReader<FieldTag> fieldTagReader = new FieldTagReader();
	@SuppressWarnings("unused")
	private static final ValueReader<String> plainStringReader = new PlainStringReader();
	@SuppressWarnings("unused")
	private static final ValueReader<byte[]> bytesReader = new BytesReader();
	@SuppressWarnings("unused")
	private static final VarintReader sintReader = new ZigZagLongReader();

	public static long readVarint(ByteArrayInputStream in) throws IOException {
		return varintReader.read((InputStream) in);
	}

	public static FieldTag readTag(ByteArrayInputStream reader) throws IOException {
		return FieldTagReader.readFieldTag(reader);
	}

	public static String readString(ByteArrayInputStream reader) throws IOException {
		return PlainStringReader.readPlainString(reader);
	}

	/**
	 * The varint length is checked before allocating, so a negative or oversized prefix throws
	 * EOFException instead of creating a large array.
	 */
	public static byte[] readBytes(ByteArrayInputStream reader) throws IOException {
		final long length = new VarintReader().read((InputStream) reader);
		if (length < 0 || length > reader.available()) {
			throw new EOFException();
		}
		final byte[] value = new byte[(int) length];
		new DataInputStream(reader).readFully(value);
		return value;
	}

	public static boolean readBool(ByteArrayInputStream reader) throws IOException {
		final long value = varintReader.read((InputStream) reader);
		// Only the exact value 1 is true; 0, 2 or any other varint reads as false.
		if (value == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies length bytes into a new stream, so a nested message parsed from it cannot read past
	 * its own end into the parent.
	 */
	public static ByteArrayInputStream readSlice(ByteArrayInputStream in,
			int length) throws IOException {
		if (length < 0 || length > in.available()) {
			throw new EOFException();
		}
		final DataInputStream reader = new DataInputStream(in);
        final byte[] slice = new byte[length];
        reader.readFully(slice);
		return new ByteArrayInputStream(slice);
	}

	public static void skipField(ByteArrayInputStream in, FieldTag field)
			throws IOException {
		ReflectiveLogger.debug("ProtobufParser", "SKIP: " + field);
		switch (field.getType()) {
        case VARINT:
            varintReader.read((InputStream) in);
            break;
        case LENGTH_DELIMITED:
            final long size = varintReader.read((InputStream) in);
            // skip may move fewer bytes than asked near the end of the stream; a short skip is
            // treated as an error.
            final long realSize = in.skip(size);
            if (realSize != size) {
                throw new IOException();
            }
            break;
        case FIXED64:
            readSlice(in, 8);
            break;
        case FIXED32:
            readSlice(in, 4);
            break;
        // Any other wire type consumes nothing here.
        default:
            break;
		}
	}
}
