package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class RlrqApdu implements Encodable
{
	private UInt16 reason;

	/**
	 * reads a release request APDU from a stream
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public RlrqApdu(final ByteArrayInputStream stream) throws IOException
	{
		this.reason = new UInt16(stream);
	}

	/**
	 * prepares a disassociation request; the reason is always sent as 0
	 * 
	 * @param reason
	 */
	public RlrqApdu(final int reason)
	{
		this.reason = new UInt16(0);
	}

	/*
	 * encodes the reason as a two byte value
	 */
	@Override
	public byte[] toBytes() throws IOException
	{
		// ByteBuffer.wrap is big-endian by default, so reason 0x0102 encodes as 0x01, 0x02. The
		// cast keeps only the low 16 bits.
		final ByteBuffer buffer = ByteBuffer.wrap(new byte[2]);
		buffer.putShort((short) this.reason.value);
		return buffer.array();
	}

	@Override
	public String toString()
	{
		return String.format("RlrqApdu={reason=%s}", this.reason.value);
	}
}
