/*
 * Supplies blocking read helpers for Spirotel framing and decodes an InitMessage from
 * protobuf-encoded bytes. readFully loops over InputStream.read until the requested count arrives;
 * when read reports end of stream, it polls through waitForData before giving up with an
 * IOException. concatBytes packs arrays back to back and reports the next free index. As a
 * ProtoReader.ValueReader, read hands the byte stream to parseMessage, which keeps field 1 as the
 * hub id and skips other fields.
 */
package com.belsato.vh.device.spirotel;

import com.belsato.vh.codec.SingleFieldCodec;
import com.belsato.vh.device.model.InitMessage;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.codec2.ReflectiveLogger;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class SpirotelReader implements ProtoReader.ValueReader<InitMessage> {
	private SingleFieldCodec source;
	
	
	/**
	 * Copies each non-null, non-empty array in order, starting at aPos, and returns the index
	 * after the last byte copied; with aPos 0 and one 6-byte header it returns 6. The caller must
	 * size aOutput, because arraycopy throws when the copy overflows it.
	 */
	public static int concatBytes( byte[] aOutput, int aPos, byte[] ... aByteStream) {
		if ( aOutput == null ) {
			throw new IllegalArgumentException("Bytes output array can't be null");
		}
		
		if ( 0 >  aOutput.length ) {
			throw new IllegalArgumentException("Pos > output array length");
		}
		
		int pos = aPos;
		
		
		for (int i = 0 ; i < aByteStream.length; ++i  ) {
				byte[] bytes = aByteStream[i];
				
				if ( bytes == null || bytes.length <= 0 ) {
					continue;
				}
				
				System.arraycopy(bytes, 0, aOutput, pos , bytes.length);
				pos  = pos + bytes.length;
		}
		
		return pos;
		
	}
	
	
	/**
	 * Waits up to 3 seconds for data to become available on the stream.
	 */
	private static boolean waitForData( InputStream aIn ) {
		long end = System.currentTimeMillis() + 5 * 600;

		try {
			// Polls available() every 100 ms. An interrupt restores the interrupt flag and stops
			// polling early, and the available() check after the loop decides the result.
			while ( aIn.available() == 0 &&  System.currentTimeMillis() < end) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException exc) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if ( aIn.available() <= 0 ) {
				return false;
			}

		} catch (IOException ex) {
			ReflectiveLogger.errorWithCause("Spirotel", "Exception while waiting for data", ex);
			return false;
		}

		return true;

	}	
	
	
	public static byte[] readFully( InputStream aIn,  byte[] aOutput,  int aOffset, final int aLength  ) throws IOException {
		if ( aIn == null ) {
			throw new IllegalArgumentException("Input stream can't be null");
		}
		if ( aOutput == null ) {
			throw new IllegalArgumentException("Output bytes array can't be null");
		}
		
		if ( aOffset + aLength  >  aOutput.length ) {
			throw new IllegalArgumentException("Offset + length > bytes.length");
		}
		
		int totalRemaining = aLength;
		int totalRead  = 0;
		while ( totalRemaining  > 0 ) {
			int nbBytes = aIn.read( aOutput, aOffset + totalRead,  totalRemaining);
			// A -1 does not end the loop at once: it waits for more data and retries, so a stream
			// that refills after reporting end is still read to the full length.
			if ( nbBytes  == -1 ) {
				if ( !waitForData(aIn) ) {
					break;
				}
				// nothing was read, try again now that data is available
				continue;
			}
			
			totalRemaining = totalRemaining - nbBytes;
			totalRead = totalRead + nbBytes;
		}
		
		// For example, asking for 10 bytes when only 6 arrive before the wait expires throws with
		// both counts in the message.
		if ( totalRead != aLength ) {
			throw new IOException("Expected to read " + aLength + " bytes, but only " + totalRead + " bytes had been arrived before the end of stream");
		}
		return aOutput;
	}
	
	
	public static void readFully( InputStream aIn,  byte[] aOutput) throws IOException {
		readFully( aIn, aOutput, 0, aOutput.length );
	}
	
	public SpirotelReader(SingleFieldCodec aCodec) {
		this.source = aCodec;
	}

	public SpirotelReader() {
	}

	/**
	 * Reads the message fields from the stream until it ends.
	 */
	private static InitMessage parseMessage(ByteArrayInputStream aStream) throws IOException {
		InitMessage message = new InitMessage();
		FieldTag lNordicField;
		try {
			while (true) {
				// The loop exits only through an EOFException from ProtoReader, after which the
				// fields decoded so far are returned.
				lNordicField = ProtoReader.readTag( aStream);
				switch (lNordicField.getNumber()) {

					case 1:
						message.setHubId(ProtoReader.readString(aStream));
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
