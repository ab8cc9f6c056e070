/*
 * Lists diagnostic event kinds, each paired with an integer code returned by getCode. parse turns
 * a constant's exact name into the matching value.
 */
package com.belsato.vh.content.diagnostics;

public enum DiagnosticEventType {
    FILE_SYSTEM_WRITE_ERROR(2),
    CONFIGURED_SENSORS_NOT_PRESENT(4),
    TIME_BASED_LOGS_REQ(-1),
    ALL_LOGS_REQ(-2),
    SIM_SWAP_DETECTED(3),
    ADB_IS_ON(5),
    CELLULAR_TPUT_DEGRADED(6),
    BT_PAIRING_FAILURE(7),
    SENSOR_NOT_SUPPORTED_DA_MISSING(8),
    INVALID_FRAMES_RECEIVED(9),
    HUB_SOFT_AP_MODE_FAILURE(10),
    SW_CRASH_DETECTED(11),
    TIME_SET_ON_SENSOR_FAILED(12),
    HUB_REBOOT_DUE_TO_ERROR(13),
    HUB_INACTIVE(14),
    SENSOR_DATA_DECODE_FAILED(15);

    private int code;

    DiagnosticEventType(final int _code) {
        this.code = _code;
    }

    public final int getCode() {
        return this.code;
    }

    public static DiagnosticEventType parse(
            final String _state) {
        DiagnosticEventType state = null;
        // valueOf throws for an unknown name and for null; both cases are caught, so parse returns
        // null instead.
        try {
            state = DiagnosticEventType.valueOf(_state);
        } catch (Exception e) {
        }
        return state;
    }
}
