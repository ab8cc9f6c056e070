/*
 * Reads two UInt16 values in its constructor, length first and then count, before any subclass
 * reads further.
 */
package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

public abstract class ApduHeader
{
	UInt16 length;
	private UInt16 count;

	public ApduHeader(final InputStream stream) throws IOException
	{
		this.length = new UInt16(stream);
		this.count = new UInt16(stream);
	}
}
