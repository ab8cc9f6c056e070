/*
 * Three encryption modes, with lookup by declaration position.
 */
package com.belsato.vh.device.model;

public enum EncryptionType {
    NA, NONE, AES128;

    /**
     * Linear scan over values() that returns null, rather than throwing, for any ordinal outside 0
     * to 2, such as 3 or -1.
     */
    public static com.belsato.vh.device.model.EncryptionType fromOrdinal(int ordinal) {
        for (com.belsato.vh.device.model.EncryptionType keyCode : com.belsato.vh.device.model.EncryptionType.values()) {
            if (keyCode.ordinal() == ordinal)
                return keyCode;
        }
        return null;
    }
}
