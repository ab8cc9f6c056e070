// Stand-in for a Fora glucose meter (model bytes 86 66, one user) that the hub polls over classic
// Bluetooth. Requests and replies are 8-byte frames 51, command, four data bytes, a stop byte and
// the byte sum of the frame, as ForaComm builds and reads them. 24 is answered with the model
// bytes, 2B with the record count (low byte first), 25 and 26 with the two halves of record i
// (newest first; four data bytes each), 33 (set clock) with its echo; 50 (power off) gets no
// answer. With dropAfter set, the meter stops answering after that many records.
package com.belsato.host.classic;

import java.io.IOException;

public final class ForaMeter extends ClassicDevice {

    private final int[][] records;
    /** Records answered before the meter falls silent, or -1 for all. */
    public int dropAfter = -1;
    private int recordHalvesSent;

    /** records: {a0, a1, a2, a3, b0, b1, b2, b3} per record, newest first. */
    public ForaMeter(int[]... records) {
        this.records = records;
    }

    @Override
    protected void serve() throws IOException {
        while (true) {
            byte[] request = read(8);
            if (request[0] != 0x51) {
                continue;
            }
            int index = (request[2] & 0xff) | ((request[3] & 0xff) << 8);
            switch (request[1]) {
                case 0x24:
                    send(frame(0x24, 86, 66, 0, 0));
                    break;
                case 0x2B:
                    send(frame(0x2B, records.length & 0xff, records.length >> 8, 0, 0));
                    break;
                case 0x25:
                case 0x26:
                    if (dropAfter >= 0 && recordHalvesSent++ >= 2 * dropAfter) {
                        break;
                    }
                    int[] r = records[index];
                    int h = request[1] == 0x25 ? 0 : 4;
                    send(frame(request[1], r[h], r[h + 1], r[h + 2], r[h + 3]));
                    break;
                case 0x33:
                    send(frame(0x33, request[2], request[3], request[4], request[5]));
                    break;
                default:
                    break;
            }
        }
    }

    private static byte[] frame(int command, int d0, int d1, int d2, int d3) {
        byte[] f = bytes(0x51, command, d0, d1, d2, d3, 0xA5, 0);
        byte sum = 0;
        for (byte b : f) {
            sum += b;
        }
        f[7] = sum;
        return f;
    }
}
