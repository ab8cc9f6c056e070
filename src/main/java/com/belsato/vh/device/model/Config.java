/*
 * Mutable device configuration: an activation window, poll intervals, a log level and maximum log
 * size, a health-info interval, buzzer settings, a timezone, and lists of sensors and Wi-Fi
 * configs. Numeric fields start at zero, while the object fields and both lists start null. The
 * lists have no setters; addSensor and addWifiConfig create them on first use, so getSensors and
 * getWifiConfigs return null until the first add.
 */
package com.belsato.vh.device.model;

import java.util.ArrayList;

public class Config {
	private Long activationStart = new Long(0);
	private Long activationEnd = new Long(0);
	/**
	 * The list is a raw ArrayList, so element types are not checked at compile time; addSensor
	 * adds only Sensor objects, but the list returned by getSensors accepts anything.
	 */
	private ArrayList sensors;
	private Long pollInterval = new Long(0);
	private LogLevel loggingLevel;
	private Integer healthInfoInterval = new Integer(0);
	private Long maxLogSize = new Long(0);
	private BuzzerConfig buzzerConfig;
	private ArrayList wifiConfigs;
	private Long appPollInterval = new Long(0);
	private String timezone;

	public Config() {
		super();
	}
	
	public final Long getActivationStart() {
		return activationStart;
	}

	public final void setActivationStart(Long activationStart) {
		this.activationStart = activationStart;
	}
	
	public final Long getActivationEnd() {
		return activationEnd;
	}
	
	public final void setActivationEnd(Long activationEnd) {
		this.activationEnd = activationEnd;
	}
	
	/**
	 * Returns the live list, not a copy, so callers can change it; it is null if addSensor has
	 * never been called.
	 */
	public final ArrayList getSensors() {
		return sensors;
	}
	
	public final LogLevel getLoggingLevel() {
		return loggingLevel;
	}
	
	public final void setLoggingLevel(LogLevel loggingLevel) {
		this.loggingLevel = loggingLevel;
	}
	
	/**
	 * The list is created on first use, and duplicates and null are appended as given, since
	 * ArrayList accepts both.
	 */
	public final void addSensor(Sensor sensor) {
		if (this.sensors == null) {
			sensors = new ArrayList();
		}
		sensors.add(sensor);
	}
	
	public final Long getPollInterval() {
		return pollInterval;
	}
	
	public final void setPollInterval(Long pollInterval) {
		this.pollInterval = pollInterval;
	}
	
	public final Integer getHealthInfoInterval() {
		return healthInfoInterval;
	}
	
	public final void setHealthInfoInterval(Integer healthInfoInterval) {
		this.healthInfoInterval = healthInfoInterval;
	}
	
	public final Long getMaxLogSize() {
		return maxLogSize;
	}
	
	public final void setMaxLogSize(Long maxLogSize) {
		this.maxLogSize = maxLogSize;
	}
	
	public final BuzzerConfig getBuzzerConfig() {
		return buzzerConfig;
	}
	
	public final void setBuzzerConfig(BuzzerConfig buzzerConfig) {
		this.buzzerConfig = buzzerConfig;
	}
	
	/**
	 * Returns the live list, or null before the first addWifiConfig call.
	 */
	public final ArrayList getWifiConfigs() {
		return wifiConfigs;
	}
	
	/**
	 * Uses the same lazy creation as addSensor: the first call creates the list, and later calls
	 * append to it.
	 */
	public final void addWifiConfig(WifiConfig wifiConfig) {
		if (this.wifiConfigs == null) {
			wifiConfigs = new ArrayList();
		}
		wifiConfigs.add(wifiConfig);
	}
	
	public final Long getAppPollInterval() {
		return appPollInterval;
	}
	
	public final void setAppPollInterval(Long appPollInterval) {
		this.appPollInterval = appPollInterval;
	}
	
	public final String getTimezone() { return timezone; }
	
	public final void setTimezone(String timezone) { this.timezone = timezone; }
	
	@Override
	public String toString() {
		// Both lists print through ArrayList.toString, which calls each element's toString, so
		// every sensor and Wi-Fi config appears in full.
		return "Config{" + "activationStart=" + activationStart + 
			", activationEnd=" + activationEnd +
			", sensors=" + sensors + 
			", pollInterval=" + pollInterval + 
			", loggingLevel=" + loggingLevel + 
			", healthInfoInterval=" + healthInfoInterval + 
			", maxLogSize=" + maxLogSize + 
			", buzzerConfig=" + buzzerConfig + 
			", wifiConfigs=" + wifiConfigs + 
			", appPollInterval=" + appPollInterval +
			", timezone=" + timezone + '}';
	}
}
