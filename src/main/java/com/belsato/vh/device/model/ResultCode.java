/*
 * Two-valued outcome code, with SUCCESS as 1 and ERROR as 2.
 */
package com.belsato.vh.device.model;

public enum ResultCode {
    SUCCESS(1),
    ERROR(2);

    private int value;

    ResultCode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Any other code, including 0, gives null rather than an exception.
     */
    public static ResultCode fromValue(int value) {
        for (ResultCode resultCode : ResultCode.values()) {
            if (resultCode.value == value) {
                return resultCode;
            }
        }
        return null;
    }
}
