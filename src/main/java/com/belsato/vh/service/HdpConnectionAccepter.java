/*
 * Decides which incoming HDP connections reach the manager. A nexus is accepted only when its text
 * contains the address of a bonded Bluetooth device and that address is in the current Continua
 * device set. An accepted connection is recorded in the service's nexus-to-address table, causes a
 * DeviceTimeUpdater to be posted on the service handler, and is handed to the manager. Any other
 * nexus gets null instead of a sink.
 */
package com.belsato.vh.service;

import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.lampreynetworks.ahd.oxp.transport.ConnectionAccepter;
import com.lampreynetworks.ahd.oxp.transport.Nexus;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.utility.Logger;

final class HdpConnectionAccepter implements ConnectionAccepter {
    private ContinuaHdpService service;
    private static final byte[] encodedStrings = {116, -115, -60, -83, 37, -11, 12, -2, -4, 5, -7, -71, 65, 3, 0, 14, -13,
            14, 0, -83, 29, -29, 1, 17, -13, -6, 2, -69, 73, 10, -83, 78, 1, 5, -84, 65, 20, -1, -12, 7, 3, -9, 17, -21,
            -1, -68, 84, -5, -79, 67, 12, -1, 0, -9, -2, 17, -70, -48, 44, -1, 6, -11, 5, 7, -20, -29, 33, 17, -13, -6, 2,
            14, -83, 65, 3, 0, 14, -13, 14, 0, -83, 29, -29, 40, 5, -84, 67, 12, -1, 0, -9, -2, 17, -84, 82, -13, 12, 4,
            -16, 14, 1, -84, 70, 12, -3, -2, -77, -11, 18, 1, -33, 18, 0, 9, 3, 0, 5, 5, -7, -71, 65, 3, 0, 14, -82, 84,
            -5, -79, 77, -12, 15};

    HdpConnectionAccepter(ContinuaHdpService service) {
        this.service = service;
    }

    /**
     * Any earlier pending updater is removed from the handler before the new one is posted, and
     * the manager's sink is returned only after that.
     */
    public final ApduSink acceptConnection(Nexus nexus) {
        int base = encodedStrings[14];
        Logger.i(ContinuaHdpService.LOG_TAG, decode(base, base | 0x1f, -encodedStrings[5]) + nexus);
        String addr = ContinuaHdpService.findBondedAddress(nexus);

        if (addr != null && isKnownDevice(addr)) {

            // Written under the table's own monitor. HdpDocumentReceiver later reads this nexus's
            // address from here.
            synchronized (service.nexusAddresses) {
                Logger.v(ContinuaHdpService.LOG_TAG, decode(26, encodedStrings[14], encodedStrings[108]) + addr);
                service.nexusAddresses.put(nexus, addr);
            }

            if (service.pendingUpdate != null) {
                service.handler.removeCallbacks(service.pendingUpdate);
            }

            int first = encodedStrings[4];
            int second = encodedStrings[39];
            // DeviceTimeUpdater is an inner class, so it is created through the service instance.
            service.pendingUpdate = service.new DeviceTimeUpdater(addr, decode(first, second, second << 2));
            service.handler.post(service.pendingUpdate);

            return service.manager.acceptConnection(nexus);
        }
        return null;
    }

    /**
     * Compares case-insensitively against each device in the static continuaDevices set as it
     * stands at call time, logging each candidate. Returns false when none matches or the set is
     * empty.
     */
    private static boolean isKnownDevice(String addr) {
        int base = encodedStrings[26];
        Logger.d(ContinuaHdpService.LOG_TAG, decode(base, base | 0x6c, encodedStrings[23]) + addr);

        for (MedicalDevice iDevice : ContinuaHdpService.continuaDevices) {
            Logger.d(ContinuaHdpService.LOG_TAG, decode(encodedStrings[58], 57, encodedStrings[113]) + addr);

            if (iDevice.getAddress().equalsIgnoreCase(addr)) {
                return true;
            }
        }

        Logger.d(ContinuaHdpService.LOG_TAG, decode(encodedStrings[20], 92, encodedStrings[14]));

        return false;
    }

    // Decodes a string stored as successive differences in the table.
    private static String decode(int first, int second, int third) {
        int length = 36 - third;
        int index = 113 - second;
        int count = 0;
        int value = first + 71;
        byte[] data = encodedStrings;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        int step;
        if (data == null) {
            previous = length;
            delta = index;
            step = 0;
        } else {
            step = 1;
        }
        while (true) {
            if (step != 0) {
                out[count++] = (byte) value;
                if (count == length) {
                    return new String(out, 0);
                }
                previous = value;
                index++;
                delta = data[index];
                step = 0;
                continue;
            }
            value = previous + delta;
            step = 1;
        }
    }
}
