/*
 * Reads a 16-bit transfer response status and prints its name from the XferResult enum.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/* typedef enum(TRIGSEG_XFER) {
 TRIGSEG_XFER_OK                     = 0x0000,
 TRIGSEG_XFER_FAIL_NO_SUCH_SEGMENT   = 0x0001,
 TRIGSEG_XFER_FAIL_CLEAR_IN_PROCESS  = 0x0002,
 TRIGSEG_XFER_FAIL_SEGMENT_EMPTY     = 0x0003,
 TRIGSEG_XFER_FAIL_UNKNOWN_ERROR     = 0x0200
 } TrigSegmXferResponse;

 */
public final class TrigSegmXferResponse {
    private UInt16 status;

    public TrigSegmXferResponse(ByteArrayInputStream in) throws IOException {
        status = new UInt16(in);
    }

    public final String toString(){
        // The enum constant's name is printed, so status 0 prints "TrigSegmXferRsp=SUCCESSFUL".
        return "TrigSegmXferRsp=" + XferResult.fromCode(status.value).toString();
    }

    /**
     * Each constant carries its wire code, and the codes match the listed enum values.
     */
    enum XferResult {
        SUCCESSFUL(0x0000),
        FAIL_NO_SUCH_SEGMENT(0x0001),
        FAIL_CLEAR_IN_PROCESS(0x0002),
        FAIL_SEGMENT_EMPTY(0x0003),
        FAIL_UNKNOWN_ERROR(0x0200);

        private int code;

        XferResult(int code) {
            this.code = code;
        }

        /**
         * Scans the constants in declaration order and returns the first with a matching code. For
         * example, 0x0002 gives FAIL_CLEAR_IN_PROCESS.
         */
        static XferResult fromCode(int code) {
            for (XferResult xferCode : values()) {
                if (xferCode.code == code) {
                    return xferCode;
                }
            }
            // Any code not listed, such as 0x0004, maps to FAIL_UNKNOWN_ERROR, so this never
            // returns null.
            return FAIL_UNKNOWN_ERROR;
        }
    }

}
