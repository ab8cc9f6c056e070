/*
 * Decodes an error body made of a 16-bit error code and a length-prefixed parameter, read in that
 * order from the stream.
 */
package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

public final class ErrorWithParam extends InvokeApdu.ApduBody {
    private UInt16 error;
    private ByteData param;


    @Override
    public final byte[] toBytes() throws IOException {
        return null;
    }


    public ErrorWithParam(InputStream bufIn)
            throws IOException {
        error = new UInt16(bufIn);
        param = new ByteData(bufIn);
    }

    @Override
    public final String toString() {
        // The error code prints through UInt16 in hex, so code 2 appears as 0x2.
        return String.format("{error=%s param=%s}", error, param);
    }
}
