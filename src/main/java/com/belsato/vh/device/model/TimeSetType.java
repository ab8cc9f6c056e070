/*
 * Clock-setting policies, each with a fixed code from 1 to 3.
 */
package com.belsato.vh.device.model;

public enum TimeSetType
{
    NEVER(1),
    ON_DEVICE_CONNECT(2),
    SCHEDULED(3);

    private int value;

    TimeSetType (int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Returns null for a code that matches no constant, such as 0, so callers need their own
     * default.
     */
    public static TimeSetType fromValue(int value) {
        for (TimeSetType timeSetType : TimeSetType.values()) {
            if (timeSetType.value == value) {
                return timeSetType;
            }
        }
        return null;
    }
}
