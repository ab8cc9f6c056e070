/*
 * Carries a single Long sensor id for a device connection, null until set.
 */
package com.belsato.vh.device.model;

public class DeviceConnect {
	private Long sensorId;

	public DeviceConnect() {
		super();
	}

	public final Long getSensorId() {
		return sensorId;
	}

	public final void setSensorId(Long sensorId) {
		this.sensorId = sensorId;
	}

	@Override
	public String toString() {
		return "DeviceConnect{" + "sensorId=" + sensorId + '}';
	}
}
