/*
 * Checked exception that ContinuaParser throws when a message cannot be decoded.
 */
package com.belsato.vh.decoder.continua;

public final class DecodeException extends Exception
{
	private String message = null;

	public DecodeException(final String msg)
	{
		super(msg);
		this.message = msg;
	}
}
