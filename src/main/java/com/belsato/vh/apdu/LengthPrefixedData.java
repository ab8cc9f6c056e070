/*
 * Reads a UInt16 length and then exactly that many bytes from the stream; toString prints the
 * length and the bytes as hex.
 */
package com.belsato.vh.apdu;

import com.belsato.vh.utility.ConversionUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

public final class LengthPrefixedData
{
	UInt16 length;
	byte[] data;

	/**
	 * constructs a data object from a stream, length prefixed
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public LengthPrefixedData(final ByteArrayInputStream stream) throws IOException
	{
		this.length = new UInt16(stream);
		this.data = new byte[this.length.value];
		// readFully throws EOFException if the stream ends before all bytes arrive, so a short
		// buffer fails instead of leaving trailing zeros. A length of 0 gives an empty array.
		new DataInputStream(stream).readFully(this.data, 0, this.length.value);
	}

	@Override
	public String toString()
	{
		return String.format(Locale.US, "len=%s data=%s", this.length, ConversionUtil.bytesToHex(this.data));
	}
}
