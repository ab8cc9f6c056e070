/*
 * Keeps agent configurations handed over by the protocol manager in the service's in-memory
 * storedData map, so they exist only while that service instance lives. store and retrieve build
 * the same key: the text of the agent id array followed by the configuration id.
 */
package com.belsato.vh.service;

import com.lampreynetworks.ahd.oxp.ConfigurationStore;
import com.belsato.vh.utility.Logger;

import java.util.Arrays;

final class HdpConfigurationStore implements ConfigurationStore {
    private ContinuaHdpService service;
    private static final byte[] encodedStrings = {113, -99, 69, 94, 0, -17, 1, 49, -82, 13, 2, -2, -4, -13, 17, 1, 54,
            14, -35, -37, 3, 2, -8, 2, -5, 7, 71, -70, -9, -3, 82, -83, -1, 5, -3, 13, 1, 68, -67, -12, 1, 8, -3, 2, -14,
            3, 17, -19, 11, -6, 1, 78, -73, 5, 68, -44, 1, 8, -3, 2, -14, 3, 17, -19, 11, -6, 1, 78, -82, 13, 2, -2, -4,
            -13, 17, 1, 68, -70, -9, -3, 82, -5, -63, 54, 14, -51, -14, -21, 13, -5, 7, 71, -73, -11};

    HdpConfigurationStore(ContinuaHdpService service) {
        this.service = service;
    }

    /**
     * A second store for the same agent and configuration id replaces the earlier bytes. For
     * example, agentId {1, 2} with configurationId 16384 gives the key "[1, 2]16384".
     */
    public final void store(byte[] agentId, int configurationId, byte[] configuration) {
        Logger.i(ContinuaHdpService.LOG_TAG, String.format(
                decode(encodedStrings[4], encodedStrings[6], encodedStrings[4]), Integer.valueOf(configurationId)));
        service.storedData.put(Arrays.toString(agentId) + configurationId, configuration);
    }

    /**
     * Returns null when nothing was stored under that key.
     */
    public final byte[] retrieve(byte[] agentId, int configurationId) {
        Logger.i(ContinuaHdpService.LOG_TAG,
                decode(encodedStrings[6], encodedStrings[4], encodedStrings[6]) + configurationId);
        return service.storedData.get(Arrays.toString(agentId) + configurationId);
    }

    // Decodes a string stored as successive differences in the table.
    private static String decode(int first, int second, int third) {
        int count = 0;
        int value = 67 - 2 * first;
        int length = 52 - second * 12;
        byte[] data = encodedStrings;
        int index = 54 - third * 51;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        int step;
        if (data == null) {
            previous = value;
            delta = index;
            step = 0;
        } else {
            step = 1;
        }
        while (true) {
            if (step != 0) {
                out[count] = (byte) value;
                count++;
                index++;
                if (count == length) {
                    return new String(out, 0);
                }
                previous = value;
                delta = data[index];
                step = 0;
                continue;
            }
            value = previous - delta;
            step = 1;
        }
    }
}
