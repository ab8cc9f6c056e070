// Stand-in for the part of Android's Bluetooth stack Robolectric lacks: an insecure RFCOMM socket
// to a device's service record. It gives the same socket as the secure call, so a device stand-in
// finds it at the far end. Used with @Config(shadows = ShadowInsecureRfcomm.class).
package com.belsato.host.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowInsecureRfcomm extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
