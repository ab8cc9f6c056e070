/*
 * Padding choices looked up by declaration position.
 */
package com.belsato.vh.device.model;

public enum PaddingType {
    NA,
    NONE,
    RSA_ECB_OAEPWithSHA_1AndMGF1Padding
    ;

    /**
     * NA is 0, NONE is 1 and the third constant is 2. Any other number gives null, and reordering
     * the constants changes this mapping.
     */
    public static PaddingType fromOrdinal(int ordinal) {
        for (PaddingType padType : PaddingType.values()) {
            if (padType.ordinal() == ordinal) {
                return padType;
            }
        }
        return null;
    }

}
