/*
 * Mutable snapshot of a device's state: identity and version strings, uptime, GMT offset, battery
 * and radio readings, network identifiers, and four lists of per-sensor health, alert summaries,
 * installed packages and file-system entries. Scalar fields go through plain getters and setters.
 * Each list can be replaced whole by its setter or grown one item at a time by its add method,
 * which creates the list on first use. toString prints the whole snapshot, including the nested
 * lists.
 */
package com.belsato.vh.device.model;

import java.util.ArrayList;

public class HealthData {
    private String make;
    private String model;
    private String os;
    private String softwareVersion;
    private String firmwareVersion;
    private String hubVersion;
    /**
     * The four list fields are raw ArrayList, so the compiler does not check their element types.
     * The getters hand them out as typed lists through an unchecked conversion, so a list with
     * other element types passed to a setter fails only when an element is later read as the
     * expected type.
     */
    private ArrayList sensorHealthDatas;
    /**
     * Boxed numeric and flag fields stay null until set, and unboxing an unset one, for example
     * into an int battery level, throws NullPointerException.
     */
    private Long uptime;
    private Integer gmtOffset;
    private Integer batteryLevel;
    private Integer cellularSignalStrength;
    private Integer wifiSignalStrength;
    private Boolean bluetoothEnabled;
    private Boolean wifiEnabled;
    private ArrayList alertSummaries;
    private String iccid;
    private String ipAddress;
    private String platformVersion;
    private ArrayList installedPackages;
    private ArrayList fileSystemInfo;

    public final String getMake() {
        return this.make;
    }

    public final void setMake(String make) {
        this.make = make;
    }

    public final String getModel() {
        return this.model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final String getOs() {
        return this.os;
    }

    public final void setOs(String os) {
        this.os = os;
    }

    public final String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public final void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public final void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public final String getHubVersion() {
        return this.hubVersion;
    }

    public final void setHubVersion(String hubVersion) {
        this.hubVersion = hubVersion;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up in this
     * object. It returns null if neither the setter nor addSensorHealthData has been called.
     */
    public final ArrayList<SensorHealthData> getSensorHealthDatas() {
        return this.sensorHealthDatas;
    }

    /**
     * Replaces the list reference, and later addSensorHealthData calls append into this same list
     * object. Passing null makes the next add start a fresh list.
     */
    public final void setSensorHealthDatas(ArrayList sensorHealthDatas) {
        this.sensorHealthDatas = sensorHealthDatas;
    }

    /**
     * Creates the list lazily, so callers can add without setting it first. ArrayList accepts
     * null, so a null entry is stored as given.
     */
    public final void addSensorHealthData(SensorHealthData sensorHealthData) {
        if (sensorHealthDatas == null)
            sensorHealthDatas = new ArrayList();

        this.sensorHealthDatas.add(sensorHealthData);
    }

    public final Long getUptime() {
        return this.uptime;
    }

    public final void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    public final Integer getGmtOffset() {
        return this.gmtOffset;
    }

    public final void setGmtOffset(Integer gmtOffset) {
        this.gmtOffset = gmtOffset;
    }

    public final Integer getBatteryLevel() {
        return this.batteryLevel;
    }

    public final void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public final Integer getCellularSignalStrength() {
        return this.cellularSignalStrength;
    }

    public final void setCellularSignalStrength(Integer cellularSignalStrength) {
        this.cellularSignalStrength = cellularSignalStrength;
    }

    public final Integer getWifiSignalStrength() {
        return this.wifiSignalStrength;
    }

    public final void setWifiSignalStrength(Integer wifiSignalStrength) {
        this.wifiSignalStrength = wifiSignalStrength;
    }

    public final Boolean getBluetoothEnabled() {
        return this.bluetoothEnabled;
    }

    public final void setBluetoothEnabled(Boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }

    public final Boolean getWifiEnabled() {
        return this.wifiEnabled;
    }

    public final void setWifiEnabled(Boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    /**
     * Like the sensor list, this returns the live list, or null while no summary has been set or
     * added.
     */
    public final ArrayList<AlertSummary> getAlertSummaries() {
        return this.alertSummaries;
    }

    public final void setAlertSummaries(ArrayList alertSummaries) {
        this.alertSummaries = alertSummaries;
    }

    /**
     * Uses the same lazy creation as addSensorHealthData, so two calls on a fresh object leave a
     * two-element list.
     */
    public final void addAlertSummary(AlertSummary alertSummary) {
        if (alertSummaries == null)
            alertSummaries = new ArrayList();

        this.alertSummaries.add(alertSummary);
    }

    public final String getIccid() {
        return this.iccid;
    }

    public final void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public final String getIpAddress() {
        return this.ipAddress;
    }

    public final void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public final String getPlatformVersion() {
        return this.platformVersion;
    }

    public final void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    /**
     * Returns the live package list, or null until a list is set or a package is added.
     */
    public final ArrayList<AndroidPackage> getInstalledPackages() {
        return installedPackages;
    }

    public final void setInstalledPackages(ArrayList installedPackages) {
        this.installedPackages = installedPackages;
    }

    public final void addInstalledPackage(AndroidPackage androidPackage) {
        if (this.installedPackages == null)
            this.installedPackages = new ArrayList();

        this.installedPackages.add(androidPackage);
    }

    public final ArrayList<FileSystemInfo> getFileSystemInfo() {
        return fileSystemInfo;
    }

    public final void setFileSystemInfo(ArrayList fileSystemInfo) {
        this.fileSystemInfo = fileSystemInfo;
    }

    /**
     * The parameter shadows the field of the same name, so the body must write this.fileSystemInfo
     * to reach the list; without this, the name would resolve to the FileSystemInfo argument.
     */
    public final void addFileSystemInfo(FileSystemInfo fileSystemInfo) {
        if (this.fileSystemInfo == null)
            this.fileSystemInfo = new ArrayList();

        this.fileSystemInfo.add(fileSystemInfo);
    }

    @Override
    public String toString() {
        // Lists print through ArrayList.toString, which calls each element's toString, giving for
        // example [SensorHealthData{...}]. Unset lists and fields print as null, and string fields
        // are wrapped in single quotes.
        return "HealthData{" +
                "make='" + this.make + '\'' +
                ", model='" + this.model + '\'' +
                ", os='" + this.os + '\'' +
                ", softwareVersion='" + this.softwareVersion + '\'' +
                ", firmwareVersion='" + this.firmwareVersion + '\'' +
                ", hubVersion='" + this.hubVersion + '\'' +
                ", sensorHealthDatas=" + this.sensorHealthDatas +
                ", uptime=" + this.uptime +
                ", gmtOffset=" + this.gmtOffset +
                ", batteryLevel=" + this.batteryLevel +
                ", cellularSignalStrength=" + this.cellularSignalStrength +
                ", wifiSignalStrength=" + this.wifiSignalStrength +
                ", bluetoothEnabled=" + this.bluetoothEnabled +
                ", wifiEnabled=" + this.wifiEnabled +
                ", alertSummaries=" + this.alertSummaries +
                ", iccid='" + this.iccid + '\'' +
                ", ipAddress='" + this.ipAddress + '\'' +
                ", platformVersion='" + this.platformVersion + '\'' +
                ", installedPackages=" + installedPackages +
                ", fileSystemInfo=" + fileSystemInfo +
                '}';
    }
}
