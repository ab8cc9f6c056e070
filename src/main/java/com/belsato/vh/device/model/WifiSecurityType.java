/*
 * Wi-Fi security modes with fixed codes, NONE as 1 and WPA_PSK as 2.
 */
package com.belsato.vh.device.model;

public enum WifiSecurityType {
    NONE(1),
    WPA_PSK(2);

    private int value;

    WifiSecurityType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Returns null for any other code, such as 0 or 3.
     */
    public static WifiSecurityType fromValue(int value) {
        for (WifiSecurityType securityType : WifiSecurityType.values()) {
            if (securityType.value == value) {
                return securityType;
            }
        }
        return null;
    }
}
