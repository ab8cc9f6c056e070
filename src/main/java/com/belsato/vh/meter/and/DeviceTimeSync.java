/*
 * Holds two separate jobs: static helpers that set a device clock over a pair of streams, and a
 * decoder that builds HealthData from a tagged binary stream. applyTimeConfig waits for the device
 * to announce config mode with PWRQCF, writes the 90-byte packet from buildTimePacket, then needs
 * verifyConfigResponse to read PWC1; it returns true only when all three steps succeed.
 * parseMessage reads tags until a ProtoReader call hits the end of input. It sets scalar fields
 * directly, passes nested messages to the registry of the MessageCodec given to the constructor,
 * and skips unknown tags.
 */
package com.belsato.vh.meter.and;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.codec.MessageCodec;
import com.belsato.vh.device.model.AlertSummary;
import com.belsato.vh.device.model.AndroidPackage;
import com.belsato.vh.device.model.FileSystemInfo;
import com.belsato.vh.device.model.HealthData;
import com.belsato.vh.device.model.SensorHealthData;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DeviceTimeSync implements ProtoReader.ValueReader<HealthData>
{
	private MessageCodec link;

    public DeviceTimeSync(){};

	/**
     * Synchronizes the device clock with the system clock
     * @param is - device input stream
     * @param os - device output stream
     */
    static boolean applyTimeConfig(final InputStream is, final OutputStream os)
	{
		final String TAG = "CommonUtils";
		byte[] data = new byte[1024];
		boolean timeSet = false;

		//Expect the device to switch to configuration mode
		if (BluetoothCodec.BluetoothReader.waitForBytes(is, 10, 200))
		{
			int bytesRead = 0;
			String dataString = "";

			try
			{
				// Only this single read is compared, so the announcement must arrive in one chunk.
				bytesRead = is.read(data);
				if (bytesRead <= 0)
					return false;

				// An 8-byte read ending in CR LF is cut to 6 characters. Any other read is
				// compared as is, ignoring case.
				dataString = new String(data, 0, bytesRead);

				//Strip of CR LF (ASCII 13, 10)
				if (bytesRead == 8 && data[6] == 13 && data[7] == 10)
					dataString = new String(data, 0, bytesRead - 2); //Remove last two chars

				if (dataString.equalsIgnoreCase("PWRQCF"))
				{
					Logger.d(TAG, "Device switched to config mode");
					try
					{
						// The 200 ms pause comes before writing. If this sleep or the later one is
						// interrupted, the error is logged and timeSet stays false.
						Thread.sleep(200);
						//Attempt to set the time
						os.write(buildTimePacket());

						try
						{
							//Wait for device to respond
							Thread.sleep(200);

							// The response wait happens only after the packet is written and the
							// second 200 ms sleep has passed.
							if (verifyConfigResponse(is))
								timeSet = true; //Got response. It should be OK now
						}
						catch (InterruptedException e)
						{
							Logger.e(TAG, "The device woken up from a sleep delay after writing conf!", e);
						}
					}
					catch (InterruptedException e)
					{
						Logger.e(TAG, "The device woken up from a sleep delay after writing conf!", e);
					}
				}
				else
				{
					Logger.e(TAG, "The device was not able to switch to conf mode");
				}
			}
			catch(IOException e)
			{
				Logger.e(TAG, "The device did not switch to configuration mode. Will not set time", e);
			}
		}
		else
		{
			Logger.e(TAG, "The device did not switch to configuration mode. Will not set time");
		}
		// This is false after a timeout, a read error, an empty read, an unexpected announcement
		// or an interrupted sleep.
		return timeSet;
	};

	/**
	 * Get configuration response from the device
	 * Returns true if and only is the configuration was successful
	 */
	private static boolean verifyConfigResponse(final InputStream is)
	{
		final String TAG = "CommonUtils";
		boolean configured = false;
		byte[] data = new byte[1024];

		if (BluetoothCodec.BluetoothReader.waitForBytes(is, 20, 200))
		{
			try
			{
				int bytesRead = is.read(data);
				if (bytesRead > 0)
				{
					// A 6-byte read ending in CR LF is trimmed to 4 characters, so PWC1 with or
					// without the line ending matches, ignoring case.
					String dataString = new String(data, 0, bytesRead);

					//Strip CR LF (ASCII 13 10)
					if (bytesRead == 6 && data[4] == 13 && data[5] == 10)
						dataString = new String(data, 0, bytesRead - 2);

					if (dataString.equalsIgnoreCase("PWC1"))
						configured = true;
					else
						Logger.e(TAG, "Device configuration could not be applied successfully!");
				}
			}
			catch (IOException e)
			{
				Logger.e(TAG, "Could not read the conf setting response from the device!", e);
			}
		}
		else
		{
			Logger.e(TAG, "The device did not respond to the configuration setting!");
		}
		// This is false after a timeout, a read error, an empty read or any other reply.
		return configured;
	};

	/**
	 * Builds a device clock synchronization packet
	 */
    private static byte[] buildTimePacket()
    {
	    byte mon, day, hr, min, sec;

    	Calendar cal = Calendar.getInstance();
    	// All six fields below are formatted from this single instant, so they cannot straddle a
    	// clock tick between format calls.
    	cal.setTimeInMillis(System.currentTimeMillis());

	    String pattern = "yyyy";
	    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    int year = Integer.parseInt(sdf.format(cal.getTime())) ;

	    pattern = "MM";
	    sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    // Month (1-12), day (1-31), hour (0-23), minute and second all fit in a byte, so these
	    // casts keep the value.
	    mon = (byte) Integer.parseInt(sdf.format(cal.getTime())) ;

	    pattern = "dd";
	    sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    day = (byte) Integer.parseInt(sdf.format(cal.getTime())) ;

	    pattern = "HH";
	    sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    hr = (byte) Integer.parseInt(sdf.format(cal.getTime())) ;

	    pattern = "mm";
	    sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    min = (byte) Integer.parseInt(sdf.format(cal.getTime())) ;

	    pattern = "ss";
	    sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    sec = (byte) Integer.parseInt(sdf.format(cal.getTime())) ;

	    // TimePacket starts as 90 zero bytes. setFlag and the setters fill bytes 62-69: flag, year
	    // low then high byte, month, day, hour, minute and second.
	    TimePacket tp = new TimePacket();
	    try
	    {
	    	//Fill out the time packet
	    	tp.setFlag();
	    	tp.setYear(year);
	    	tp.setMonth(mon);
	    	tp.setDay(day);
	    	tp.setHour(hr);
	    	tp.setMinute(min);
	    	tp.setSecond(sec);
	    }
	    catch (IllegalArgumentException e)
	    {
	    	// If a setter rejects its value, later fields stay zero and the packet is still
	    	// returned and written.
	    	Logger.e("CommonUtils", "Not able to set the time due to incorrect input values");
	    }

	    return tp.getBuffer();
    };
     
    public DeviceTimeSync(final MessageCodec link)
    {
    	// link is needed only for the nested fields 6, 14, 18 and 19.
    	this.link = link;
    };
    
    @Override
    public final Object read(ByteArrayInputStream is) throws IOException 
    {
    	// Implements ValueReader by delegating, so the registry can call this reader for
    	// HealthData.
    	return this.parseMessage(is);
    };
    
    private HealthData parseMessage(ByteArrayInputStream is) throws IOException
    {
    	HealthData msg = new HealthData();
    	
    	try
    	{
        	FieldTag tag = null;
        	
	    	// There is no exit inside the loop. An EOFException from any read ends it and returns
	    	// what was filled so far; other IOExceptions propagate to the caller.
	    	for (;;)
	    	{
	            switch ((tag = ProtoReader.readTag(is)).getNumber())
	            {
	                case 1: //make
	                    msg.setMake(ProtoReader.readString(is));
	                    break;
	                case 2:	//model
	                	msg.setModel(ProtoReader.readString(is));
	                	break;
	                case 3://gmtOffset
	                	long offset = ProtoReader.readVarint(is);
	                	// The cast keeps only the low 32 bits of the varint. Fields 9, 10 and 11 are
	                	// narrowed the same way.
	                	msg.setGmtOffset((int) offset);
	                	break;
	                case 4://softwareVersion
	                	msg.setSoftwareVersion(ProtoReader.readString(is));
	                	break;
	                case 5://firmwareVersion
	                	msg.setFirmwareVersion(ProtoReader.readString(is));
	                	break;
	                case 6://sensorHealthData
	                	// The nested message is decoded by link's registry. This needs the
	                	// constructor that takes a MessageCodec.
	                	msg.addSensorHealthData((SensorHealthData) this.link.getRegistry().read(is, SensorHealthData.class));
	                	break;
	                case 7://hubVersion
	                	msg.setHubVersion(ProtoReader.readString(is));
	                	break;
	                case 8://uptime
	                	// Unlike fields 9 to 11, uptime keeps all 64 bits.
	                	long uptime = ProtoReader.readVarint(is);
	                	msg.setUptime(uptime);
	                	break;
	                case 9://batteryLevel
	                	long batteryLevel = ProtoReader.readVarint(is);
	                	msg.setBatteryLevel((int) batteryLevel);
	                	break;
	                case 10://cellularSignalStrength
	                	long cellularSignalStrength = ProtoReader.readVarint(is);
	                	msg.setCellularSignalStrength((int) cellularSignalStrength);
	                	break;
	                case 11://wifiSignalStrength
	                	long wifiSignalStrength = ProtoReader.readVarint(is);
	                	msg.setWifiSignalStrength((int) wifiSignalStrength);
	                	break;
	                case 12://bluetoothEnabled
	                	msg.setBluetoothEnabled(ProtoReader.readBool(is));
	                	break;
	                case 13://wifiEnabled
	                	msg.setWifiEnabled(ProtoReader.readBool(is));
	                	break;
	                case 14://alertSummary
	                	// Like field 6, fields 14, 18 and 19 append one decoded entry per
	                	// occurrence, so repeated tags build lists.
	                	msg.addAlertSummary((AlertSummary) this.link.getRegistry().read(is, AlertSummary.class));
	                	break;
	                case 15://iccid
	                	msg.setIccid(ProtoReader.readString(is));
	                	break;
	                case 16://ipAddress
	                	msg.setIpAddress(ProtoReader.readString(is));
	                	break;
	                case 17://platformVersion
	                	msg.setPlatformVersion(ProtoReader.readString(is));
	                	break;
	                case 18://installedPackage
	                	msg.addInstalledPackage((AndroidPackage) this.link.getRegistry().read(is, AndroidPackage.class));
	                	break;
	                case 19://fileSystemInfo
	                	msg.addFileSystemInfo((FileSystemInfo) this.link.getRegistry().read(is, FileSystemInfo.class));
	                	break;
	                default:
	                	// Unknown tags are skipped according to their tag, so newer fields do not
	                	// break the parse.
	                	ProtoReader.skipField(is, tag);
	                	break;
	            }
	
	            
	    	}
    	}
    	catch (EOFException eof)
    	{
    		//End of the message
    	}
    	
    	
    	return msg;
    };
}
