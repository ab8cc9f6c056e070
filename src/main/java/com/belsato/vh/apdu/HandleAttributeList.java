/*
 * Decodes a body made of a handle followed by a segment information list, reading both in that
 * order from the same stream.
 */
package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

public final class HandleAttributeList extends InvokeApdu.ApduBody {
    private Handle handle;

    SegmentInfoList attributeList;


    @Override
    public final byte[] toBytes() throws IOException {
        return null;
    }


    public HandleAttributeList(InputStream bufIn)
            throws IOException {
        this.handle = new Handle(bufIn);
        this.attributeList = new SegmentInfoList(bufIn);
    }

    @Override
    public final String toString() {
        // Both parts print through their own toString methods.
        return String.format("{handle=%s attributeList=%s}", this.handle, this.attributeList);
    }
}
