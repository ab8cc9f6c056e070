/*
 * Describes one command: a ClientType, raw command bytes, a sensor id and a device class name. The
 * sensor id starts at -1, while every other field starts null.
 */
package com.belsato.vh.device.model;

import java.util.Arrays;

public class Command {
	private ClientType commandType;
	private byte[] command;
	/**
	 * -1 is the value read until setSensorId is called, and a caller can still set null explicitly
	 * through the setter.
	 */
	private Integer sensorId = new Integer(-1);
	private String deviceClassName;
	public Command() {
	}
	
	public final ClientType getCommandType() {
		return commandType;
	}
	
	public final void setCommandType(ClientType commandType) {
		this.commandType = commandType;
	}
	
	public final byte[] getCommand() {
		return command;
	}
	
	public final void setCommand(byte[] command) {
		// The array is stored by reference, so later changes to the caller's array show through
		// getCommand.
		this.command = command;
	}
	
	public final Integer getSensorId() {
		return sensorId;
	}
	
	public final void setSensorId(Integer sensorId) {
		this.sensorId = sensorId;
	}
	
	public final String getDeviceClassName() {
		return deviceClassName;
	}
	
	public final void setDeviceClassName(String deviceClassName) {
		this.deviceClassName = deviceClassName;
	}
	
	@Override
	public String toString() {
		// The command bytes are rendered through Arrays.toString.
		return "Command{" + "commandType=" + commandType + 
		", command=" + Arrays.toString(command) + 
		", sensorId=" + sensorId +
		", deviceClassName='" + deviceClassName + '\'' + '}';
	}
}
