package com.lampreynetworks.ahd.oxp.mder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the manager library's MDER reader: big-endian integers and length-prefixed
 * octet strings over a byte array.
 */
public class InputStream extends DataInputStream {

    public InputStream(byte[] data) {
        super(new ByteArrayInputStream(data));
    }

    /** An octet string: a 16-bit length, then that many bytes. */
    public byte[] readOctets() throws IOException {
        byte[] b = new byte[readUnsignedShort()];
        readFully(b);
        return b;
    }
}
