/*
 * Mutable pair of field number and wire type that forms the key before each encoded field.
 * FieldTagReader fills it through the setters, while writers build it with the two-argument
 * constructor.
 */
package com.belsato.vh.protobuf;

public final class FieldTag {
	private int number;
	private WireType type;

	public FieldTag() {
		// do nothing
	}

	public FieldTag(final int number, final WireType type) {
		super();
		this.number = number;
		this.type = type;
	}
	
	public int getNumber() {
		return number;
	}

	public void setNumber(final int number) {
		this.number = number;
	}

	public WireType getType() {
		return type;
	}

	public void setType(final WireType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Field{" +
				"number=" + number +
				", type=" + type +
				'}';
	}
}
