/*
 * Holds a password and a poll interval, like BluetoothConfig, except that pollInterval starts at 0
 * instead of null.
 */
package com.belsato.vh.device.model;

public class BluetoothLEConfig {
	private String password;
	/**
	 * new Long(0) makes a distinct boxed object, so compare intervals with equals rather than ==.
	 */
	private Long pollInterval = new Long(0);

	public BluetoothLEConfig() {
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final Long getPollInterval() {
		return pollInterval;
	}

	public final void setPollInterval(Long pollInterval) {
		this.pollInterval = pollInterval;
	}

	@Override
	public String toString() {
		return "BluetoothLEConfig{" + "password=" + password + ", pollInterval=" + pollInterval + '}';
	}
}
