/*
 * Decodes a counted list of MetricInfo attributes. The superclass header supplies the count, and
 * then each attribute is read in turn from the same stream, so entries must follow the header
 * directly.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class AttributeList extends ApduHeader {
    MetricInfo[] attributes;

    public AttributeList(ByteArrayInputStream bufIn)  throws IOException {
        super(bufIn);

        // The array size equals the count read by the superclass; for example, a count of 3 reads
        // exactly three MetricInfo entries back to back.
        this.attributes = new MetricInfo[this.length.value];

        for (int ndx = 0; ndx < this.length.value; ++ndx) {

            this.attributes[ndx] = new MetricInfo(bufIn);
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("{count=%s ", this.length));
        for (int ndx = 0; ndx < this.length.value; ++ndx) {
            sb.append(String.format("\n     [%d]=%s", ndx, this.attributes[ndx]));
            sb.append("}");
        }
        return sb.toString();
    }

}
