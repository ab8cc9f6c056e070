/*
 * Reads a 16-bit protocol id followed by its length-prefixed data. toString maps three known id
 * values to labels and any other value to a generic text.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class DataProtocolId {
    UInt16 protoId;
    ByteData data;

    public DataProtocolId(ByteArrayInputStream bufIn)  throws IOException  {
        this.protoId = new UInt16(bufIn);
        this.data = new ByteData(bufIn);
    }

    @Override
    public final String toString() {
        if (this.protoId.value == 0) {
            return "DATA_PROTOID_EMPTY";
        } else if (this.protoId.value == 20601) {
            return "DATA_PROTOID_20601";
        } else if (this.protoId.value == 65535) {
            return "DATA_PROTOID_EXTERNAL";
        }

        return "unknown data-proto-id";
    }
}
