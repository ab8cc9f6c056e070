/*
 * Wraps a raw frame and parses the 11073 APDU that follows its five-byte header.
 */
package com.belsato.vh.apdu;

import com.belsato.vh.codec2.ReflectiveLogger;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/*
* Holds the 11073 payload, which follows a 5-byte header on the wire.
* */

public final class Apdu11073 extends Message2 {


    Apdu apdu = null;

    /**
     * The frame must hold at least five bytes, or copyOfRange throws. With exactly five, the slice
     * is empty.
     */
    public Apdu11073(final byte [] bytes)  {
        try {
            byte [] slice = Arrays.copyOfRange(bytes, 5, bytes.length);
            ByteArrayInputStream in = new ByteArrayInputStream(slice);
            apdu = new Apdu(in);
        } catch (IOException e) {
            ReflectiveLogger.errorWithCause("OxpTransportLayer", "failed to parse 11073 payload", e);
        }
    }

    public final String toString(){
        if (apdu != null) {
            return "11073Apdu=" + apdu;
        } else {
            return "11073Apdu null frame";
        }
    }
}
