/*
 * Holds the hub id for an init message, which toString prints under the label Init.
 */
package com.belsato.vh.device.model;

public class InitMessage {
	private String hubId;

	public InitMessage() {
		super();
	}

	public final String getHubId() {
		return hubId;
	}

	public final void setHubId(String hubId) {
		this.hubId = hubId;
	}

	@Override
	public String toString() {
		return "Init{" + "hubId='" + hubId + '\'' + '}';
	}
}
