package com.belsato.vh.content;

public interface DeviceInterface {

	/**
	 * One overload takes a message id and a command parameter string, and the other takes no
	 * arguments.
	 */
	public abstract void start(int messageId, String commandParams) ;
	public abstract void start();
}
