/*
 * Maps each client kind to a fixed integer code and back.
 */
package com.belsato.vh.device.model;

public enum ClientType {
    HUB(1),
    SENSOR(2),
    DA(3);

    private int value;

    ClientType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns null for a code with no match, such as
     * 0 or 4.
     */
    public static ClientType fromValue(int value) {
        for (ClientType clientType : ClientType.values()) {
            if (clientType.value == value) {
                return clientType;
            }
        }
        return null;
    }
}
