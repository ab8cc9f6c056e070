/*
 * Error codes for protocol violations, each tied to a fixed integer from 1 to 4.
 */
package com.belsato.vh.device.model;

public enum ProtocolError {
    INVALID_FRAME_TYPE(1),
    INVALID_PAYLOAD(2),
    NOT_INITIALIZED(3),
    NOT_ALLOWED(4);


    private int value;

    ProtocolError(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Returns null for a code with no matching constant, such as 0 or 5.
     */
    public static ProtocolError fromValue(int value) {
        for(ProtocolError protocolError : ProtocolError.values()) {
            if (protocolError.value == value) {
                return protocolError;
            }
        }
        return null;
    }
}
