package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

/* reads nothing from the stream */

public final class ActionNoArgs extends InvokeApdu.ApduBody  {

    /**
     * The stream is left untouched, and the parameter only matches the other body constructors.
     */
    public ActionNoArgs(InputStream in)  {

    }

    public final byte [] toBytes() throws IOException {
        /* not encoded */
        return null;
    }


}
