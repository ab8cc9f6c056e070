/*
 * Holds a 32-bit integer read from a stream and prints it in hexadecimal.
 */
package com.belsato.vh.apdu;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/* 4-byte big-endian value, printed in hex */

public class HexInt {
    int value;

    public HexInt(int v) {
        value = v;
    }

    public HexInt(InputStream in) throws IOException {
        byte [] b = new byte[4];
        // readFully blocks until all four bytes arrive and throws EOFException if the stream ends
        // first.
        new DataInputStream(in).readFully(b, 0, 4);
        ByteBuffer buffer = ByteBuffer.wrap(b);
        // ByteBuffer defaults to big-endian, so bytes 00 00 01 00 give 256.
        value = buffer.getInt();
    }

    public String toString(){
        // A negative value prints as its two's complement, so -1 prints as "0xFFFFFFFF".
        return String.format("0x%X", value);
    }

}
