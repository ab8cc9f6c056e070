package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/* struct TrigSegmDataXferRsp {
 Handle segInstNum       -- segment instance number
 TrigSegmXferResponse response   -- Trigger data segment transfer response
 }
 */
public final class TrigSegmDataXferRsp {
    private Handle segInstNum;
    private TrigSegmXferResponse response;

    /**
     * Fields are read in struct order, first the segment instance number and then the transfer
     * status.
     */
    public TrigSegmDataXferRsp(ByteArrayInputStream in) throws IOException {
        segInstNum = new Handle(in);
        response = new TrigSegmXferResponse(in);
    }

    public final String toString(){
        return String.format("TrigSegmDataXferRsp={segInstNum=%s response=%s}", segInstNum, response);
    }

}
