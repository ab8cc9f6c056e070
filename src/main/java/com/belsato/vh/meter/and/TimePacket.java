package com.belsato.vh.meter.and;

import java.util.Arrays;

/**
 * 90-byte clock packet. All bytes are zero except the flag at 62 and the time fields at 63 to 69.
 */
public final class TimePacket
{
	private byte[] buffer = new byte[90];

    public TimePacket()
    {
    	Arrays.fill(this.buffer, (byte) 0);
    };

	public final byte[] getBuffer()
	{
		// Returns the backing array itself, so writes through it change this packet.
		return this.buffer;
	};
    
    /**
     * Sets the flag for the sync packet
     */
    public final void setFlag()
    {
    	this.buffer[62] = (byte) 1;
    };
    
    /**
     * Sets the year as two bytes, low byte first
     */
    public final void setYear(int year) throws IllegalArgumentException
    {
    	if (year > 65535) //This value does not fits two bytes
    		throw new IllegalArgumentException("Year does not fit in two bytes - " + year);

    	// OR-ing the low and high nibble equals year & 0xFF. For example, 2024 = 0x07E8 gives
    	// buffer[63] = 0xE8 and buffer[64] = 0x07.
    	buffer[63] = (byte)((byte) (year & 0x0f) | (byte)(year & 0xf0));
    	buffer[64] = (byte)((byte) ((year >>> 8) & 0x0f) | (byte)((year >>> 8) & 0xf0));
    	return;
    };
    
    /**
     * Set the device calendar's month field
     * @param month - 1-12
     * @throws IllegalArgumentException if the month parameter is out of range
     */
    public final void setMonth(byte month) throws IllegalArgumentException
    {
    	// The value arrives as a byte, so the caller's cast happens before this range check.
    	if (month <= 0 || month > 12)
    		throw new IllegalArgumentException("Month not in range -" + month);
    	
    	this.buffer[65] = month;
    	
    	return;
    };

    /**
     * Set the device calendar's day of month field
     * @param day - 1-31
     * @throws IllegalArgumentException if day is out of range
     */
    public final void setDay(byte day) throws IllegalArgumentException
    {
    	if (day <= 0 || day > 31)
    		throw new IllegalArgumentException("day not in range -" + day);
    	
    	this.buffer[66] = day;
    	
    	return;
    };

    /**
     * Set the devices calendar hour of day field
     * @param hour 0-23
     * @throws IllegalArgumentException if hour is out of range.
     */
    public final void setHour(byte hour) throws IllegalArgumentException
    {
    	if (hour < 0 || hour > 23)
    		throw new IllegalArgumentException("hour not in range -" + hour);
    	
    	this.buffer[67] = hour;
    	
    	return;
    };
    
    /**
     * Set devices calendar minute field
     * @param minute 0-59
     * @throws IllegalArgumentException if minute is out of range
     */
    public final void setMinute(byte minute) throws IllegalArgumentException
    {
    	if (minute < 0 || minute > 59)
    		throw new IllegalArgumentException("Minute not in range -" + minute);

    	this.buffer[68] = minute;
    	
    	return;
    };

    /**
     * Set the devices calendar second filed
     * @param second 0-59
     * @throws IllegalArgumentException if second field is out of range
     */
    public final void setSecond(byte second) throws IllegalArgumentException
    {
    	if (second < 0 || second > 59)
    		throw new IllegalArgumentException("Second not in range -" + second);   	
    	
    	this.buffer[69] = second;
    	
    	return;
    };

}
