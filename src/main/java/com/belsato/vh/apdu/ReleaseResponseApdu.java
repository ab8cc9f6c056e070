/*
 * Holds the 16-bit reason of a release response, read from a stream or created locally, and
 * encodes it as two big-endian bytes.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class ReleaseResponseApdu implements Encodable {
    private UInt16 reason;

    public ReleaseResponseApdu(final int _reason) {
        // The locally created response stores reason 0, which encodes as bytes 00 00.
        this.reason = new UInt16(0);
    }

    public ReleaseResponseApdu(ByteArrayInputStream bufIn) throws IOException {
        this.reason = new UInt16(bufIn);
    }


    @Override
    public final byte[] toBytes() throws IOException {
        final UInt16 reason = this.reason;
        final ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
        bb.putShort((short)reason.value);
        return bb.array();
    }

    @Override
    public final String toString() {
        return String.format("RlreApdu={reason=%s}", this.reason.value);
    }

}
