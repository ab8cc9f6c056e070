/*
 * Wraps an invoke message behind a 16-bit length prefix. When read from a stream, the length comes
 * before the body. When built from an InvokeApdu, the body is encoded once to measure it, and
 * toBytes writes the stored length followed by a fresh encoding of the body.
 */
package com.belsato.vh.apdu;

import com.belsato.vh.codec2.ReflectiveLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class PresentationApdu implements Encodable {

    private UInt16 length;

    InvokeApdu body;

    public PresentationApdu(ByteArrayInputStream bufIn) throws IOException {
        this.length = new UInt16(bufIn);
        this.body = new InvokeApdu(bufIn);
    }


    public PresentationApdu(final InvokeApdu _body) throws IOException {
        {
            // The length is fixed at construction, so changes made to the body afterwards are not
            // reflected in the prefix written by toBytes.
            final byte[] bodyData = _body.toBytes();
            this.length = new UInt16(bodyData.length);
        }

        this.body = _body;

        ReflectiveLogger.verbose("IEEE11073PersonalManager", "done with PrstAPdu");
    }

    @Override
    public final String toString() {
        return String.format("PrstApdu={%s}", this.body);
    }

    @Override
    public final byte[] toBytes()
            throws IOException {
        final ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

        byte[] tmpBytes;

        final UInt16 length = this.length;
        ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
        // The short cast writes only the low 16 bits of the stored length, in big-endian order.
        bb.putShort((short) length.value);
        tmpBytes = bb.array();
        bufOut.write(tmpBytes);

        bufOut.write(this.body.toBytes());

        return bufOut.toByteArray();
    }
}
