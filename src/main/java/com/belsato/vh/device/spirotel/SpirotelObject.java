/*
 * Builds and parses framed Spirotel packets held as one byte array: a six-byte header (STX 0x02, a
 * zero byte, the object type, a 24-bit big-endian content length), then the content, then ETX
 * 0x03. One constructor assembles a frame from a type and optional content. The stream constructor
 * reads a frame with SpirotelReader.readFully and keeps it only after the STX, zero-byte and ETX
 * checks pass.
 */
package com.belsato.vh.device.spirotel;

import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;

public final class SpirotelObject {
	public byte[] data = null;
	
	public SpirotelObject(byte aObjectType) {
		this(aObjectType, null);
	}

	public SpirotelObject(byte aObjectType, byte[] aContent) {
		int contentLength = 0;
		if (aContent != null) {
			contentLength = aContent.length;
		}
		// For example, four content bytes give an 11-byte frame: 02 00 type 00 00 04, then the
		// four bytes, then 03. Null content gives a 7-byte frame with length zero.
		final int packetLength = contentLength + 6 + 1; //Header[6] + Object Data[Plen] + ETX[1]
		
		byte[] softCrcData = new byte[packetLength - 1];
		
		softCrcData[0] = 0x02;
		softCrcData[1] = 0x00;
		softCrcData[2] = aObjectType;
		softCrcData[3] = (byte) ( ( contentLength & 0x00ff0000 ) >> 16 ) ;
		softCrcData[4] = (byte) ( ( contentLength & 0x0000ff00 ) >> 8 ) ;
		softCrcData[5] = (byte) (contentLength)  ;
		
		if ( aContent != null) {
			System.arraycopy( aContent, 0, softCrcData, 6, contentLength);
		}
	
		byte[] data = new byte[ packetLength ];
		System.arraycopy( softCrcData, 0, data, 0 , softCrcData.length );		
		data[data.length - 1 ] =  0x03 ;
		this.data = data;
	}


	public SpirotelObject(InputStream in) throws IOException {
		//Header: STX[1] + type bytes[2] + Plen[3]
		byte[] header = new byte[6];
		
		SpirotelReader.readFully( in, header);
		
		if ( header[0] != 0x02 ) {
			Logger.e("SpirotelObject", "STX not found");
			throw new IOException("STX not found");
		}
		
		if ( header[1]  != 0x00 ) {
			Logger.e("SpirotelObject", "Object type is not 0 " + header[1]);
			throw new IOException("Object type is not 0");
		}
		
		int packetLength = 0;
		//packetLength is 24 bits, big endian
		packetLength = (header[5] & 0xff) | ( (header[4] & 0xff  ) << 8 ) | ( ( (header[3] & 0xff) << 8 ) << 8 );

		if ( packetLength < 0 ) {
			Logger.e("SpirotelObject", "Invalid packet length:" + packetLength );
			throw new IOException("Invalid packet length: ");
		}
		// + 1 for ETX
		byte[] result = new byte[ packetLength + header.length + 1];
		
		// The header bytes already read are copied in first, so the rest of the read lands at
		// offset 6.
		int offset = SpirotelReader.concatBytes(result, 0, header);
		
		// Reads the content plus the trailing ETX in one call, since the length field counts
		// content bytes only; a short stream makes readFully throw rather than leave a partial
		// frame.
		SpirotelReader.readFully(in, result, offset, packetLength + 1);
		
		if ( result[ (packetLength + header.length)  ] != 03 ) {
			Logger.e("SpirotelObject", "ETX not found");
			throw new IOException("ETX not found");
		}

		this.data = result;
		
	}
}
