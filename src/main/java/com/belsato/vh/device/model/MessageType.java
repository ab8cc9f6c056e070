/*
 * Message kinds: the requests use values 1 to 4, and the responses, the server message and the
 * error use 97 to 101. fromValue scans all nine values and returns null for anything else, such as
 * 5.
 */
package com.belsato.vh.device.model;

public enum MessageType {
	VERSION(1),
	AUTHENTICATION_REQUEST(2),
	INIT_REQUEST(3),
	CLIENT_MESSAGE(4),
	VERSION_RESPONSE(97),
	AUTHENTICATION_RESPONSE(98),
	INIT_RESPONSE(99),
	SERVER_MESSAGE(100),
	ERROR(101);
	
	private int value;
	
	private MessageType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static MessageType fromValue(int value) {
		for(MessageType item : MessageType.values()) {
			if (item.getValue() == value)
				return item;
		}
		
		return null;
	}
}
