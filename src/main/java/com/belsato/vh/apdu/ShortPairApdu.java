/*
 * Holds two UInt16 values, either read in order from a stream or set to 0 by the no-argument
 * constructor. toBytes writes them back as two 2-byte big-endian values, first then second, giving
 * 4 bytes in total.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ShortPairApdu implements Encodable
{
	UInt16 firstValue;
	UInt16 secondValue;

	public ShortPairApdu(final InputStream stream) throws IOException
	{
		this.firstValue = new UInt16(stream);
		this.secondValue = new UInt16(stream);
	}

	public ShortPairApdu()
	{
		this.firstValue = new UInt16(0);
		this.secondValue = new UInt16(0);
	}

	@Override
	public byte[] toBytes() throws IOException
	{
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final ByteBuffer first = ByteBuffer.wrap(new byte[2]);
		// The cast keeps the low 16 bits, so for example 65535 becomes (short) -1 and is written
		// as 0xFF 0xFF.
		first.putShort((short) this.firstValue.value);
		stream.write(first.array());
		final ByteBuffer second = ByteBuffer.wrap(new byte[2]);
		second.putShort((short) this.secondValue.value);
		stream.write(second.array());
		return stream.toByteArray();
	}
}
