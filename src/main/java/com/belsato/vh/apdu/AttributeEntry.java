package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

/**
 * An attribute entry refers to a single attribute instance
 * 
 */
public final class AttributeEntry
{
	/**
	 * reads an attribute entry from a byte stream
	 * 
	 * @param bais
	 * @throws IOException
	 */
	public AttributeEntry(final InputStream bais) throws IOException
	{
		// The id precedes the value in the stream, so these reads must stay in this order.
		this.attributeId = new TimeUnit2(bais);
		this.value = new ByteData(bais);
	}

	public TimeUnit2 attributeId;
	public ByteData value;

	@Override
	public String toString()
	{
		// The name shows as "null" for ids missing from attributeNames.
		return String.format("{attribute.id=%s (%s) value=%s}", this.attributeId, ApduConstants.attributeNames.get(this.attributeId.value), this.value);
	}
}
