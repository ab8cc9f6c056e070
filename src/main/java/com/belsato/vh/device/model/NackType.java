/*
 * Reason codes for a negative acknowledgement; the codes are not contiguous and jump from 5 to 9.
 */
package com.belsato.vh.device.model;

public enum NackType {
    OTHER(1),
    CONFIG_PARSE_ERROR_1(2),
    DATA_UPLOAD_ERROR_1(3),
    DATA_UPLOAD_ERROR_2(4),
    DATA_UPLOAD_ERROR_3(5),
    BILLING_STATUS_INACTIVE(9),
    INVALID_SENSOR_ID(10);

    private int value;

    NackType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Returns null for any code not listed, including 6, 7 and 8.
     */
    public static NackType fromValue(int value) {
        for (NackType nackType: NackType.values()) {
            if (nackType.value == value) {
                return nackType;
            }
        }
        return null;
    }
}
