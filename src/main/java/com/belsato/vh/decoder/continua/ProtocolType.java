/*
 * Protocol tags; ContinuaParser labels its results with PCD01.
 */
package com.belsato.vh.decoder.continua;

public enum ProtocolType
{
	PCD01,
	PROPRIETARY,
	IEEE_11073,
}
