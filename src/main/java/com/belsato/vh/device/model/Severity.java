/*
 * Severity levels from CRITICAL at 1 to WARNING at 4; ConfigCodec writes getValue, and fromValue
 * returns null for any other value.
 */
package com.belsato.vh.device.model;

public enum Severity {
	CRITICAL(1),
	MAJOR(2),
	MINOR(3),
	WARNING(4);
	
	private int value;
	
	private Severity(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static Severity fromValue(int value) {
		for(Severity item : Severity.values()) {
			if (item.getValue() == value)
				return item;
		}
		
		return null;
	}
}
