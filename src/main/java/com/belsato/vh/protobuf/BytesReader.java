/*
 * Decodes a length-delimited byte array, a varint length prefix followed by that many raw bytes,
 * from an in-memory stream.
 */
package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.belsato.vh.protobuf.ProtoReader.ValueReader;

public final class BytesReader implements ValueReader<byte[]> {
	@Override
	public Object read(ByteArrayInputStream in) throws IOException {
        final long length = new VarintReader().read((InputStream) in);
        // A negative length, which comes from a varint of 2^63 or more, or a length above the
        // bytes left is refused before any array is allocated.
        if (length < 0 || length > in.available()) {
            throw new EOFException();
        }
        final byte[] value = new byte[(int) length];
        new DataInputStream(in).readFully(value);
        return value;
	}
}
