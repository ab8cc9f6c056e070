/*
 * Decodes an action-invoke body that carries a four-byte offset between the handle and the action
 * type. It can be printed but has no byte encoding.
 */
package com.belsato.vh.apdu;

import java.io.IOException;
import java.io.InputStream;

public final class ActionInvokeTyped extends InvokeApdu.ApduBody {

    private Handle handle;
    private HexInt actionOffset;
    TimeUnit2 actionType;
    ByteData actionArgs;

    /**
     * Swapping these reads would shift every later field, because each one consumes its bytes from
     * the shared stream.
     */
    public ActionInvokeTyped(InputStream in) throws IOException {
        handle = new Handle(in);
        actionOffset = new HexInt(in);
        actionType = new TimeUnit2(in);
        actionArgs = new ByteData(in);
    }

    /**
     * The offset is read but not shown in this text.
     */
    public final String toString(){
        return String.format("{handle=%s actionType=%s actionInfoArgs=%s}", handle, actionType, actionArgs);
    }

    public final byte [] toBytes() throws IOException {
        /* not encoded */
        return null;
    }


}
