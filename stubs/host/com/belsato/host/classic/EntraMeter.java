// Stand-in for the Entra glucose meter the hub polls over insecure RFCOMM. Frames both ways are
// 80, payload length L, FF-L, the payload, then two check bytes (FF minus the XOR of the bytes at
// even, and at odd, positions before them), as EntraDiscreteReadingsAdapter and EntraComm build
// them. Requests: payload 00 asks for the record count (answer 00 count), 01 i for record i, newest
// first (answer 01 00 and the record's six bytes), 04 and six time fields sets the clock (answer 04
// and six bytes). Every answer repeats the request's first payload byte.
package com.belsato.host.classic;

import java.io.IOException;
import java.util.Arrays;

public final class EntraMeter extends ClassicDevice {

    private final byte[][] records;
    /** The clock fields the hub sent last, or null. */
    public volatile byte[] timeSet;

    /** records: six bytes each, newest first. */
    public EntraMeter(byte[]... records) {
        this.records = records;
    }

    @Override
    protected void serve() throws IOException {
        while (true) {
            if ((read(1)[0] & 0xff) != 0x80) {
                continue;
            }
            int length = read(2)[0] & 0xff;
            byte[] payload = read(length);
            read(2);
            switch (payload[0]) {
                case 0x00:
                    send(frame(0x00, records.length));
                    break;
                case 0x01:
                    byte[] r = records[payload[1] & 0xff];
                    send(frame(0x01, 0x00, r[0], r[1], r[2], r[3], r[4], r[5]));
                    break;
                case 0x04:
                    timeSet = Arrays.copyOfRange(payload, 1, payload.length);
                    send(frame(0x04, 0, 0, 0, 0, 0, 0));
                    break;
                default:
                    break;
            }
        }
    }

    private static byte[] frame(int... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0x80;
        f[1] = (byte) payload.length;
        f[2] = (byte) (0xFF - payload.length);
        for (int i = 0; i < payload.length; i++) {
            f[3 + i] = (byte) payload[i];
        }
        byte a = 0;
        byte b = 0;
        for (int i = 0; i < f.length - 2; i++) {
            if (i % 2 == 0) {
                a ^= f[i];
            } else {
                b ^= f[i];
            }
        }
        f[f.length - 2] = (byte) (0xFF - a);
        f[f.length - 1] = (byte) (0xFF - b);
        return f;
    }
}
