/*
 * Wire types whose ordinals equal their protobuf ids; fromId returns null for any other id.
 */
package com.belsato.vh.protobuf;

public enum WireType {
	VARINT, FIXED64, LENGTH_DELIMITED, START_GROUP, END_GROUP, FIXED32;
	
	public static WireType fromId(int id) {
		for (WireType type : values()) {
			if (type.ordinal() == id) {
				return type;
			}
		}
		return null;
	}
}
