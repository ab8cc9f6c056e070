/*
 * Maps a numeric connection status to a readable name for logging.
 */
package com.belsato.vh.apdu;

import android.util.SparseArray;

public final class ConnectStatus extends Message2 {

    /**
     * This table is static and filled once when the class loads. It is shared by every instance
     * and only read afterward.
     */
    private static SparseArray<String> statusNames = new SparseArray<String>();

    static {
        statusNames.put(0, "disconnected");
        statusNames.put(1, "connected");
        statusNames.put(2, "not_authorized");
        statusNames.put(3, "reconnect_request");
        statusNames.put(4, "already_connected");
    }

    private final int status;

    public ConnectStatus(int status) {
        this.status = status;
    }

    /**
     * The status name, such as "connected"; null for a code outside 0 to 4.
     */
    public final String getStatus() {
        return statusNames.get(status);
    }

    /**
     * For example, status 1 gives "ConnectStatus=connected", and status 9 gives
     * "ConnectStatus=null".
     */
    public final String toString() {
        return "ConnectStatus=" + getStatus();
    }
}
