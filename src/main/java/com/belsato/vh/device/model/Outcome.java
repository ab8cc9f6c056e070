/*
 * Outcome codes, SUCCESS 1 and ERROR 2; fromCode returns null for any other code.
 */
package com.belsato.vh.device.model;

public enum Outcome {
	SUCCESS(1),
	ERROR(2);
	
	private int code;
	
	private Outcome(int c) {
		code = c;
	}
	
	public int getCode() {
		return code;
	}
	
	public static Outcome fromCode(int code) {
		for(Outcome item : Outcome.values()) {
			if (item.getCode() == code)
				return item;
		}
		
		return null;
	}
}
