/*
 * Contract for turning raw message bytes into a JSON result.
 */
package com.belsato.vh.decoder.continua;

import org.json.JSONObject;

public interface MessageParser
{
	JSONObject parse(final byte[] bytes) throws DecodeException;
}
