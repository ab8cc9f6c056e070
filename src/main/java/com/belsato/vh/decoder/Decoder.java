/*
 * Loads the native decoder library once, when the class is first used, and logs whether that
 * worked. decode passes the bytes and the device type's ordinal to the native decodeData.
 */
package com.belsato.vh.decoder;

import com.belsato.vh.utility.Logger;

public class Decoder
{
	static
	{
		try
		{
			System.loadLibrary("decoder");
			Logger.i("NativeDecoder", "decoder library was loaded");
		}
		catch (final UnsatisfiedLinkError ex)
		{
			Logger.e("NativeDecoder", "unable to load decoder library", ex);
		}
	}

	public static String decode(final byte bytes[], final DeviceType type)
	{
		// The native side receives ordinal(), so changing the order of DeviceType changes which
		// decoder a value selects. If the library failed to load, this call throws
		// UnsatisfiedLinkError.
		return decodeData(bytes, type.ordinal());
	}

	public static native String decodeData(byte bytes[], int type);
}
