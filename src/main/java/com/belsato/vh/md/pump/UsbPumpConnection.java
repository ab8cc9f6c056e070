/*
 * Opens a USB serial link to the pump over interface 0 and adds line setup on top of
 * UsbTransport's bulk reads and writes. open claims the interface, picks the bulk endpoints by
 * address and sends two groups of control requests. setBaudRate then sends a 7-byte line setting,
 * and sendBytes and readBytes move the data. Both a failed open and close null the shared
 * usbConnection, after which close throws and no further transfers can be made.
 */
package com.belsato.vh.md.pump;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbPumpConnection extends UsbTransport {

	private UsbDevice                   device;
	private final String  logTag              = UsbPumpConnection.class.getSimpleName();

	public UsbPumpConnection(UsbDeviceConnection connection, UsbDevice device) {
		super(connection);
		this.usbConnection   = connection;
		this.device         = device;
	}

	public final void resetDtr() throws IOException {

		Logger.i(logTag, "resetting dtr");
		// Sends the same control request that open issues first.
		controlRequest(33, 34, 0, 0);

	}

	/**
	 * Returns true only if the interface is claimed and all six control requests return 0. If a
	 * request fails or an exception is thrown, the finally block releases the interface and nulls
	 * the connection.
	 */
	public final boolean open() throws IOException {
		boolean result    = false;
		UsbInterface face = device.getInterface(0);
		Logger.w(logTag, "trying to open device");

		// The true argument forces the claim even if a kernel driver holds the interface.
		if (usbConnection != null && usbConnection.claimInterface(face, true)) {

			try {

				for (int i = 0; i < face.getEndpointCount(); i++) {
					UsbEndpoint ep;

					// Endpoints are matched by address, 0x83 for input and 0x2 for output. If
					// either is absent, its field keeps its earlier value.
					if ((ep =face.getEndpoint(i)).getAddress() ==  0x83) {
						inEndpoint = ep;

					} else if (ep.getAddress() ==  0x2) {
						outEndpoint = ep;

					}
				}

				boolean ctrlDtr = controlRequest(33, 34, 0, 0) == 0;
				// Each request runs only when the previous one returned 0, so the first failure
				// skips the rest of its group.
				boolean ctrlRts = ctrlDtr && controlRequest(64, 1, 8, 0) == 0;
				boolean ctrlXon = ctrlRts && controlRequest(64, 1, 9, 0) == 0;
				if (ctrlDtr && ctrlRts && ctrlXon) {

					ctrlDtr = controlRequest(64, 0x01, 0x0000, 1) == 0;
					ctrlRts = ctrlDtr && controlRequest(64, 0x01, 0x0001, 0) == 0;
					ctrlXon = ctrlRts && controlRequest(64, 0x01, 0x0002, 0x0044) == 0;
					result  = ctrlDtr && ctrlRts && ctrlXon;

					if (result == true) {
						Logger.w(logTag, "opened :" + result);
					}
				}

			} finally {

				if (!result) {
					usbConnection.releaseInterface(face);
					usbConnection = null;
				}
			}
		}
		return result;
	}

	/**
	 * Sends a request with no data stage and a 3000 ms timeout. It returns the controlTransfer
	 * result, which callers treat as success only when it is 0.
	 */
	private int controlRequest(int requestType, int request, int value, int index) {

		int result = usbConnection.controlTransfer(requestType, request, value,
				index, null, 0, 3000);
		Logger.d(
				logTag,
				"requestType " + Integer.toHexString(requestType) +
				" request" + Integer.toHexString(request) +
				" value " + Integer.toHexString(value) +
				" index " + Integer.toHexString(index) +
				" data " + ConversionUtil.bytesToHex((byte[]) null) + " length " + 0 +
				" result=" + result);

		return result;
	}

	public final int sendBytes(final byte[] bytes) throws IOException {

		return writeBytes(bytes);
	}

	public final byte[] readBytes(int limit) throws IOException {
		// Each bulk transfer asks for up to limit bytes with a 1000 ms timeout; readStream decides
		// when reading stops.
		return readStream(limit, 1000);
	}

	/**
	 * Throws if already closed. The finally block nulls the connection even when releasing the
	 * interface throws.
	 */
	public final void close() throws IOException {
		if (usbConnection == null) {
			throw new IOException("Device Already Closed");
		}

		try {
			if (controlRequest(0x40, 0x01, 0x08, 0) == 0) {
				controlRequest(0x40, 0x01, 0x09, 0);
			}
			usbConnection.releaseInterface(device.getInterface(0));

		} finally {
			usbConnection = null;
		}
	}

	public final void setBaudRate(int buadRate) throws IOException {
		Logger.i(logTag, "setBaudRate");
		// The rate goes out least significant byte first: 9600 (0x2580) becomes 0x80, 0x25, 0, 0,
		// followed by the three fixed bytes.
		byte[] msg = {
				(byte) buadRate,
				(byte) (buadRate >> 8),
				(byte) (buadRate >> 16),
				(byte) (buadRate >> 24),
				0, 0, 8, };
		// Succeeds only if all 7 bytes are accepted and both control requests succeed; otherwise
		// the caller gets an IOException.
		boolean data =  usbConnection.controlTransfer(0x21, 32, 0, 0, msg, msg.length, 3000) == msg.length;

		if (data) {
			boolean ctrlRts = controlRequest(0x40, 0x01, 0x08, 0) == 0;
			boolean ctrlXon = ctrlRts && controlRequest(0x40, 0x01, 0x09, 0) == 0;
			data = ctrlRts && ctrlXon;
			if (data) {

				Logger.i(logTag, "Baud Successfully Set");
			}
		}
		if (!data) {
			throw new IOException("Failed to Set Baud Rate");
		}
	}

}
