/*
 * Reasons an upload may be sent, coded 1 to 6, with OTHER as 6.
 */
package com.belsato.vh.device.model;

public enum UploadReason {
    SERVER_REQUEST(1),
    SCHEDULED(2),
    REBOOT(3),
    UPGRADE(4),
    AUTH_SUCCESS(5),
    OTHER(6);

    private int value;

    UploadReason(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * A code outside 1 to 6 returns null rather than falling back to OTHER.
     */
    public static UploadReason fromValue(int value) {
        for (UploadReason uploadReason : UploadReason.values()) {
            if (uploadReason.value == value) {
                return uploadReason;
            }
        }
        return null;
    }
}
