/*
 * Reads one measurement message from a device over a BluetoothSocket, answers it with ACK or NAK,
 * and can send the current time back. readData waits for a 0x31 or 0x32 type byte and reads the
 * body. It cuts the body at its end marker, prefixes it with 0x01 and the type byte, and checks it
 * with verifyChecksum. sendCommandViaSocket writes a raw command and turns the one-byte reply into
 * an ActionResult. Both entry points take fresh streams from the socket, so readBytes and
 * writeBytes act on the latest one. The connect, close, disconnect and context methods do nothing.
 */
package com.belsato.vh.md.parieflow;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class PariEflowDiscreteReadingsAdapter implements ContextAwareAdapter, DeviceAdapter {
	
	private static String TAG = PariEflowDiscreteReadingsAdapter.class.getSimpleName();
	private InputStream                inputStream;
	private OutputStream               outputStream;
	/**
	 * Grows with each readData call and is itself returned, so the caller sees every reading this
	 * instance has taken.
	 */
	private ArrayList<TimedData>       responses = new ArrayList<TimedData>(); 
	private static final byte []    encodedData = {
		95, 72, -83, 33, -50, 16, -10, 12, -4, 8, 72, -44, -23, -14, 13, -6, 12, 69, -82,
		15, -8, 11, 35, -54, 6, 16, -13, 76, -57, -22, 6, 16, 11, -1, 62, -65, -22, 6, 16, 37, -48, 1, 18, -23, 81,
		1, -40, -5, 16, -12, 10, -4, 8, 72, -44, -23, -14, 13, -6, 12, 69, -82, 15, -8, 11, 35, -54, 6, 16, -13, 84,
		-83, 6, 80, -86, 6, 10, -10, 16, 70, -65, -22, 6, 16, -13, -50, 22, -1, -10, -3, 12, -5, 2, 79, -72, -4, 79,
		-70, 3, -14, 35, -18, 5, -2, -4, -4, 8, 64, 0, 3, -10, 10, -17, 10, 12, -18, 16, 2, 34, -14, 16, 36, -9, 1,
		1, 23, -7, -10, 47, -40, -2, 47, -28, -18, 20, 66, -67, -10, 2, 10, 70, 1, -4, 6, -10, 12, 9, -10, 32, -23,
		-13, 1, 19, -5, 3, 70, -18, 9, 12, 3, -16, 12, -5, 2, 79, 1, 1, -43, 3, 1, 13, -12, 11, 69, -71, 8, -17, 84,
		-65, -2, 1, -8, 79, -82, -1, 19, 1, -1, -13, 14, -14, 10, 1, -43, 3, 1, 13, -12, 11, 69, -71, 8, -17, 84,
		-77, 0, -4, 85, -65, -2, 1, -8, 79, -82, -1, 19, 1, -1, -13, 14, -14, 10, 1, 1, 1, -30, -36, -1, -4, 2, 85,
		-78, -2, 83, -46, -37, 2, 5, -4, 2, 85, -82, 0, 3, 14, 5, -11, 78, -45, -6, 10, 1, 1, -43, 3, 1, 13, -12,
		11, 69, -71, 8, -17, 84, -77, 0, -4, 85, -65, -2, 1, -8, 79, -82, -1, 19, 1, -1, -13, 14, -14, 10, 1, 77,
		-64, -17, 84, -67, 0, -16, 14, 7, -1, 70, -82, 15, -8, 11, -14, 84, -77, 14, -1, -7, -9, 30, -10, -10, 4, 6,
		69, -9, 1, 1, -18, 5, 3, 18, -1, -16, 16, 2, 34, -14, 16, 36, -9, 1, 1, 1, 14, 3, -1, -3, -12, 18, 2, 69,
		-66, -11, 3, -2, 5, 8, -14, 16, 70, -81, 14, 5, -2, -4, -4, 8, 72, -82, -1, 19, 1, -1, -13, 14, -14, 10, 1,
		-12, 14, 5, -2, 35, -54, 6, 16, -13, 84, -64, -16, 14, 1, 1, 1, -26, 10, -10, 12, -4, 8, 72, -65, -22, 6,
		16, -13, 84, -83, 6, 80, -78, -5, 2, 5, -4, 2, 85, -50, -32, 3, 14, 5, -11, 78, -25, 27
	};
	/**
	 * Used only as seed & 0x3C7, which gives 129 for 169.
	 */
	private static int              seed = 169;

	@Override
	public final void disconnectDevice(String name)
	{
	}

	@Override
	public final boolean connect(BluetoothSocket socket) {
		return false;
	}

	@Override
	public final void close(BluetoothSocket socket)
	{
	}

	@Override
	public final ArrayList readData(BluetoothSocket socket, final boolean stay, final boolean preload) throws IOException {

		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();
		
		byte[] ack   = null,   nak   = null;
		byte[] ack2  = null,   nak2  = null;
		byte[] data  = null;
		
		boolean packetOk                         = false;
		byte    UNITS                            = 0x31;
		
		// The two-byte forms are sent when stay is true. The four-byte forms add 0x30 and 0x04 and
		// are followed by reading the device's answer and sending the time.
		ack  = new byte[] {0x06, 0x01};
		nak  = new byte[] {0x15, 0x01};
		ack2 = new byte[] {0x06, 0x01, 0x30, 0x04};
		nak2 = new byte[] {0x15, 0x01, 0x30, 0x04};
		
		byte[] messageIntro = new byte[2];
		// The 0x01 and the type byte become part of the data that verifyChecksum runs the CRC
		// over.
		messageIntro[0] = 0x01;

		int attempts = 0;
		int packetTimeout = 50;

		
		byte[] ctrlChar = null;
		// Tries up to 51 one-byte reads (attempts 0 to 50), each waiting at most twice for 100 ms,
		// until a 0x31 or 0x32 arrives.
		for (attempts = 0; attempts <= packetTimeout; attempts++) {
			ctrlChar = readBytes(1, false);
			if (ctrlChar != null && (ctrlChar[0] == 0x31 || ctrlChar[0] == 0x32)) { break; }
		}

		// Type 0x31 is a short message of at most 30 bytes. If the trimmed body is not 17 or 18
		// bytes, data stays null and packetOk stays false, so a NAK is sent.
		if (ctrlChar[0] == 0x31) {
			messageIntro[1] = UNITS;

			byte[] body = trimPacket(readBytes(30, false));

			byte[] packet = new byte[messageIntro.length + body.length];
			System.arraycopy(messageIntro, 0, packet, 0, messageIntro.length);

			if (body.length == 17 || body.length == 18) {
				// A valid body starts with 0x3B and ends with the 0x04 marker that trimPacket cut
				// at.
				boolean validPacketBody = 0x3B == body[0] && 0x04 == (body[body.length - 1]);

				Logger.d(TAG, decodeString(encodedData[107] - 1, encodedData[107] - 1 & 233, encodedData[283]) + validPacketBody);
				if (validPacketBody) {
					System.arraycopy(body, 0, packet, messageIntro.length, body.length);
					Logger.d(TAG, decodeString(encodedData[107] - 1, encodedData[39], encodedData[39] | 202) + ConversionUtil.bytesToHex(packet));
					packetOk = verifyChecksum(packet);
					data = packet;
				}
			}
		}
		else if (ctrlChar[0] == 0x32) {
			messageIntro[1] = 0x32;
			// Type 0x32 has no fixed size: up to 2048 bytes are read, and whatever trimPacket
			// keeps is checked without the length or start-byte test.
			byte[] body = trimPacket(readBytes(2048, false));

			byte[] packet = new byte[messageIntro.length + body.length];
			System.arraycopy(messageIntro, 0, packet, 0, messageIntro.length);
			System.arraycopy(body, 0, packet, messageIntro.length, body.length);
			packetOk = verifyChecksum(packet);
			data = packet;
		}

		// When stay is true, only the short reply is sent. Otherwise the long reply is sent, three
		// answer bytes are read, and the time is sent.
		if (stay) {
			if (packetOk) { writeBytes(ack); } 
			else          { writeBytes(nak); }
		} else {
			if (packetOk) { writeBytes(ack2); } 
			else          { writeBytes(nak2); }
			
			final byte[] devReply = readBytes(3, true);
			if (devReply != null) { sendTimeSync(); }
		}

		// An entry is added whatever packetOk is; its data is null when a 0x31 body failed the
		// length or marker test.
		responses.add(new TimedData(System.currentTimeMillis(), data, null));
		Logger.d(TAG, decodeString(encodedData[1], encodedData[19], 51));

		return responses;
	}

	@Override
	public final CommandResponse sendCommand(byte[] data, String parameters) throws Exception
	{
		return null;
	}

	@Override
	public final void setContext(Context context)
	{
	}

	@Override
	public final CommandResponse sendCommandViaSocket(final BluetoothSocket socket, byte[] data, String parameters) throws IOException
	{
		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();

		writeBytes(data);

		byte[] response = readBytes(1, true);
		CommandResponse result = new CommandResponse();

		// 0x06 is ACK and 0x15 is NAK, matching the first bytes of readData's ack and nak arrays;
		// any other byte also counts as a failure.
		if (response[0] == 0x06) {
			result.setResponseType(ActionResult.SUCCESS);
			result.setDescription(decodeString(-encodedData[411], -encodedData[411], 214));
		} else if (response[0] == 0x15) {
			result.setResponseType(ActionResult.FAILED);
			result.setDescription(decodeString(-encodedData[411], encodedData[108], encodedData[108] | 0x80));
		} else {
			result.setResponseType(ActionResult.FAILED);
			result.setDescription(decodeString(-encodedData[411], -encodedData[411] - 4, 188));
		}

		// After the reply, three more bytes are read and then the current time is sent.
		byte[] devReply = readBytes(3, true);
		if (devReply != null) {
			sendTimeSync();
		}
		return result;
	}

	private byte[] readBytes(final int byteCount, final boolean read02) {

		// The returned array is always byteCount long, and positions never filled stay 0, so a
		// timeout still yields a full-size array.
		final byte[] temp = new byte[byteCount];
		int bytesDiminished = byteCount;
		int readFrom = 0;

		while(bytesDiminished > 0) {

			int length = 0;
			// Makes up to two tries per pass, each waiting at most 100 ms for data. A read that
			// returns zero or less sleeps 50 ms before the next try.
			for (int count = 0; count < 2; count++) {
		        if (BluetoothCodec.BluetoothReader.waitForData(inputStream, 100L)) {
		            Logger.d(TAG, decodeString(encodedData[283], encodedData[22], 256));
		            try {
		                length = inputStream.read(temp, readFrom, bytesDiminished);
		                if (length <= 0) { Thread.sleep(50L); }
		                else              {
		                    bytesDiminished -= length;
		                    readFrom += length;
		                }
		            } catch (final IOException e) {
		                Logger.d(TAG, decodeString(59, 41, 225)   + e.getLocalizedMessage());
		            } catch (final InterruptedException e) {
		                Logger.d(TAG, decodeString(59, 41, 225)   + e.getLocalizedMessage());
		            }
		        }
		        // length holds only the size of the latest single read, so this exits early only
		        // when one read brought the whole request.
		        if (length == byteCount) { break; }
		    }

			// Without read02, one pass ends the loop. With read02, passes go on while reads return
			// data and bytes are still missing. For example, reads of 2 then 1 for byteCount 3
			// finish within the first pass's two tries.
			if (length <= 0 || !read02 || length == byteCount) { break; }
		}

		if (temp.length > byteCount) { 
			Arrays.copyOfRange(temp, 0, temp.length); 
		}

		Logger.d(TAG, decodeString(encodedData[1], 39, encodedData[19]) + ConversionUtil.bytesToHex(temp));
		return temp;
	}

	private void writeBytes(byte[] temp) {

		if (temp != null) {
			Logger.d(TAG, decodeString(encodedData[412], encodedData[7], encodedData[7] | 323) 
					+ ConversionUtil.bytesToHex(temp)
			);
		}

		// With no stream, only an error is logged. A failed write is logged, not thrown, so
		// callers cannot see that it failed.
		if (outputStream != null) {
			try {
			    outputStream.write(temp);
			    if (temp != null) {
			    	Logger.i(TAG, decodeString(-encodedData[248], encodedData[152], encodedData[108]) + temp.toString());
			    }
			    outputStream.flush();
			} catch (IOException e) {
			    Logger.e(TAG, decodeString(encodedData[412], encodedData[412], 296), e);
			}
		}
		else {
			Logger.e(TAG, decodeString(encodedData[108], encodedData[86], encodedData[86] | 136));
		}

		Logger.d(TAG, decodeString(encodedData[412], encodedData[50], 377));
	}

	private void sendTimeSync() {

			// Builds an 18-byte frame: 0x01, 0x35, 0x02, then six date/time fields of 4, 2, 2, 2,
			// 2 and 2 text bytes in positions 3 to 16, and 0x03 at 17.
			byte[]       interval = new byte[18];
			System.arraycopy(new byte[] {1, 53, 2}, 0, interval, 0, 3);
			Calendar now = Calendar.getInstance();

			byte[] encodedBuffer = new SimpleDateFormat(decodeString(encodedData[93], -encodedData[40], encodedData[98])).format(now.getTime()).getBytes();
			System.arraycopy(encodedBuffer,     0, interval, 3, 4);
			
			encodedBuffer = new SimpleDateFormat(decodeString(encodedData[22], -encodedData[4], -encodedData[4] + 2)).format(now.getTime()).getBytes();
			System.arraycopy(encodedBuffer,     0, interval, 7, 2);
			
			encodedBuffer = new SimpleDateFormat(decodeString(58, -encodedData[4], 240)).format(now.getTime()).getBytes();
			System.arraycopy(encodedBuffer,     0, interval, 9, 2);
			
			encodedBuffer = new SimpleDateFormat(decodeString(encodedData[305], -encodedData[4], 336)).format(now.getTime()).getBytes();
			System.arraycopy(encodedBuffer,     0, interval, 11, 2);
			
			encodedBuffer = new SimpleDateFormat(decodeString(-encodedData[136], -encodedData[4], seed & 0x3C7)).format(now.getTime()).getBytes();
			System.arraycopy(encodedBuffer,     0, interval, 13, 2);
			
			encodedBuffer = new SimpleDateFormat(decodeString(encodedData[1] + 1, -encodedData[4], 215)).format(now.getTime()).getBytes();
			System.arraycopy(encodedBuffer,     0, interval, 15, 2);
			
			interval[17] = 0x03;
			
			// The CRC covers all 18 bytes, including the 0x03. Its decimal text follows, and 0x04
			// closes the frame, which is the layout verifyChecksum reads. For example, a CRC of
			// 1234 gives 18 + 4 + 1 = 23 bytes.
			final byte[] crcBytes = computeCrc(interval);
			byte[] crcCalc        = new byte[interval.length + crcBytes.length + 1];
			
			System.arraycopy(interval, 0, crcCalc, 0, interval.length);
			System.arraycopy(crcBytes, 0, crcCalc, interval.length, crcBytes.length);
			crcCalc[crcCalc.length - 1] = 4;
			
			writeBytes(crcCalc);
	}

	/** CRC-16 (polynomial 0xA001), returned as the bytes of its decimal text. */
	private static byte[] computeCrc(final byte[] data) {

	    // The CRC starts at 0 and is processed least-significant bit first. Each bit shifts crc
	    // right, and when data bit 0 differs from crc bit 0, the shifted value is XORed with
	    // 0xA001.
	    int crc = 0;

	    for (int index = 0; index < data.length; index++) {
	    	byte b = data[index];
	
	        for (int bit = 0; bit < 8; bit++) {
				if (((b ^ (byte) crc) & 1) != 0) {
				    crc = crc >> 1 ^ 0xA001;
				}
				else {
					crc >>= 1;
				}
				// Only bit 0 of b is ever tested, so the sign bits the arithmetic shift brings in
				// do not matter.
				b >>= 1;
	        }
	    }
	    // crc stays between 0 and 65535, so the text is 1 to 5 ASCII digits; a CRC of 0 gives the
	    // single byte '0'.
	    return String.valueOf(crc).getBytes();
	}

    private static boolean verifyChecksum(byte[] array) {
     
    	int start = 0, end = 0;
    	
    	// Keeps the last index of 0x03 and the last index of 0x04, and treats the bytes strictly
    	// between them as the CRC text.
    	for (int i = 0; i < array.length; i++) {
    		if (array[i] == 3) { start = i; }
    		if (array[i] == 4) { end = i;   }
    	}
    	
    	// A packet with neither marker leaves both indexes at 0 and fails here, as does one whose
    	// last 0x04 comes before its last 0x03.
    	if (end <= start) {
    		return false;
    	}
    	
		byte[] chunkCRC = new byte[end - start - 1];
	    System.arraycopy(array, start + 1, chunkCRC, 0, chunkCRC.length);

	    // Drops the CRC text plus one more byte from the end, which leaves the bytes up to the
	    // 0x03 when 0x04 is last. For example, length 25 with 0x03 at 19 and 0x04 at 24 gives 4
	    // CRC bytes and 20 data bytes.
	    byte[] trimData = new byte[array.length - (chunkCRC.length + 1)];
	    System.arraycopy(array, 0, trimData, 0, trimData.length);

	    byte[] computedCheckSum = computeCrc(trimData);
	    Logger.d(TAG, (decodeString(-encodedData[28], encodedData[22], 272)) + ConversionUtil.bytesToHex(computedCheckSum));
	    Logger.d(TAG, (decodeString(59, encodedData[121], -encodedData[136])) + ConversionUtil.bytesToHex(chunkCRC));
		return Arrays.equals(chunkCRC, computedCheckSum);
    }

	private static byte[] trimPacket(byte[] packet) {

		int infoEnd = packet.length - 1;
		byte flagChar = 0x04;

		// Scans back from the end for a 0x04 with a 0x03 six places earlier, so five bytes lie
		// between them, and keeps everything up to that 0x04. With 30 bytes read and the match at
		// 19, 20 bytes remain.
		while(infoEnd >= 0 && (packet[infoEnd] != flagChar || infoEnd < 6 || packet[infoEnd - 6] != 0x03)) {
			infoEnd--;
		}
		// If no match exists, infoEnd ends at -1 and a non-empty packet is cut to an empty array.
		if (infoEnd < packet.length - 1) {
			packet = Arrays.copyOf(packet, infoEnd + 1);
		}
		return packet;
	}

	/** Decodes a string from the encoded data; each byte is subtracted from the previous character. */
	private static String decodeString(int start, int lengthCode, int offsetCode) {
		// The first character is start + 42, and the result has 52 - lengthCode characters. Table
		// bytes are read starting at index 381 - offsetCode.
		start += 42;
		byte[] table = encodedData;
		int lastIndex = 52 - lengthCode;
		int index = 381 - offsetCode;
		int position = 0;
		byte[] result = new byte[lastIndex];
		lastIndex--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = index;
			delta = start;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				result[position] = (byte) start;
				if (position == lastIndex) {
					return new String(result, 0);
				}
				previous = start;
				delta = table[index];
				position++;
				emit = false;
				continue;
			}
			index++;
			// Each following character is the previous one minus the table byte plus 1; for
			// example, 100 and a byte of 10 give 91.
			start = previous - delta + 1;
			emit = true;
		}
	}
}
