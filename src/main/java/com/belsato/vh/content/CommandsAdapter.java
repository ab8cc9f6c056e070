/*
 * Contract for adapters that send command bytes to a device by address, directly or over a given
 * Bluetooth socket, and disconnect it by address.
 */
package com.belsato.vh.content;

import android.bluetooth.BluetoothSocket;

import com.belsato.vh.device.model.CommandResponse;

import java.io.IOException;

public interface CommandsAdapter {

	CommandResponse sendCommand(byte[] data, String address) throws Exception;
	CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] data, String address) throws IOException;
	void disconnectDevice(String address);
}
