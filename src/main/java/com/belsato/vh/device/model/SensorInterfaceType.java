/*
 * Sensor link kinds, each mapped to a fixed integer code from 1 to 5, with lookup from a code back
 * to its constant.
 */
package com.belsato.vh.device.model;

public enum SensorInterfaceType {
    BLUETOOTH(1), WIFI(2), ANTPLUS(3), USB(4), BLUETOOTHLE(5);

    private int code;

    private SensorInterfaceType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Scans values() for a matching code, and returns null for unknown codes such as 0 or 6.
     */
    public static SensorInterfaceType fromCode(int code) {
        for (SensorInterfaceType keyCode : SensorInterfaceType.values()) {
            if (keyCode.code == code)
                return keyCode;
        }
        return null;
    }
}
