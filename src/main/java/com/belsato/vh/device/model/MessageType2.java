/*
 * Assigns each message kind a fixed integer code from 1 to 18 and converts codes back to
 * constants.
 */
package com.belsato.vh.device.model;

public enum MessageType2 {
    ACK(1),
    NACK(2),
    DATA_UPLOAD(3),
    LOG_UPLOAD(4),
    POLL(5),
    CONFIG_REQUEST(6),
    CONFIG(7),
    COMMAND(8),
    LOG_REQUEST(9),
    HEALTH_INFO_REQUEST(10),
    HEALTH_INFO(11),
    COMMAND_RESPONSE(12),
    ALERT(13),
    CERTIFICATE_RENEWAL(14),
    CERTIFICATE_RENEWAL_RESPONSE(15),
    GCDA_CONFIG_REQUEST(16),
    GCDA_COFNIG_RESPONSE(17),
    DEVICE_CONNECT(18);

    private int value;

    MessageType2(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Scans the constants one by one and returns null for a code outside the list, such as 0 or
     * 19, so callers must handle an unknown message type themselves.
     */
    public static MessageType2 fromValue(int value) {
        for(MessageType2 messageType2 : MessageType2.values()) {
            if (messageType2.value == value) {
                return messageType2;
            }
        }
        return null;
    }
}
