/*
 * Decodes an action-invoke body from a stream, reading a handle, an action type and the action
 * arguments in that wire order. It can be printed but has no byte encoding.
 */
package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

public final class ActionInvoke extends InvokeApdu.ApduBody {

    private Handle handle;
    TimeUnit2 actionType;
    ByteData actionArgs;

    /**
     * The fields are read one after another from the same stream, so this order must match the
     * byte layout.
     */
    public ActionInvoke(InputStream in) throws IOException {
        handle = new Handle(in);
        actionType = new TimeUnit2(in);
        actionArgs = new ByteData(in);
    }

    public final String toString(){
        return String.format("{handle=%s actionType=%s actionInfoArgs=%s}", handle, actionType, actionArgs);
    }

    public final byte [] toBytes() throws IOException{
        /* not encoded */
        return null;
    }
}
