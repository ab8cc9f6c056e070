/*
 * Reads a 16-bit power status and renders its set flag bits as names, each followed by a pipe. For
 * example, 0xC080 gives "ON_MAIN|ON_BATTERY|CHARGING_FULL|", and a value with none of the five
 * bits set gives an empty string.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Specifies the power state of the device.
 */
public final class PowerStatus extends UInt16 {
	
	public PowerStatus(ByteArrayInputStream bs) throws IOException {
		super(bs);
	}

	@Override
	public final String toString(){
	    
		final StringBuilder builder = new StringBuilder();
		if((value & 0x8000) != 0) {
			builder.append("ON_MAIN|");
		}
		if((value & 0x4000) != 0) {
			builder.append("ON_BATTERY|");
		}
		if((value & 0x0080) != 0) {
			builder.append("CHARGING_FULL|");
		}
		if((value & 0x0040) != 0) {
			builder.append("CHARGING_TRICKLE|");
		}
		if((value & 0x0020) != 0) {
			builder.append("CHARGING_OFF|");
		}
		return builder.toString();
	}

}
