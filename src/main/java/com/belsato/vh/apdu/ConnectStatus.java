package com.belsato.vh.apdu;

import android.util.SparseArray;

public final class ConnectStatus extends Message2 {

    /**
     * Maps status codes 0 to 4 to names. SparseArray keys on int without boxing.
     */
    private static SparseArray<String> statusNames = new SparseArray<String>();

    static {
        statusNames.put(0, "disconnected");
        statusNames.put(1, "connected");
        statusNames.put(2, "not_authorized");
        statusNames.put(3, "reconnect_request");
        statusNames.put(4, "already_connected");
    }

    public final String toString() {
        /* no status is stored, so no name is looked up */
        return "ConnectStatus=" + (String) null;
    }
}
