/*
 * Parses one event record from a fixed byte layout: the type at index 4, a six-byte device ID at
 * 5–10, little-endian 32-bit event ID and elapsed time at 11 and 15, an unsigned battery byte at
 * 19, a 16-bit remaining count at 20–21 and a status byte at 22.
 */
package com.belsato.vh.device.asthmapolis;

import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.util.Arrays;
import java.util.Locale;

public final class AsthmapolisEvent
{

	private int eventType;
	private byte[] deviceId;
	private int eventId;
	private int elapsedTime;
	private int batteryLife;
	public final int remainingEvents;
	private int sensorStatus;

	protected AsthmapolisEvent(final byte[] data, final int pos, final int length)
	{
		if (data == null)
			throw new IllegalArgumentException("data parameter must not be null");

		// The buffer must hold length plus a four-byte header.
		if ((data.length < 4) || ((length + 4) > data.length))
			throw new IndexOutOfBoundsException("invalid offset/length");

		if (length < 19)
			throw new RuntimeException("invalid userEvent length");

		this.eventType = data[4];

		this.deviceId = Arrays.copyOfRange(data, 5, 11);
		Logger.d("AsthmapolisEvent", "device ID " + ConversionUtil.bytesToHex(deviceId));

		this.eventId = ConversionUtil.bytesToLittleEndianInt(data, 11);
		this.elapsedTime = ConversionUtil.bytesToLittleEndianInt(data, 15);
		this.batteryLife = data[19] & 0xff;

		// Low byte first; for example, 0x34 then 0x12 gives 0x1234 = 4660.
		this.remainingEvents = (data[20] & 0xff) | ((data[21] & 0xff) << 8);

		// The status is kept signed, so 0x80 is stored as -128.
		this.sensorStatus = data[22];
	}

	@Override
	public final String toString()
	{
		return String.format(Locale.US, "AsthmopolisEvent{ type=%d,  id=%d, elapsedTime=%d, bateryLife=%d, " +
				"remainingEvents=%d, sensorStatus=%X }",
				this.eventType, this.eventId, this.elapsedTime, this.batteryLife, this.remainingEvents,
				this.sensorStatus);
	}
}
