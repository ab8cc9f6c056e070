/*
 * Holds an association response: a 16-bit result followed by a data-protocol identifier with its
 * length-prefixed data. The stream constructor reads the fields in that order, and toBytes writes
 * them back in the same order.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AssociateResponseApdu implements Encodable {

    private UInt16 result;
    private DataProtocolId dataProto;

    public AssociateResponseApdu(ByteArrayInputStream bufIn) throws IOException {
        this.result = new UInt16(bufIn);
        this.dataProto = new DataProtocolId(bufIn);
    }


    @Override
    public final byte[] toBytes()
            throws IOException {
        final ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

        byte[] tmpBytes;

        final UInt16 result = this.result;
        ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
        bb.putShort((short) result.value);
        tmpBytes = bb.array();
        bufOut.write(tmpBytes);

        // The protocol id and its data are staged in a second buffer and then copied into the main
        // one. The resulting bytes are two big-endian id bytes, then ByteData's own two-byte
        // length and payload.
        final DataProtocolId aareDataApdu = this.dataProto;
        ByteArrayOutputStream bufOut2 = new ByteArrayOutputStream();
        final UInt16 protoId = aareDataApdu.protoId;
        bb = ByteBuffer.wrap(new byte[2]);
        bb.putShort((short) protoId.value);
        tmpBytes = bb.array();
        bufOut2.write(tmpBytes);
        final ByteData data = aareDataApdu.data;
        tmpBytes = data.toBytes();
        bufOut2.write(tmpBytes);
        tmpBytes = bufOut2.toByteArray();
        bufOut.write(tmpBytes);

        return bufOut.toByteArray();
    }

    @Override
    public final String toString() {
        return String.format("AareApdu={result=%s}", this.result.value);
    }

}
