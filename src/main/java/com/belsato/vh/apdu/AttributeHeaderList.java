/*
 * Decodes a counted list of attribute headers. The ApduHeader superclass reads a header whose
 * length field gives the number of entries, and then each AttributeHeader is read in turn from the
 * same stream.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class AttributeHeaderList extends ApduHeader {
    AttributeHeader[] headers;

    public AttributeHeaderList(ByteArrayInputStream bufIn)  throws IOException {
        super(bufIn);

        // The length is used as an element count, not a byte count; a count of 0 gives an empty
        // array and reads nothing more.
        this.headers = new AttributeHeader[this.length.value];

        for (int ndx = 0; ndx < this.length.value; ++ndx) {
            this.headers[ndx] = new AttributeHeader(bufIn);
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("{count=%s ", this.length));
        for (int ndx = 0; ndx < this.length.value; ++ndx) {
            sb.append(String.format("\n     [%d]=%s", ndx, this.headers[ndx]));
            sb.append("}");
        }
        return sb.toString();
    }

}
