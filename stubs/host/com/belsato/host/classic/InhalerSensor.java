// Stand-in for the Asthmapolis inhaler sensor, a classic Bluetooth device that connects to the hub
// (master) and sends its logged events. Each event goes out as one frame laid out the way
// AsthmapolisDescreteReadingsAdapter and AsthmapolisEvent read it: version 01, total length,
// 00 00, type 01, a 6-byte sensor id, event id and elapsed seconds (4 bytes each, low byte first),
// battery, the number of events still to come (2 bytes, low byte first), status, then the
// CRC-16/XMODEM of the frame so far (low byte first). The next event is sent only after the hub's
// acknowledgement (a frame two bytes shorter, 01 len 01 00 ...) has arrived.
package com.belsato.host.classic;

import java.io.IOException;

public final class InhalerSensor extends ClassicDevice {

    private static final int LENGTH = 26;
    private final int[] eventIds;
    /** Index of an event sent with a wrong CRC (and sent again right after), or -1. */
    public int badCrcEvent = -1;
    /** Acknowledgements received. */
    public volatile int acks;

    public InhalerSensor(int... eventIds) {
        this.eventIds = eventIds;
    }

    @Override
    protected void serve() throws IOException, InterruptedException {
        for (int i = 0; i < eventIds.length; i++) {
            byte[] frame = frame(eventIds[i], eventIds.length - 1 - i);
            if (i == badCrcEvent) {
                frame[LENGTH - 1] ^= 0x55;
                send(frame);
                waitTaken();
                frame[LENGTH - 1] ^= 0x55;
            }
            send(frame);
            byte[] ack = read(LENGTH - 2);
            if (ack[0] == 0x01 && ack[2] == 0x01) {
                acks++;
            }
        }
    }

    private static byte[] frame(int eventId, int remaining) {
        byte[] f = new byte[LENGTH];
        f[0] = 0x01;
        f[1] = LENGTH;
        f[4] = 0x01;
        for (int i = 5; i < 11; i++) {
            f[i] = (byte) (0xA0 + i);
        }
        putLe(f, 11, eventId);
        putLe(f, 15, 3600 + eventId);
        f[19] = 90;
        f[20] = (byte) remaining;
        f[21] = (byte) (remaining >> 8);
        int crc = crc16(f, LENGTH - 2);
        f[LENGTH - 2] = (byte) crc;
        f[LENGTH - 1] = (byte) (crc >> 8);
        return f;
    }

    private static void putLe(byte[] f, int at, int v) {
        for (int i = 0; i < 4; i++) {
            f[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** CRC-16/XMODEM (polynomial 0x1021, initial 0). */
    private static int crc16(byte[] b, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
