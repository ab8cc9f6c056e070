/*
 * Groups one health report: its TimeOffset, an UploadReason stored in the field named type, and
 * the HealthData payload. All three are null until set, and toString relies on the nested objects'
 * own toString output.
 */
package com.belsato.vh.device.model;

import com.belsato.vh.codec2.TimeOffset;

public class HealthInfo {
	private TimeOffset time;
	private UploadReason type;
	private HealthData healthData;

	public HealthInfo() {
		super();
	}
	
	public final TimeOffset getTime() {
		return time;
	}
	
	public final void setTime(TimeOffset time) {
		this.time = time;
	}
	
	public final UploadReason getType() {
		return type;
	}
	
	public final void setType(UploadReason type) {
		this.type = type;
	}
	
	public final HealthData getHealthData() {
		return healthData;
	}
	
	public final void setHealthData(HealthData healthData) {
		this.healthData = healthData;
	}
	
	@Override
	public String toString() {
		return "HealthInfo{" + "time=" + time + 
			", type=" + type + 
			", healthData=" + healthData + '}';
	}
}
