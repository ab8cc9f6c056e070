/*
 * Reads stored readings from a Bluetooth pulse-oximetry device over an open socket and wraps each
 * one in TimedData. connect sends a date/time command and checks the one-byte reply. readData
 * sends a single request and collects the response until the socket goes quiet. It then scans the
 * bytes for 31-byte frames that start with a fixed header and end with 3, and passes each frame to
 * addReading. addReading checks length, checksum and values against the device record's filter
 * flags. setContext must run before readData, because the device record lookup needs the context.
 */
package com.belsato.vh.md.nonin;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Nonin 9560 Bluetooth adapter that retrieves the stored readings.
 */
public class NoninDiscreteReadingsAdapter implements ContextAwareAdapter, DeviceAdapter {

	/**
	 * Set by setContext; readFrames builds a DeviceManager from it, so a null context here reaches
	 * that lookup.
	 */
	private Context context;
	
	/**
	 * Offset mixed into some decodeString arguments; nothing in this class ever changes it.
	 */
	private static int stringSeed = 151;
	/**
	 * Delta table read by decodeString; every log tag, log message and date pattern in this class
	 * is built from a window of it.
	 */
	private static final byte[] STRING_DATA = new byte[] {71,92,-120,23,0,37,8,-21,11,-3,-5,-68,82,-13,-4,3,5,5,-7,-71,83,-10,17,-21,-43,-26,33,-1,-5,5,-45,35,-3,15,4,-15,13,37,8,-21,11,-3,-5,-68,67,5,-3,-2,8,8,2,-8,-76,0,0,51,-21,2,11,4,-11,6,-1,-78,87,-15,1,3,-7,-69,87,-22,8,11,-11,5,-7,-71,70,9,3,-82,68,-3,19,-19,-14,15,-84,83,-14,9,5,-4,3,-82,84,-11,4,-8,0,12,6,-9,-8,10,-71,77,-84,70,3,5,-10,-68,78,-13,19,-11,13,-17,-69,68,1,-2,12,-11,1,13,-69,9,-10,-68,83,-14,14,0,-10,6,-1,0,-5,8,3,-7,-1,-68,84,-5,-79,83,-14,15,-84,84,-11,4,-8,0,20,23,-88,66,19,-15,0,-1,13,-82,83,-10,17,-21,-69,82,-13,-4,2,5,-3,-1,19,-4,3,5,5,-7,-71,68,5,10,-16,-2,17,-14,1,-1,-54,37,8,-21,11,-3,-5,-68,82,-13,-4,3,5,5,-7,-70};

	@Override
	public final void setContext(Context context) {
		this.context = context;
	}

	@Override
	public final ArrayList readData(BluetoothSocket btSocket, final boolean appendData, boolean shouldDecodeData) throws IOException {
		// appendData is not used; each call returns only the frames read during that call.
		return readFrames(btSocket, shouldDecodeData);
	}
	
	private ArrayList<TimedData> readFrames(BluetoothSocket btSocket, boolean decodeData) throws IOException {
		MedicalDevice record;
		DeviceManager manager = new DeviceManager(context);
		// The record's two filter flags decide whether malformed frames and frames with unusable
		// values are dropped or kept.
		record = manager.findByAddress(btSocket.getRemoteDevice().getAddress());
		boolean isFrameFilterEnabled = record.isFrameFilterEnabled(),
			isDataFilterEnabled = record.isDataFilterEnabled();
		
		ArrayList frames = new ArrayList();
		try {
			OutputStream output = btSocket.getOutputStream();
			InputStream input = btSocket.getInputStream();
			
			// A single request is sent and its response is scanned for readings; like the command
			// in connect, it is bracketed by 0x02 and 0x03.
			byte[][] commands = {
				{0x02, 0x70, 0x04, 0x02, 0x0D, (byte) 0x81, 0x04, 0x03}
			};
			
			for (byte[] command : commands) {
				output.write(command);
				output.flush();
				try {
					// The pause gives the device time to start replying before polling; an
					// interrupt only shortens it.
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					// Ignore
				}
				
				// Wait for data to become available on the socket
				if (waitForData(input)) {
					
					// Holds everything the device sent until the socket stayed quiet for about a
					// second.
					byte[] data = readAll(input);
					byte[] store = new byte[31];
					// State 0 looks for a zero byte, state 2 matches the rest of the header, and
					// state 1 copies frame bytes; l is the position within the current stage.
					int state = 0, l = 0;
					// State 0 accepts the first zero, so state 2 compares bytes against indices 1
					// to 4 of this header.
					byte[] beginning = new byte[] {0,2,0,13,0};
					
					for (int i = 0; i < data.length; i++) {
						byte b = data[i];
						if (state == 1) {
							store[l] = b;
							
							if (l == 30) {
								l = 0;
								state = 0;
								
								// The byte stored at index 30 must be 3; otherwise the frame is
								// dropped and the scan returns to state 0.
								if (b != 3) {
									continue;
								}
								
								// A clone is handed over because store is reused for the next
								// frame.
								addReading(frames, store.clone(), isFrameFilterEnabled, isDataFilterEnabled, decodeData);
								continue;
							}
						} else if (state == 2) {
							// A mismatch resets to state 0 without rechecking the byte, so in
							// 0,0,2,0,13,0 the second zero resets the match, the 2 is then
							// rejected in state 0, and no frame starts there.
							if (b != beginning[l]) {
								l = 0;
								state = 0;
								
								continue;
							}
							
							if (l == beginning.length - 1) {
								l = 0;
								state = 1;
								// The header fills store[0..4], but l is 1 after this step, so the
								// next 30 bytes land at indices 1 through 30.
								System.arraycopy(beginning, 0, store, 0, beginning.length);
							}
						} else if (b == 0) {
							state = 2;
						} else {
							l = 0;
							state = 0;
							continue;
						}
						
						l += 1;
					}
				}
			}
			// Empty when waitForData timed out or no header was followed by a closing 3.
			return frames;
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public final CommandResponse sendCommand(byte[] data, String encoding)
		throws Exception {
		return null;
	}

	@Override
	public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] data, String encoding) throws IOException {
		return null;
	}

	@Override
	public final void disconnectDevice(String name) {
		// NO-OP
	}

	@Override
	public final boolean connect(BluetoothSocket btSocket) {

		Logger.d(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(STRING_DATA[36], STRING_DATA[12] - 1, 46));
		
		// Format the current date and time fields
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		SimpleDateFormat sdf = new SimpleDateFormat(decodeString(STRING_DATA[4],  STRING_DATA[4] | 48, (STRING_DATA[4] | 48) + 4),Locale.getDefault());
		// Each field is the current time formatted with one pattern, parsed as an integer and
		// narrowed to a byte; a non-numeric result throws NumberFormatException out of connect,
		// since this happens before the try.
		byte firstField = (byte)Integer.parseInt(sdf.format(cal.getTime()));
		sdf = new SimpleDateFormat(decodeString(STRING_DATA[4],  STRING_DATA[4] | 152,STRING_DATA[6]), Locale.getDefault());
		byte secondField = (byte)Integer.parseInt(sdf.format(cal.getTime()));
		sdf = new SimpleDateFormat(decodeString(STRING_DATA[4],  STRING_DATA[4] | 49, 31), Locale.getDefault());
		byte thirdField = (byte)Integer.parseInt(sdf.format(cal.getTime()));
		sdf = new SimpleDateFormat(decodeString(STRING_DATA[4],  STRING_DATA[27], STRING_DATA[15]),Locale.getDefault());
		byte fourthField = (byte)Integer.parseInt(sdf.format(cal.getTime()));
		sdf = new SimpleDateFormat(decodeString(STRING_DATA[4],  STRING_DATA[4] | 134, 40),Locale.getDefault());
		byte fifthField = (byte)Integer.parseInt(sdf.format(cal.getTime()));
		sdf = new SimpleDateFormat(decodeString(STRING_DATA[4],  STRING_DATA[4] | 95, 46),Locale.getDefault());
		byte sixthField = (byte)Integer.parseInt(sdf.format(cal.getTime()));
		
		// Ten bytes: start byte, command code, payload length 6, the six fields, then the end
		// byte.
		byte[] commands = new byte[] {
			0x02, // STX
			0x72, // Command
			0x06, // Payload length
			// Current date and time fields
			firstField,
			secondField,
			thirdField,
			fourthField,
			fifthField,
			sixthField,
			0x03 // ETX
		};
		
		int result = 0;
		try {
			OutputStream output = btSocket.getOutputStream();
			output.write(commands);
			output.flush();
			
			InputStream input = btSocket.getInputStream();
			// Waits up to two seconds; only the first reply byte is read.
			if (BluetoothCodec.BluetoothReader.waitForData(input, 2000L)) {
				result = input.read();
			}
		} catch (Exception e) {
			Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(-STRING_DATA[190], stringSeed & 1007, STRING_DATA[26]), e);
		}
		
		// True only when the reply is 0x06, the ASCII acknowledge code; a timeout or an exception
		// leaves result at 0 and returns false.
		return result == 0x06;
	}

	@Override
	public final void close(BluetoothSocket btSocket) {

		Logger.d(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(STRING_DATA[79], 124, 32));
		
		OutputStream output = null;
		InputStream input = null;
		// If getting either stream throws, the method returns early, yet the finally block still
		// closes output when it was obtained.
		try {
			output = btSocket.getOutputStream();
			input = btSocket.getInputStream();
		} catch (Exception e) {
			return;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// IGNORE
				}
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// IGNORE
			}
		}
	}

	/**
	 * Polls every 200 ms for about one second, so the wait can stretch to roughly 1200 ms; an I/O
	 * error is logged and counts as no data.
	 */
	private static boolean waitForData(InputStream inStream) {
		long timeout = 1000L;
		long startTime = System.currentTimeMillis();
		try {
			while (inStream.available() == 0 && startTime + timeout > System.currentTimeMillis()) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {}
			}
			return (inStream.available() > 0);
		} catch (IOException e) {
			Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(30, STRING_DATA[55] - 1,STRING_DATA[4]), e);
		}
		return false;
	}
	
	/**
	 * Callers first confirm via waitForData that bytes are ready, so the first read returns
	 * promptly.
	 */
	private static byte[] readAll(InputStream inStream) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		do {
			// Returns as many bytes as are ready, up to the 1024-byte buffer.
			int br = inStream.read(buffer);
			baos.write(buffer, 0, br);
			
			// Once more than 10240 bytes are held, collection stops with a warning and the bytes
			// so far are returned.
			if (baos.size() > 10240) {
				Logger.w(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(-STRING_DATA[7], stringSeed + 2, STRING_DATA[6]));
				break;
			}
		} while (waitForData(inStream));
		return baos.toByteArray();
	}
	
	/**
	 * Checks length, then checksum, then value sanity, in that order. The frame filter drops
	 * length and checksum failures, and the data filter drops value failures. Otherwise the frame
	 * is stored anyway, with a log entry.
	 */
	private static void addReading(ArrayList frames, byte[] frame, boolean isFrameFilterEnabled, boolean isDataFilterEnabled, boolean decodeData) {
		if (frame.length != 31) {
			Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(STRING_DATA[158], STRING_DATA[4], STRING_DATA[34]) + frame.length);
			
			if (isFrameFilterEnabled) {
				Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(-STRING_DATA[190],175, STRING_DATA[36]));
				return;
			}
			
			String decodedData = null;
			if (decodeData) {
				try {
					// If Decoder fails to link, the error is logged and the frame is still stored
					// with null decoded text.
					decodedData = Decoder.decode(frame, DeviceType.NONIN_9560_BT);
				} catch (UnsatisfiedLinkError e) {
					Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(27, 96, 30) + e.getMessage());
				}
			}
			frames.add(new TimedData(System.currentTimeMillis(), frame, decodedData));
			return;
		}
		
		// Byte-wrapping sum of bytes 6..28, compared against byte 29
		byte LRCr = 0;
		for (int i = 6; i < 29; i++) {
			// Compound addition narrows to a byte, so bytes summing to 300 give 44, which must
			// equal frame[29].
			LRCr += frame[i];
		}

		if (LRCr != frame[29]) {
			Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(STRING_DATA[33], STRING_DATA[26] - 1, STRING_DATA[34]));
			
			if (isFrameFilterEnabled) {
				Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(-STRING_DATA[190],175, STRING_DATA[36]));
				return;
			}
			
			String decodedData = null;
			if (decodeData) {
				try {
					decodedData = Decoder.decode(frame, DeviceType.NONIN_9560_BT);
				} catch (UnsatisfiedLinkError e) {
					Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(27, 96, 30) + e.getMessage());
				}
			}
			frames.add(new TimedData(System.currentTimeMillis(), frame, decodedData));
			return;
		}
		
		// The frame is usable unless the value in bytes 16-17 or the value in byte 19 is all ones
		boolean isFrameUsable = false;
		// Always true at this point, since frames of any other length returned earlier.
		if (frame.length == 31) {
			// The low bit of byte 16 becomes the ninth bit above byte 17, giving 0 to 511; for
			// example, 0x01 and 0xFF give 0x1FF, which marks the frame unusable.
			int combined = (0x1 & 0xff & frame[16]) << 8 | 0xff & frame[17];
			// Only the low seven bits of byte 19 count, so both 0x7F and 0xFF yield 0x7F.
			int flagW = ( 0x7f & 0xff & frame[19]);
			
			if (combined != 0x1ff && flagW != 0x7f) {
				isFrameUsable = true;
			}
		}
			
		if (!isFrameUsable) {
			Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(STRING_DATA[134], 192, STRING_DATA[34]));
			if (isDataFilterEnabled) {
				Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(-STRING_DATA[190],175, STRING_DATA[36]));
				return;
			}
		}
			
		// Decode the data
		String decodedData = null;
		if (decodeData) {
			try {
				decodedData = Decoder.decode(frame, DeviceType.NONIN_9560_BT);
			} catch (UnsatisfiedLinkError e) {
				Logger.e(decodeString(STRING_DATA[105], -STRING_DATA[7], STRING_DATA[79]), decodeString(27, 96, 30) + e.getMessage());
			}
		}
		// The timestamp is the time of processing, not a time carried in the frame.
		frames.add(new TimedData(System.currentTimeMillis(), frame, decodedData));
	}

	// Each character is the previous one plus the next table entry
	private static String decodeString(int p0, int p1, int p2) {
		// The result has p0 + 2 characters. The first is p2 + 69, and each later one adds the next
		// STRING_DATA entry, starting at index p1 + 5. Every value is narrowed to a byte.
		byte[] byteArray = NoninDiscreteReadingsAdapter.STRING_DATA;
		int i = p1 + 4;
		int j = p0 + 2;
		int k = p2 + 69;
		byte[] pwdBuff = new byte[j];
		int lastIndex = j - 1;
		int emit = 1;
		int delta = 0;
		int pos = 0;
		// The emit and add steps alternate, and the loop ends right after the last character is
		// written, so no entry beyond the final delta is read.
		while (true) {
			if (emit != 0) {
				pwdBuff[pos] = (byte)k;
				if (pos++ == lastIndex) {
					break;
				}
				i++;
				delta = byteArray[i];
				emit = 0;
			} else {
				k += delta;
				emit = 1;
			}
		}

		// A zero high byte turns each byte into a char from 0 to 255, so negative bytes become
		// characters 128 to 255.
		return new String(pwdBuff, 0);
	}
}
