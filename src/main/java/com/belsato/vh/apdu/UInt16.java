/*
 * Holds an unsigned 16-bit value, either read big-endian from a stream or set directly.
 */
package com.belsato.vh.apdu;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class UInt16 {
    int value;

    /**
     * No range check is made here; a value is cut to 16 bits only where an encoder casts it to
     * short.
     */
    public UInt16(int value) {
        this.value = value;
    }

    public UInt16(InputStream bufIn) throws IOException {
        byte[] valBytes = new byte[2];
        new DataInputStream(bufIn).readFully(valBytes, 0, 2);
        ByteBuffer wrapValBytes = ByteBuffer.wrap(valBytes);
        // The mask turns the signed short back into the range 0 to 65535; bytes E7 00, for
        // example, give -6400 as a short and 0xE700 after masking.
        int value = (int) wrapValBytes.getShort() & 0xffff;
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("0x%X",value);
    }
}
