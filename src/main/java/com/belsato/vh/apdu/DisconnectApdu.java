/*
 * A disconnect message with no fields; toString always returns "Disconnect".
 */
package com.belsato.vh.apdu;

/**
 * Simple disconnect message object
 * 
 * 
 */
public final class DisconnectApdu extends Message2
{
	public DisconnectApdu()
	{

	}

	@Override
	public String toString()
	{
		return "Disconnect";
	}
}
