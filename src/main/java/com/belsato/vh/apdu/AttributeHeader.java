/*
 * Reads an attribute id and then a 16-bit attribute length from a stream, in that order, as one
 * entry of an attribute header list.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class AttributeHeader {
    private TimeUnit2 attrId;
    UInt16 attrLen;

    public AttributeHeader(ByteArrayInputStream bufIn) throws IOException {
        // The cast selects TimeUnit2's InputStream constructor; both of its constructors read the
        // same two bytes.
        this.attrId = new TimeUnit2((InputStream) bufIn);
        this.attrLen = new UInt16(bufIn);
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "attr.id=%s attr.len=%s", this.attrId, this.attrLen);
    }
}
