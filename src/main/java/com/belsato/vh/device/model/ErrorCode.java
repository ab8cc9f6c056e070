/*
 * Error codes 1 to 15. ConfigCodec writes an alert's type as getCode and reads it back with
 * fromCode, so each constant's number is its wire value.
 */
package com.belsato.vh.device.model;

public enum ErrorCode {
	OTHER(1),
	FILE_SYSTEM_WRITE_ERROR(2),
	SIM_SWAP_DETECED(3),
	CONFIGURED_SENSORS_NOT_PRESENT(4),
	ADB_IS_ON(5),
	CELLULAR_TPUT_DEGRADED(6),
	BT_PAIRING_FAILURE(7),
	SENSOR_NOT_SUPPORTED_DA_MISSING(8),
	INVALID_FRAMES_RECEIVED(9),
	HUB_SOFT_AP_MODE_FAILURE(10),
	HUB_SW_CRASH_DETECTED(11),
	TIME_SET_ON_SENSOR_FAILED(12),
	HUB_REBOOT_DUE_TO_UNRECOVERABLE_ERROR(13),
	HUB_INACTIVE(14),
	SENSOR_DATA_DECODE_FAILED(15);

	private int code;

	private ErrorCode(int c) {
		code = c;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Scans all 15 constants; a code outside 1 to 15, such as 0 or 16, returns null.
	 */
	public static ErrorCode fromCode(int code) {
		for (ErrorCode item : ErrorCode.values()) {
			if (item.getCode() == code) {
				return item;
			}
		}

		return null;
	}
}
