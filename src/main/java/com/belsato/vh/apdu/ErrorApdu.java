/*
 * Reads one UInt16 error code as an InvokeApdu body. It can be printed, but toBytes returns null,
 * so it is not encoded.
 */
package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

public final class ErrorApdu extends InvokeApdu.ApduBody
{
	private UInt16 error;

	/**
	 * error message object
	 */
	public ErrorApdu(final InputStream stream) throws IOException
	{
		this.error = new UInt16(stream);
	}

	@Override
	public String toString()
	{
		return String.format("{error=%s}", this.error);
	}

	@Override
	public byte[] toBytes() throws IOException
	{
		return null;
	}
}
