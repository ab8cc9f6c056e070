/*
 * Holds a password and a poll interval, both null until set, unlike BluetoothLEConfig, whose
 * interval starts at zero.
 */
package com.belsato.vh.device.model;

public class BluetoothConfig {
	private String password;
	private Long pollInterval;

	public BluetoothConfig() {
		super();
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
		// Prints the password in quotes along with the interval.
		return "BluetoothConfig{" + "password='" + password + '\'' + 
			", pollInterval=" + pollInterval + '}';
	}
}
