/*
 * Compression choices with wire values 1 and 2; fromValue returns null for any other value, such
 * as 0.
 */
package com.belsato.vh.device.model;

public enum Compression {
	NONE(1),
	GZIP(2);
	
	private int value;
	
	private Compression(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static Compression fromValue(int value) {
		for(Compression item : Compression.values()) {
			if (item.getValue() == value)
				return item;
		}
		
		return null;
	}
}
