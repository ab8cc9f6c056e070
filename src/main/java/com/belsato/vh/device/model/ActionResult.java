/*
 * Action results with wire codes 1 and 2; fromCode scans the values and returns null for any other
 * code.
 */
package com.belsato.vh.device.model;

public enum ActionResult {
	SUCCESS(1),
	FAILED(2);
	
	private int code;
	
	private ActionResult(int c) {
		code = c;
	}
	
	public int getCode() {
		return code;
	}
	
	public static ActionResult fromCode(int code) {
		for(ActionResult item : ActionResult.values()) {
			if (item.getCode() == code)
				return item;
		}
		
		return null;
	}
}
