package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

/*

Placeholder body for message types that have no class of their own.

*/
public final class UnknownMessage extends InvokeApdu.ApduBody {
    /**
     * Nothing is read, so any bytes of the unhandled body are left in the stream for the caller.
     */
    public UnknownMessage(InputStream in) throws IOException {
    }

    public final String toString(){
        return "unknown/unsupported message";
    }

    public final byte [] toBytes() throws IOException {
        /* empty -- this message is never generated, it only stands in for unhandled messages */
        return null;
    }
}
