/*
 * A separate type with the same codes as Outcome, SUCCESS 1 and ERROR 2; fromCode returns null
 * otherwise.
 */
package com.belsato.vh.device.model;

public enum Result {
	SUCCESS(1),
	ERROR(2);
	
	private int code;
	
	private Result(int c) {
		code = c;
	}
	
	public int getCode() {
		return code;
	}
	
	public static Result fromCode(int code) {
		for(Result item : Result.values()) {
			if (item.getCode() == code)
				return item;
		}
		
		return null;
	}
}
