/*
 * Base class for USB pump connections that holds the connection and bulk endpoints subclasses set,
 * and offers three read methods and one write method. Each read repeats bulk transfers into a
 * 1024-byte buffer and appends what arrives. readStream stops only on a failed transfer, while
 * readFrame and readPacket also stop once the gathered bytes match a start and end pattern.
 * writeBytes sends data in chunks of at most 1024 bytes until everything is accepted or a transfer
 * returns nothing.
 */
package com.belsato.vh.md.pump;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;

import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.util.Arrays;

public abstract class UsbTransport {

	private static String logTag = UsbTransport.class.getSimpleName();

	protected UsbEndpoint inEndpoint;
	protected UsbEndpoint outEndpoint;
	protected UsbDeviceConnection usbConnection;

	protected UsbTransport(UsbDeviceConnection connection) {
		this.usbConnection = connection;
	}

	/**
	 * Stops only when bulkTransfer returns a negative value, such as on timeout, so it returns
	 * everything received until the line goes quiet. limit caps each transfer, not the total, and
	 * a null result means the first transfer already failed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected final byte[] readStream(int limit, int timeout) throws IOException {
		Logger.d(logTag,"read from stream ###");
		byte[] readBuff = new byte[1024];
		byte[] result = null;
		for (;;) {
			int len = Math.min(limit, readBuff.length);
			int actual = usbConnection.bulkTransfer(inEndpoint, readBuff, len,
					timeout);
			if (actual < 0)
				break;
			// A zero-length transfer adds an empty chunk and the loop continues.
			byte[] newData = new byte[actual];
			System.arraycopy(readBuff, 0, newData, 0, actual);
			if (result == null) {
				result = newData;
			} else {
				int lengthBefore = result.length;
				// copyOf grows the array to the combined length, and the new chunk is then copied
				// after the old bytes.
				result = Arrays.copyOf(result, result.length + newData.length);
				System.arraycopy(newData, 0, result, lengthBefore,
						newData.length);
			}

		}
		if (result == null) {
			Logger.d(logTag,"could not read from stream");
		}
		if (result!=null){
			Logger.d(logTag,"Total Byte Read ="+result.length+" Bytes are : "+ConversionUtil.bytesToHex(result));
		}
		return result;
	}

	/**
	 * Uses a 50 ms timeout and stops once more than 2 bytes are held, the second byte is 0x02, and
	 * the data ends with 0x10, 0x03 and one more byte. For example, 10 02 41 10 03 55 stops at 6
	 * bytes. A failed transfer also stops it, returning what was gathered.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected final byte[] readFrame() throws IOException {


		byte[] readBuff = new byte[1024];
		byte[] result = null;
		for (;;) {
			// Always 1024, since that is the buffer size.
			int len = Math.min(1024, readBuff.length);
			int actual = usbConnection.bulkTransfer(this.inEndpoint, readBuff,
					len, 50);
			if (actual < 0)
				break;
			byte[] newData = new byte[actual];
			System.arraycopy(readBuff, 0, newData, 0, actual);
			if (result == null) {
				result = newData;
			} else {
				int lengthBefore = result.length;
				result = Arrays.copyOf(result, result.length + newData.length);
				System.arraycopy(newData, 0, result, lengthBefore,
						newData.length);
			}

			if (result != null
					&& (result.length > 2 && result[1] == (byte) 0x02
							&& result[result.length - 2] == (byte) 0x03 && result[result.length - 3] == (byte) 0x10)) {

				break;
			}

		}
		if (result == null) {
			Logger.d(logTag, "could not read from stream");
		} else {
			Logger.d(logTag,"Total Byte Read ="+result.length+" Bytes are : "+ ConversionUtil.bytesToHex(result));
		}
		return result;
	}

	/**
	 * Reads up to 200 bytes per 50 ms transfer. It stops once the first byte is 0xC0 and the last
	 * is 0xC1, or when a transfer fails; for example, C0 05 C1 in one transfer ends the loop at
	 * once.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected final byte[] readPacket() throws IOException {

		Logger.d(logTag, "read from stream ***");

		byte[] readBuff = new byte[1024];
		byte[] result = null;

		for (;;) {
			int len    = Math.min(200, readBuff.length);
			int actual = usbConnection.bulkTransfer(inEndpoint, readBuff, len, 50);
			if (actual < 0)
				break;
			byte[] newData = new byte[actual];
			System.arraycopy(readBuff, 0, newData, 0, actual);
			if (result == null) {
				result = newData;
			} else {
				int lengthBefore = result.length;
				result = Arrays.copyOf(result, result.length + newData.length);
				System.arraycopy(newData, 0, result, lengthBefore,
						newData.length);
			}

			if (result != null && result.length > 0 && result[0] == (byte)0xC0 && result[result.length - 1] == (byte)0xC1) {

				break;
			}

		}
		if (result == null) {
			Logger.d(logTag, "could not read from stream");
		} else {
			Logger.d(logTag,"Total Byte Read ="+result.length+" Bytes are : "+ ConversionUtil.bytesToHex(result));
		}
		return result;
	}

	/**
	 * Returns the number of bytes accepted, which equals data.length only if every transfer
	 * succeeds. For example, 2500 bytes go as 1024, 1024 and 452 when each chunk is taken whole.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected final  int writeBytes(byte[] data) throws IOException {

		int offset = 0;
		int actual = 0;
		Logger.d(logTag,"Writting bytes ="+ ConversionUtil.bytesToHex(data));
		while (offset < data.length) {
			byte[] writeBuff = new byte[1024];
			int writeLen = Math.min(data.length - offset, writeBuff.length);

			if (offset == 0) {
				// The first pass hands data itself to bulkTransfer, which sends only writeLen
				// bytes from its start, so no copy is made.
				writeBuff = data;
			} else {

				System.arraycopy(data, offset, writeBuff, 0, writeLen);
			}

			if (usbConnection != null) {

				actual = usbConnection.bulkTransfer(outEndpoint, writeBuff,
						writeLen, 3000);

			}
			// If usbConnection is null on the first pass, actual stays 0, so nothing is sent and 0
			// is returned.
			if (actual <= 0) {
				Logger.d(logTag,"error="+ actual + " attempted="+ writeLen);
				break;
			}
			// Advancing by the bytes actually accepted makes the next pass resend the rest after a
			// partial write.
			offset += actual;
		}
		return offset;
	}
}
