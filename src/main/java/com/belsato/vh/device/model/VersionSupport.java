/*
 * Two-state version support flag with codes 1 and 2.
 */
package com.belsato.vh.device.model;

public enum VersionSupport {
    SUPPORTED(1),
    NOT_SUPPORTED(2);

    private int value;

    VersionSupport(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Returns null for any other code, which callers cannot tell apart from an unset value.
     */
    public static VersionSupport fromValue(int value) {
        for (VersionSupport versionSupport : VersionSupport.values()) {
            if (versionSupport.value == value) {
                return versionSupport;
            }
        }
        return null;
    }
}
