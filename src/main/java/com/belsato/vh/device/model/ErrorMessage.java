/*
 * Holds a ProtocolError type and a text description, both null until set.
 */
package com.belsato.vh.device.model;

public class ErrorMessage {
	private ProtocolError errorType;
	private String description;

	public ErrorMessage() {
		super();
	}
	
	public final ProtocolError getErrorType() {
		return errorType;
	}
	
	/**
	 * The parameter is named errorCode, but it is stored in errorType and read back through
	 * getErrorType.
	 */
	public final void setErrorType(ProtocolError errorCode) {
		this.errorType = errorCode;
	}
	
	public final String getDescription() {
		return description;
	}
	
	public final void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		// The printed label is Error, not the class name ErrorMessage.
		return "Error{" + "errorType=" + errorType + 
			", description='" + description + '\'' + '}';
	}
}
