/*
 * Reads glucose-style meter readings over a classic Bluetooth socket. connect runs a
 * time-configuration exchange on the socket streams. readData calls readRawData, which polls the
 * input stream until a byte count chosen by the device name's prefix is reached, writes a reply on
 * the output stream and returns the bytes. readData then cuts those bytes into frames of
 * frameLength, which readRawData sets on success, and optionally decodes each frame. All log and
 * reply texts are built by lookupString from the static byte table, and the command methods always
 * return null.
 */
package com.belsato.vh.meter.and;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AndPbtCiDiscreteReadingsAdapter implements DeviceAdapter {
	/**
	 * Source bytes for lookupString; individual entries are also passed as int arguments to
	 * lookupString throughout the class, so changing or moving any byte alters many texts and
	 * replies at once.
	 */
	private static final byte[] encodedStrings = {
			25, 65, -63, 5, -13, -4, 12, -14, -70, 72, 9, -84, 77, 0, -80, 79, -16, 1, 7, -7, 14, -2, -84, 78, 2, -83,
			82, -11, 4, -8, 4, -8, -70, 79, -16, 1, 7, -7, 14, -85, 77, 0, 4, -85, 71, -8, 20, -14, 4, -8, -72, 85, -22,
			10, -4, -6, -69, 75, -8, 8, -8, 12, -13, 13, 19, 0, 16, -14, -7, 1, -44, -27, -28, 29, -37, 52, -19, -23, 5,
			1, -1, 26, -15, 17, -40, 21, 37, 34, 4, -14, 10, -77, 69, 2, 2, 7, -16, 12, -14, -2, -69, 35, 28, 18, -20,
			-40, -27, 79, -16, 1, 7, -7, 14, -85, 45, 32, -51, -30, -16, 1, 7, -7, 14, -85, 82, -11, 16, -22, -70, 83,
			-6, -80, 81, -14, -5, 2, -43, -27, -28, 29, -37, 52, -19, -23, 5, 1, -5, 30, -15, 17, -40, 21, 37, -15, 14,
			-85, 82, -15, 8, 4, -5, 2, -83, 83, -12, 3, -9, 0, -80, 78, -10, -71, 79, -16, 1, 7, -7, 14, -85, 81, -14,
			-3, 5, -5, 16, -18, -2, -69, 72, 4, -79, 82, -11, 4, -8, 4, -8, -70, 65, 9, 2, -14, -41, -27, 2, 4, -14, 10,
			-44, 48, -1, -57, -27, 11, 5, -10, -9, 9, -72, 76, -85, 69, 2, 4, -11, -69, 77, -14, 18, -12, 12, -18, -70,
			67, 0, -3, 11, -12, 0, 12, -70, 8, -11, -69, 82, -15, 13, -1, -11, 5, -2, -6, 7, 2, -8, -2, -69, 83, -6,
			-80, 82, -15, 14, -85, 83, -12, 3, -9, 44, -43, -2, 37, -41, 34, -4, 14, 3, -16, 12, 22, -6, -16, 13, -84,
			81, -14, -5, 2, -69, 72, 4, -79, 83, -13, 0, 9, -84, 72, 10, -16, 12, -18, 18, -12, 5, -2, -53, -27, -6, 4,
			-20, 10, -77, 65, 22, -6, -16, 13, -84, 81, -14, -5, 2, -43, -27, 44, -1, -4, 2, -83, 86, -16, 0, 2, -8,
			-70, 81, -14, -5, 2, 4, 4, -8, -72, 67, -4, 18, -20, -66, 69, 11, -4, -3, -78, 81, -14, 7, 1, 4, -16, -70,
			67, 0, 16, -14, -7, 1, -28, 29, -37, 52, -21, -21, 9, -2, 0, 24, -15, 17, -40, 21, 37, 36, 7, -22, 10, -4,
			-6, -69, 69, 8, 5, -8, -11, -69, 69, 8, 2, -83, 0, -80, 67, -4, 18, -20, -66, 83, -6, -80, 81, -14, -5, 2,
			-57, -13, 68, 18, -16, 10, -85, 83, -13, -4, -70, 75, 2, -1, 0, 6, -23, -18, 6, -23, -17, 81, -14, -3, 11,
			2, -15, -69, 28, -30, 6, -23, -16, -4, -5, -4, 10, -1, -12, 4, -8, -72, 83, -13, -4, -70, 85, -22, 10, -4,
			-6, -69, 79, -16, 1, 7, -7, 14
	};
	/**
	 * Frame size in bytes, set to 81, 74 or 70 by readRawData only when a read succeeds; readData
	 * divides by it, so it must be set before slicing.
	 */
	private int frameLength = 0;
	/**
	 * Never assigned in this class, so expressions such as seed | 0x124 always evaluate with seed
	 * equal to 1.
	 */
	private static int seed = 1;

	/**
	 * Does nothing with the given name.
	 */
	@Override
	public final void disconnectDevice(String name) {
	}

	@Override
	public final boolean connect(BluetoothSocket socket) {
		Logger.d(lookupString(encodedStrings[59],
						-encodedStrings[116], 178),
				lookupString(encodedStrings[213], seed,
						seed | 0x124));
		// Stays false if the time exchange throws, so failures are logged and reported through the
		// return value instead of being propagated.
		boolean connected = false;
		try {
			connected = DeviceTimeSync.applyTimeConfig(socket.getInputStream(), socket.getOutputStream());
		} catch (Exception e) {
			Logger.e(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(encodedStrings[20], encodedStrings[20],
							seed | 0xc2), e);
		}
		return connected;
	}

	@Override
	public final void close(BluetoothSocket socket) {
		Logger.d(lookupString(encodedStrings[59],
						-encodedStrings[116], 178),
				lookupString(encodedStrings[18],
						-encodedStrings[82], seed | 0xcc));
	}

	/**
	 * Command sending is not supported here: this method and sendCommand ignore their arguments
	 * and return null, so callers must handle null.
	 */
	@Override
	public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String operation) throws IOException {
		return null;
	}

	@Override
	public final CommandResponse sendCommand(byte[] command, String operation) throws Exception {
		return null;
	}

	@Override
	public final ArrayList readData(BluetoothSocket socket, boolean extended, boolean decode) throws IOException {
		byte[] rawData = readRawData(socket, extended);
		ArrayList results = new ArrayList();
		String parsedData = null;
		if (rawData != null) {
			Logger.d(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(encodedStrings[279],
							seed, encodedStrings[13]));
			// Integer division drops trailing bytes that do not fill a whole frame. For example,
			// 150 bytes with frameLength 74 give 2 frames, and the last 2 bytes are ignored.
			byte[][] readings = new byte[rawData.length / this.frameLength][this.frameLength];
			Logger.d(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(encodedStrings[87],
							encodedStrings[428],
							encodedStrings[428]
									| 0x111) +
							readings.length);
			// Frame i covers bytes [i*frameLength, (i+1)*frameLength) of rawData.
			int offset = 0;
			for (int i = 0; i < readings.length; i++) {
				readings[i] = Arrays.copyOfRange(rawData, offset, this.frameLength + offset);
				offset += this.frameLength;
				Logger.d(lookupString(encodedStrings[59],
								-encodedStrings[116], 178),
						lookupString(encodedStrings[102],
								encodedStrings[114] + 1,
								seed | 0x166) + i +
								lookupString(encodedStrings[428],
										-encodedStrings[11], encodedStrings[6]) +
								ConversionUtil.bytesToHex(readings[i]));
				// parsedData is declared outside the loop, so a frame whose decode throws
				// UnsatisfiedLinkError carries the previous frame's parsed text, or null for the
				// first frame. With decode false, every entry carries null.
				if (decode) {
					try {
						parsedData = Decoder.decode(readings[i], DeviceType.AND_BT);
					} catch (UnsatisfiedLinkError ule) {
						Logger.e(lookupString(encodedStrings[59],
										-encodedStrings[116], 178),
								lookupString(encodedStrings[0],
										encodedStrings[83],
										seed | 0xe8) +
										ule.getMessage());
					}
				}
				// The timestamp is the local clock at slicing time, so all frames from one read
				// get nearly identical times.
				results.add(new TimedData(System.currentTimeMillis(), readings[i], parsedData));
			}
		} else if (rawData == null) {
			// A failed read yields an empty list, never null.
			Logger.d(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(56,
							encodedStrings[13],
							encodedStrings[13] |
									0x1ba));
		}
		return results;
	}

	/**
	 * Returns the accumulated bytes, or null when no usable data arrived. ackMessage selects which
	 * reply is written after a good read, and any exception is rethrown wrapped in an IOException.
	 */
	private byte[] readRawData(BluetoothSocket socket, boolean ackMessage) throws IOException {
		try {
			BluetoothDevice btDevice = socket.getRemoteDevice();
			InputStream iStream = socket.getInputStream();
			OutputStream oStream = socket.getOutputStream();
			boolean readComplete = false;
			// dataSize stays -1 when the name is null or matches no prefix. The first read then
			// satisfies bytesRead >= -1, but no branch sets dataRead, so the no-data reply is sent
			// and null is returned.
			int dataSize = -1;
			boolean dataRead = false;
			String devName = btDevice.getName();
			Logger.d(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(encodedStrings[428],
							50, 383) +
							devName);
			// The expected frame size depends on the device model prefix
			if ((devName != null) && (devName.startsWith(lookupString(encodedStrings[6],
					-encodedStrings[116], 308)))) {
				dataSize = 81;
			} else if ((devName != null) && (devName.startsWith(lookupString(encodedStrings[6],
					-encodedStrings[116], 374)))) {
				dataSize = 74;
			} else if ((devName != null) && (devName.startsWith(lookupString(encodedStrings[6],
					-encodedStrings[116], encodedStrings[15])))) {
				dataSize = 70;
			}
			Logger.i(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(encodedStrings[83],
							encodedStrings[28], 328) + dataSize);

			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// i is reused to hold the byte count of the last read, not an iteration index. The
			// loop exits only at end of stream or once enough bytes have accumulated, sleeping 250
			// ms before each read.
			for (int i = 0; ; i++) {
				Thread.sleep(250L);
				byte[] readArray = new byte[256];
				// End of stream leaves readComplete false, which leads to the no-data reply and a
				// null result.
				if ((i = iStream.read(readArray)) < 0) {
					Logger.d(lookupString(encodedStrings[59],
									-encodedStrings[116], 178),
							lookupString(encodedStrings[81],
									encodedStrings[428],
									encodedStrings[428] |
											0x29));
					break;
				}
				System.arraycopy(readArray, 0, buffer, bytesRead, i);
				Logger.d(lookupString(encodedStrings[59],
								-encodedStrings[116], 178),
						lookupString(encodedStrings[81],
								encodedStrings[103],
								seed | 0xa6) + i);
				bytesRead += i;
				// Reads of 40 and then 40 bytes with dataSize 74 give bytesRead 80, which
				// completes the read and keeps all 80 bytes.
				if (bytesRead >= dataSize) {
					readComplete = true;
					break;
				}
			}
			Logger.d(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(encodedStrings[20],
							encodedStrings[13], encodedStrings[13] |
									0x8a) +
							bytesRead);
			if (readComplete) {
				int totalBytesExpected;
				// For the 81-byte model only the newest 81 bytes are kept. With bytesRead 100,
				// startOffset is 19 and bytes 19 to 99 are copied, and bytesRead is reset so
				// readData sees exactly one frame.
				if (dataSize == 81) {
					// Keep only the last frame received
					totalBytesExpected = dataSize;
					int startOffset = bytesRead - totalBytesExpected;
					byte[] filteredData = new byte[totalBytesExpected];
					System.arraycopy(buffer, startOffset, filteredData, 0, totalBytesExpected);
					Logger.d(lookupString(encodedStrings[59],
									-encodedStrings[116], 178),
							lookupString(encodedStrings[428],
									encodedStrings[20],
									242) +
									ConversionUtil.bytesToHex(filteredData));
					dataRead = true;
					bytesRead = totalBytesExpected;
					buffer = Arrays.copyOf(filteredData, totalBytesExpected);
					this.frameLength = totalBytesExpected;
				} else if (dataSize == 74) {
					this.frameLength = 74;
					dataRead = true;
				} else if (dataSize == 70) {
					this.frameLength = 70;
					dataRead = true;
				}
			}

			Thread.sleep(250L);
			// The reply is written before returning, so the device gets a response even when
			// nothing usable was read.
			if (!dataRead) {
				oStream.write(lookupString(encodedStrings[13],
						encodedStrings[382], encodedStrings[103]).getBytes());
				return null;
			}

			// ackMessage arrives from readData's extended flag and only changes which reply text
			// is sent.
			if (ackMessage) {
				oStream.write(lookupString(encodedStrings[13],
						encodedStrings[382], encodedStrings[165]).getBytes());
			} else {
				oStream.write(lookupString(encodedStrings[13],
						encodedStrings[382],
						-encodedStrings[82]).getBytes());
			}
			boolean readOK = true;
			// For the 70-byte model, two hex characters at offsets 62-63 and 64-65 are checked,
			// and the second must be positive. For example, "00" and "05" pass, while "03" and
			// "00" fail. Non-hex text throws NumberFormatException, which ends up as an
			// IOException. The reply has already been sent before this check.
			if (dataSize == 70) {
				int numHigh = Integer.parseInt(new String(buffer, 64, 2), 16);
				int total = Integer.parseInt(new String(buffer, 62, 2), 16) + numHigh;
				if ((numHigh <= 0) || (total <= 0)) {
					readOK = false;
				}
			}
			if (readOK) {
				// Trims the 1024-byte buffer to the bytes actually received.
				return Arrays.copyOf(buffer, bytesRead);
			}
			Logger.e(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(encodedStrings[20],
							-encodedStrings[136],
							encodedStrings[1] - 1) +
							dataSize);
			return null;
		} catch (Exception t) {
			Logger.e(lookupString(encodedStrings[59],
							-encodedStrings[116], 178),
					lookupString(
							seed | 0x26,
							((seed | 0x26) | 0x8),
							seed | 0x78), t);
			throw new IOException(t);
		}
	}

	// Decodes a string from the encoded table
	private static String lookupString(int length, int value, int index) {
		// Table bytes are read forward starting at position 446 - index.
		int tableIndex = 446 - index;
		// The first output byte is 116 - value. Each later byte is the previous byte plus the
		// current table entry plus 1; for example, a previous byte of 100 and an entry of 5 give
		// 106.
		int current = 116 - value;
		// length + 4 bytes are produced; the decrement below turns length into the last index.
		length += 4;
		int strIndex = 0;
		byte[] table = encodedStrings;
		byte[] result = new byte[length];
		length--;
		int previous = 0;
		int delta = 0;
		boolean writeNext;
		if (table == null) {
			previous = length;
			delta = current;
			writeNext = false;
		} else {
			writeNext = true;
		}
		// Alternates between writing the current byte and computing the next one from the table,
		// returning right after the last index is written.
		while (true) {
			if (writeNext) {
				result[strIndex] = (byte) current;
				if (strIndex == length) {
					// The hibyte-0 String constructor maps each byte to a char in the range 0-255.
					return new String(result, 0);
				}
				previous = current;
				strIndex++;
				delta = table[tableIndex];
				writeNext = false;
				continue;
			}
			tableIndex++;
			current = previous + delta + 1;
			writeNext = true;
		}
	}
}
