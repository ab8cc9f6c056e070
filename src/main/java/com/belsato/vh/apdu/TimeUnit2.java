/*
 * Reads a 16-bit code. Both constructors forward to the same UInt16 stream reader, so either
 * stream type gives the same value.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TimeUnit2 extends UInt16 {
    public TimeUnit2(ByteArrayInputStream bufIn) throws IOException {
        super(bufIn);
    }
    public TimeUnit2(InputStream bufIn)
            throws IOException {
        super(bufIn);
    }
}
