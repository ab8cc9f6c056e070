// Stand-in for the part of Android's Bluetooth stack that opens RFCOMM links to devices in range:
// each secure or insecure socket the hub makes to a device's service record is a new link, and a
// device stand-in registered for that address (inRange) takes its far end. Robolectric itself has
// no insecure call and hands out one shared socket. Used with @Config(shadows = ShadowRfcomm.class).
package com.belsato.host.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRfcomm extends ShadowBluetoothDevice {

    private static final Map<String, Supplier<? extends ClassicDevice>> inRange = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** From now on each link to address is served by a new device from the supplier. */
    public static void inRange(String address, Supplier<? extends ClassicDevice> device) {
        inRange.put(address, device);
    }

    @Resetter
    public static void reset() {
        inRange.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Supplier<? extends ClassicDevice> standIn = inRange.get(device.getAddress());
        if (standIn != null) {
            standIn.get().plugInto(socket, device);
        }
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
