/*
 * Authorizes agents for the protocol manager, which receives this object at construction. Both
 * overloads log the request and return 0: one is given the peer ids, the other the agent's object
 * model. Neither consults the device list or any service state.
 */
package com.belsato.vh.service;

import com.lampreynetworks.ahd.oxp.AgentAuthorizer;
import com.lampreynetworks.ahd.oxp.Dim;
import com.lampreynetworks.ahd.oxp.DimObject;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.belsato.vh.utility.Logger;

final class HdpAgentAuthorizer implements AgentAuthorizer {
    private ContinuaHdpService service;
    private static final byte[] encodedStrings = {83, 127, 63, -67, -38, 2, -9, -6, 51, -52, 1, 12, -7, -3, 9, -17, 21,
            -13, 82, -82, 13, 2, -1, 68, -82, 13, -12, -4, 16, -14, -1, 84, -17, 17, -84, 5, 79, -65, -20, 1, 12, -7, -3,
            9, -17, 21, 69, -8, -71, -6, 12, 44, 24, -63, 68, -77, 12, -13, -7, 15, 70, -73, 5, 39, 24, -63, 59, -38, 2,
            -9, -6, 51, -52, 1, 12, -7, -3, 9, -17, 21, -13, 82, -82, 13, 2, -1, 68, -82, 13, -12, -4, 16, -14, -1, 84,
            -18, 18, -84, 5, 79, -65, -20, 1, 12, -7, -3, 9, -17, 21, 69};

    HdpAgentAuthorizer(ContinuaHdpService service) {
        this.service = service;
    }

    /**
     * Logs peerTo and peerRole through a decoded format string, and returns 0 in every case.
     */
    public final int authorize(ApduSink source, int peerTo, long peerRole) {
        int base = encodedStrings[10];
        Logger.i(ContinuaHdpService.LOG_TAG, String.format(decode(base, base - 1, encodedStrings[10]),
                Integer.valueOf(peerTo), Long.valueOf(peerRole)));
        return 0;
    }

    /**
     * Logs only the source sink; dim is not inspected.
     */
    public final int authorize(ApduSink source, Dim<? extends DimObject<?>> dim) {
        int base = encodedStrings[10] - 1;
        Logger.i(ContinuaHdpService.LOG_TAG, decode(base, base, base) + source);
        return 0;
    }

    // Decodes a string stored as successive differences in the table.
    private static String decode(int first, int second, int third) {
        int length = third * 20;
        length += 44;
        byte[] data = encodedStrings;
        int count = 0;
        int index = 66 - first * 63;
        int value = 2 * second;
        value += 65;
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
                index++;
                out[count] = (byte) value;
                if (++count == length) {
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
