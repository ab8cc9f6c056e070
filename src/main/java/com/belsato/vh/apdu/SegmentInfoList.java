/*
 * Decodes a counted list of attribute entries for segments and prints them one per line with an
 * index.
 */
package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

/* struct SegmentInfoList {
 uint16          -- count
 AttributeEntry -- count * elements of SegmentEntry
 }
 */

public final class SegmentInfoList extends ApduHeader {
    AttributeEntry [] segments;

    public SegmentInfoList(InputStream in) throws IOException {
        super(in);

        // Bounds the count by the remaining bytes before allocating, so a corrupt count fails with
        // IOException rather than creating a huge array.
        if (length.value < 0 || length.value > in.available()) {
            throw new IOException("segment count exceeds remaining data: " + length.value);
        }
        segments = new AttributeEntry[length.value];
        for (int i=0;i < length.value; i++) {
            segments[i] = new AttributeEntry(in);
        }
    }

    /**
     * With a count of 2, the output is "{count=2 " followed by a "[0]=..." line and a "[1]=..."
     * line, then "}".
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("{count=%s ", length));
        for (int i=0; i< length.value; i++) {
            sb.append(String.format("\n     [%d]=%s", i, segments[i]));
        }
        sb.append("}");

        return sb.toString();
    }

}
