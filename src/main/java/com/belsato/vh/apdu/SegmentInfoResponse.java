/*
 * Decodes a segment info response: a handle followed by a segment info list read from the same
 * stream.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/* struct SegmentInfoResponse {
 Handle segInstNum
 SegmentInfoList segmentInfo
 }
 */

public final class SegmentInfoResponse {

    private Handle handle;
    SegmentInfoList segmentInfo;

    /**
     * The handle is read first because the list's count follows it on the wire.
     */
    public SegmentInfoResponse(ByteArrayInputStream in) throws IOException {
        handle = new Handle(in);
        segmentInfo = new SegmentInfoList(in);
    }

    public final String toString(){
        // Only the segment list is printed. The handle is not shown.
        return String.format("{segmentInfo=%s}", segmentInfo);
    }

}
