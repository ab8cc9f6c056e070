// Stand-in for the Nonin 9560 pulse oximeter the hub polls over classic Bluetooth. On the hub's
// memory request (02 70 ...) it sends, per (pulse, SpO2) pair it is given, the header 00 02 00 0D 00
// and the 30 bytes that NoninDiscreteReadingsAdapter keeps as bytes 1..30 of its 31-byte record:
// the 9-bit pulse in bit 0 of byte 16 and byte 17, SpO2 in byte 19, the byte sum of bytes 6..28 in
// byte 29 and ETX (03) in byte 30. It answers a set-time request (02 72 06 ...) with ACK (06) unless told not
// to.
package com.belsato.host.classic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PulseOximeter extends ClassicDevice {

    private final int[][] records;
    /** Index of a record sent with a wrong checksum byte, or -1. */
    public int badChecksumRecord = -1;
    public boolean acceptsTime = true;

    /** records: {pulse, spo2} pairs, oldest first. */
    public PulseOximeter(int[]... records) {
        this.records = records;
    }

    @Override
    protected void serve() throws IOException {
        while (true) {
            if ((read(1)[0] & 0xff) != 0x02) {
                continue;
            }
            int command = read(1)[0] & 0xff;
            if (command == 0x70) {
                read(6);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < records.length; i++) {
                    out.write(record(records[i][0], records[i][1], i == badChecksumRecord));
                }
                send(out.toByteArray());
            } else if (command == 0x72) {
                read(read(1)[0] + 1);
                if (acceptsTime) {
                    send(bytes(0x06));
                }
            }
        }
    }

    private static byte[] record(int pulse, int spo2, boolean badChecksum) {
        byte[] r = new byte[35];
        System.arraycopy(bytes(0x00, 0x02, 0x00, 0x0D, 0x00), 0, r, 0, 5);
        byte[] f = new byte[31];
        f[16] = (byte) ((pulse >> 8) & 1);
        f[17] = (byte) pulse;
        f[19] = (byte) spo2;
        byte sum = 0;
        for (int i = 6; i < 29; i++) {
            sum += f[i];
        }
        f[29] = (byte) (badChecksum ? sum + 1 : sum);
        f[30] = 0x03;
        System.arraycopy(f, 1, r, 5, 30);
        return r;
    }
}
