/*
 * Extends the command contract with Bluetooth socket operations: connecting, reading data with
 * validation and timeout options, and closing.
 */
package com.belsato.vh.content;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;

public interface DeviceAdapter extends CommandsAdapter{

	ArrayList readData(BluetoothSocket socket, boolean validate, boolean readUntilTimeout) throws IOException;
	boolean connect(BluetoothSocket socket);
	void close(BluetoothSocket socket);
}
