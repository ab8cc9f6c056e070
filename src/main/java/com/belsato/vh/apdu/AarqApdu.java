package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Association request that can only be decoded; toBytes gives null.
 */
public final class AarqApdu implements Encodable
{
	private HexInt assocHeader;
	private SegmentEntryList userInfo;

	/**
	 * fills out values for the association request APDU
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public AarqApdu(final ByteArrayInputStream stream) throws IOException
	{
		// The header comes before the user info in the stream. Swapping these reads would misparse
		// both.
		this.assocHeader = new HexInt(stream);
		this.userInfo = new SegmentEntryList(stream);
	}

	/*
	 * encoding is not supported, always returns null
	 */
	@Override
	public byte[] toBytes() throws IOException
	{
		return null;
	}

	@Override
	public String toString()
	{
		return String.format("AarqApdu={assocVersion=%s}", this.assocHeader.value);
	}
}
