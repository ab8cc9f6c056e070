package com.belsato.vh.md.striiv;

import com.google.protobuf.InvalidProtocolBufferException;
import com.b.a.entries.AudioChunkProto.AudioChunk;
import com.b.a.entries.EntryOuterClass.EntryData;
import com.b.a.entries.EntryOuterClass.Record;
import com.belsato.vh.codec.StatusCodec;
import com.belsato.vh.device.model.LogRequest;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.FieldTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public final class CurPbWriter implements ProtoReader.ValueReader<LogRequest> {	
	
	private StatusCodec source;
	
	

	/**
	 * Date and time fields of an epoch timestamp, in UTC.
	 */
	final static class DateFields {
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;		
	}
    
    
	/**
	 * The output is the bytes of "cur.pb" in the platform default charset, followed by the bytes
	 * from buildRecords.
	 */
	static byte[] buildCurFile( ArrayList aRecords ) {
		byte[] curBytes = buildRecords(aRecords);
		if ( curBytes == null || curBytes.length <= 0 ) {
			return null;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		out.write("cur.pb".getBytes() , 0, "cur.pb".getBytes().length );
		out.write(curBytes, 0, curBytes.length);
			
		return out.toByteArray();		
	}
	
	/**
	 * Layout, with all multi-byte values little-endian: a 16-bit day count. Then, per day: day,
	 * month, a 16-bit year, a 16-bit length and the activity bytes. Then a 32-bit length and the
	 * accel bytes.
	 */
	private static byte[] buildRecords( ArrayList aRecords  ) {
		HashMap recordsMap = new HashMap( );
		
		ByteArrayOutputStream curAccelByes = new ByteArrayOutputStream();
		
		/**
		 * build the map
		 */
		for ( byte[] record  :(ArrayList<byte[]>)aRecords ) {
			Record entry = null;
			try {
				// Records that fail to parse are skipped.
				entry = Record.parseFrom(record);
			} catch ( InvalidProtocolBufferException ex ) {
				continue;
			}
			if ( entry == null ) {
				continue;
			}
			
			addDayRecords( recordsMap, curAccelByes, entry );
			
		}
		
		/**
		 * Now we create a stream for the activities and the accel data
		 */
		int origSize = recordsMap.size();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		{
			ByteBuffer buf = ByteBuffer.allocate(2);  
			buf.order(ByteOrder.LITTLE_ENDIAN);  
			buf.putShort((short)origSize);
		    out.write(buf.array(), 0 , 2 );
		}
	
		// HashMap iteration has no defined order, so days are written in an unspecified order, not
		// by date.
		if ( recordsMap.size() > 0 || curAccelByes.size() > 0 ) {
			Set keys = recordsMap.keySet();
			for ( String day : (Set<String>)keys ) {
				if ( day == null ) {
					continue;
				}
				
				ByteArrayOutputStream currDay = (ByteArrayOutputStream) recordsMap.get(day);
				if ( currDay == null || currDay.size() <= 0 ) {
					continue;
				}
				
				byte[] bytesCurDay = currDay.toByteArray();
				
				//First we process the day string
				String[] tokens = day.split("\\-");
				
				// Keys have the form yyyy-MM-dd, built in addDayRecords.
				int year = Integer.parseInt(tokens[0]);
				int month = Integer.parseInt(tokens[1]);
				int dayOfMonth = Integer.parseInt(tokens[2]);
				
				byte[] data = new byte[4];
				data[0] = (byte) dayOfMonth;
				data[1] = (byte) month;
				
				byte[] shortBytes;

				ByteBuffer buf = ByteBuffer.allocate(2);  
				buf.order(ByteOrder.LITTLE_ENDIAN);  
				// For example, the value 300 (0x012C) is written as 0x2C 0x01.
				buf.putShort((short)year);
				shortBytes = buf.array();
				
				data[2] = shortBytes[0];
				data[3] = shortBytes[1];
				
				out.write(data, 0, data.length);
				
				int bytesCurDayLength = bytesCurDay.length;
				
				ByteBuffer buf2 = ByteBuffer.allocate(2);  
				buf2.order(ByteOrder.LITTLE_ENDIAN);  
				// The length is cut to 16 bits. At 8 bytes per activity, up to 8191 activities fit
				// in one day.
				buf2.putShort((short)bytesCurDayLength);
			    
				//Now less write the length of the bytes we just wrote
				out.write(buf2.array(), 0 , 2 );

			    //And now write the day array itself
				out.write( bytesCurDay, 0, bytesCurDay.length );
			}
			
			if ( curAccelByes.size() >  0 )  {
				int accelDataLength = curAccelByes.size();
				
				
				ByteBuffer buf = ByteBuffer.allocate(4);  
				buf.order(ByteOrder.LITTLE_ENDIAN);  
				buf.putInt(accelDataLength);
			    
				//Now less write the length of the bytes we just wrote
				out.write(buf.array(), 0 , 4 );
				//And now write the accel data itself
				out.write( curAccelByes.toByteArray(), 0, curAccelByes.size() );
			}
			
		}
		
		return out.toByteArray();
	}
	
	
	/**
	 * Accel entries go to the single shared aStream. Activity entries go to per-day streams in
	 * aMap, keyed by UTC date.
	 */
	private static void addDayRecords( HashMap aMap, ByteArrayOutputStream aStream, Record aRecord ) {
		int baseTimeStamp = aRecord.getTimestampBase();
		
		// An entry that has both accel and activity is written only as accel.
		for ( EntryData lNordicField : aRecord.getEntryList() )  {  
			if ( lNordicField.hasAccelRaw() ) {
				AudioChunk achunk = lNordicField.getAccelRaw();
				
				if ( null == achunk.getData() )  {
					continue;
				}
				
				// The sum is an int and wraps past Integer.MAX_VALUE.
				int timestamp =  baseTimeStamp + lNordicField.getTimestampOffset();

				byte[] bytes = achunk.getData().toByteArray();

				int trimLength = achunk.getTrimLength(); 
				int accelDataLength = achunk.getNumSamples() ;

				//get the date fr the timestamp for the year
				DateFields df = CurPbWriter.toDate(timestamp);

				// Accel header: year(2), month, day, hour, minute, second, trim(1), then sample
				// count(2) and data length(2). That makes 12 bytes before the data.
				byte[] data = new byte[6];
				data[0] = (byte) df.month;
				data[1] = (byte) df.day;
				data[2] = (byte) df.hour;
				data[3] = (byte) df.minute;
				data[4] = (byte) df.second;
				data[5] = (byte) trimLength;

				byte[] shortBytes;

				ByteBuffer buf = ByteBuffer.allocate(2);  
				buf.order(ByteOrder.LITTLE_ENDIAN);  
				buf.putShort((short)df.year);
				shortBytes = buf.array(); 


				//point of no return, write the bytes
				aStream.write(shortBytes, 0 , 2  );
				aStream.write(data, 0, data.length);

				{
					ByteBuffer buf2 = ByteBuffer.allocate(2);  
					buf2.order(ByteOrder.LITTLE_ENDIAN);  
					buf2.putShort((short)accelDataLength);
					shortBytes = buf2.array();
					
				}
				
				aStream.write(shortBytes, 0 , 2  );

				{
					ByteBuffer buf2 = ByteBuffer.allocate(2);  
					buf2.order(ByteOrder.LITTLE_ENDIAN);  
					buf2.putShort((short)bytes.length);
					shortBytes = buf2.array();
				}
				//Now write the length of the data
				aStream.write(shortBytes, 0 , 2  );


				aStream.write( bytes, 0, bytes.length);
			}
			else if ( lNordicField.hasActivity() ) {
				int timestamp =  baseTimeStamp + lNordicField.getTimestampOffset();


				int activities = lNordicField.getActivity().getActivities();
				int heartRate = lNordicField.getActivity().getHeartRate();
				int inclination = lNordicField.getActivity().getInclination();
				int movement = lNordicField.getActivity().getMovement();
				int steps = lNordicField.getActivity().getSteps();

				//the activity is dated one minute earlier
				timestamp = timestamp - 60;

				//get the date fr the timestamp
				DateFields df = CurPbWriter.toDate(timestamp);

				// Because of the 60 s shift, an entry at 00:00:30 UTC is stored as 23:59:30 in the
				// previous day's stream. Each value keeps only its low 8 bits, so 300 steps
				// becomes 44.
				byte[] data = new byte[8];
				data[0] = (byte) df.hour;
				data[1] = (byte) df.minute;
				data[2] = (byte) df.second;

				data[3] = (byte) activities;
				data[4] = (byte) heartRate;
				data[5] = (byte) inclination;
				data[6] = (byte) movement;
				data[7] = (byte) steps;

				//get the day of 
				String day = String.format("%04d-%02d-%02d", df.year, df.month, df.day);
				//and we compute the byte stream for that  day
				ByteArrayOutputStream currDay = (ByteArrayOutputStream) aMap.get(day);
				// The first activity of a day creates that day's stream. The put below stores it
				// in the map.
				if (null == currDay) {
					currDay = new ByteArrayOutputStream();
				}

				currDay.write(data, 0, data.length);
				aMap.put(day, currDay);
			}
			
		}
		
	

		
	}
	
    
    /**
     * transforms the epoch into something more appealing for our consumption
     * @param seconds the amount of seconds since the UNIX epoch.
     * @return the converted value in year, month, day, hour, minute , seconds forms
     * that humans tend to understand better than a single long pointing somewhere around time 0 ...
     */
    private static DateFields toDate(int seconds) {
    	// Seconds are read in UTC, so the result does not depend on the device time zone.
    	DateFields df = new DateFields();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone ("UTC"));
        // Widening to long before multiplying avoids int overflow. For example, 2,000,000,000 s *
        // 1000 does not fit in an int.
        c.setTimeInMillis(((long) seconds) * 1000);
        
        df.second = c.get(Calendar.SECOND );
        df.minute = c.get(Calendar.MINUTE);
        df.hour = c.get(Calendar.HOUR_OF_DAY);
        df.day =     c.get(Calendar.DAY_OF_MONTH );
        df.month = c.get(Calendar.MONTH ) + 1; //0-based
        df.year =    c.get(Calendar.YEAR );
        
        return df;
    }    
	

	public CurPbWriter(StatusCodec aCodec) {
		this.source = aCodec;
	}

	public CurPbWriter() {
	}

	/**
	 * Reads the start and end fields from the stream until it ends.
	 */
	private static LogRequest parseMessage(ByteArrayInputStream aStream) throws IOException {
		LogRequest message = new LogRequest();
		FieldTag lNordicField;
		// Any EOFException inside the loop ends parsing, even one in the middle of a field. Start
		// and end values already set are kept.
		try {
			while (true) {
				lNordicField = ProtoReader.readTag( aStream);
				switch (lNordicField.getNumber()) {
					case 1:
						message.setStart( ProtoReader.readVarint( aStream));
						break;
					case 2:
						message.setEnd(  ProtoReader.readVarint( aStream));
						break;
					default:
						ProtoReader.skipField( aStream, lNordicField);
						break;
				}
			}
		} catch (EOFException ex) {
			//That's where we fall into once the stream has reached its end 
		}
		return message;		
	}


	@Override
	public final Object read(ByteArrayInputStream aStream) throws IOException {
		return parseMessage( aStream);
	}
	
}
