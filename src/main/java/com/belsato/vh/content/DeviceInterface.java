package com.belsato.vh.content;

public interface DeviceInterface {

	/**
	 * onFailure takes a stop reason code (NetworkService's TIMED_OUT, NO_NETWORK, ACK_ERROR, ...)
	 * and a message; onSuccess takes no arguments.
	 */
	public abstract void onFailure(int reason, String message) ;
	public abstract void onSuccess();
}
