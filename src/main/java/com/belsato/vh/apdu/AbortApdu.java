/*
 * Holds the single 16-bit reason carried by an abort message. The reason is read from a stream and
 * written back as two big-endian bytes.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AbortApdu implements Encodable {

    private UInt16 reason;


    public AbortApdu(ByteArrayInputStream bufIn) throws IOException {
        this.reason = new UInt16(bufIn);
    }

    @Override
    public final byte[] toBytes() throws IOException {
        final UInt16 reason = this.reason;
        // ByteBuffer is big-endian by default, so reason 0x0102 encodes as bytes 01 02, and the
        // short cast keeps only the low 16 bits.
        final ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
        bb.putShort((short)reason.value);
        return bb.array();
    }

    @Override
    public final String toString() {
        return String.format("AbrtApdu={reason=%s}", this.reason.value);
    }

}
