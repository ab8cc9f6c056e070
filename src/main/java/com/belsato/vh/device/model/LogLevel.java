/*
 * Log levels from VERBOSE at 1 up to ERROR at 5; fromValue returns null for any other value, such
 * as 0 or 6.
 */
package com.belsato.vh.device.model;

public enum LogLevel {
	VERBOSE(1),
	DEBUG(2),
	INFO(3),
	WARNING(4),
	ERROR(5);
	
	private int value;
	
	private LogLevel(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static LogLevel fromValue(int value) {
		for(LogLevel item : LogLevel.values()) {
			if (item.getValue() == value)
				return item;
		}
		
		return null;
	}
}
