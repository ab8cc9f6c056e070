/*
 * Reports whether an input stream has bytes waiting, and recognises the last view-memory frame by
 * a run of '*' bytes.
 */
package com.belsato.vitalograph.protocol;

import java.io.IOException;
import java.io.InputStream;

public final class PacketStream implements ThrowingBooleanSupplier<IOException> {
    private InputStream input;

    public static boolean isEndFrame(DataPacket pk) {
        final byte[] data = pk.getBytes();
        if (data.length <= 17) {
            return false;
        }
        // check specific repeating pattern suggesting we got the last view memory packet
        for (int i = 15; i < data.length - 2; i++) {
            if (data[i] != '*') {
                return false;
            }
        }
        return true;
    }

    PacketStream(InputStream input) {
        this.input = input;
    }

    @Override
    public final boolean getAsBoolean() throws IOException {
        return input.available() > 0;
    }
}
