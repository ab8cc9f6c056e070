/*
 * Holds everything configured for one sensor: its identity (id, address, serial number, model and
 * customer), the interface it uses with a Bluetooth, Bluetooth LE, Wi-Fi or USB configuration
 * object, a clock-setting policy, packet and reading filters, decode and upload flags, a list of
 * per-sensor configuration entries and its current state. Every field is a reference type and
 * starts null, so callers must read null as not set rather than as false or zero. The
 * configuration list is the only field filled step by step, through addSensorConfig; setters
 * replace every other field whole.
 */
package com.belsato.vh.device.model;

import java.util.ArrayList;

public class Sensor {
    /**
     * Boxed Integer, so an unset id is null, and unboxing it into an int throws
     * NullPointerException.
     */
    private Integer id;
    private String address;
    private String deviceClassName;
    /**
     * The interface type and the configuration objects below are separate fields; setting one
     * neither clears nor checks the others.
     */
    private SensorInterfaceType sensorInterfaceType;
    private BluetoothConfig bluetoothConfig;
    private WifiConfig wifiConfig;
    private UsbConfig usbConfig;
    private String type;
    /**
     * Holds NEVER, ON_DEVICE_CONNECT or SCHEDULED; timeSetFrequency is stored separately and is
     * not checked against it.
     */
    private TimeSetType timeSetType;
    private Integer timeSetFrequency;
    private String model;
    /**
     * The two filter flags and the two decode flags below are Boolean, so each may be true, false,
     * or null when the configuration never set it.
     */
    private Boolean filterInvalidPackets;
    private Boolean filterInvalidReadings;
    private String serialNumber;
    private BluetoothLEConfig bluetoothLEConfig;
    /**
     * Null until addSensorConfig first runs; it then holds SensorConfig entries in the order they
     * were added.
     */
    private ArrayList sensorConfigs;
    /**
     * Uses the same SensorState type that DeviceData carries in an upload.
     */
    private SensorState sensorState;
    private Boolean decodeData;
    private Boolean uploadDecodedData;
    /**
     * An Integer code for the device model, kept apart from the model string field.
     */
    private Integer deviceModel;
    private Integer customerId;

    public final Integer getId() {
        return id;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getDeviceClassName() {
        return deviceClassName;
    }

    public final void setDeviceClassName(String deviceClassName) {
        this.deviceClassName = deviceClassName;
    }

    public final SensorInterfaceType getSensorInterfaceType() {
        return sensorInterfaceType;
    }

    public final void setSensorInterfaceType(SensorInterfaceType sensorInterfaceType) {
        this.sensorInterfaceType = sensorInterfaceType;
    }

    public final BluetoothConfig getBluetoothConfig() {
        return bluetoothConfig;
    }

    public final void setBluetoothConfig(BluetoothConfig bluetoothConfig) {
        this.bluetoothConfig = bluetoothConfig;
    }

    public final WifiConfig getWifiConfig() {
        return wifiConfig;
    }

    public final void setWifiConfig(WifiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public final UsbConfig getUsbConfig() {
        return usbConfig;
    }

    public final void setUsbConfig(UsbConfig usbConfig) {
        this.usbConfig = usbConfig;
    }

    /**
     * A free-form string, separate from sensorInterfaceType and deviceClassName; its value is not
     * checked.
     */
    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final TimeSetType getTimeSetType() {
        return timeSetType;
    }

    public final void setTimeSetType(TimeSetType timeSetType) {
        this.timeSetType = timeSetType;
    }

    /**
     * The frequency is stored as given; this class enforces no range or unit.
     */
    public final Integer getTimeSetFrequency() {
        return timeSetFrequency;
    }

    public final void setTimeSetFrequency(Integer timeSetFrequency) {
        this.timeSetFrequency = timeSetFrequency;
    }

    public final String getModel() {
        return model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns null when unset; unboxing the result directly in an if condition would throw
     * NullPointerException.
     */
    public final Boolean getFilterInvalidPackets() {
        return filterInvalidPackets;
    }

    public final void setFilterInvalidPackets(Boolean filterInvalidPackets) {
        this.filterInvalidPackets = filterInvalidPackets;
    }

    public final Boolean getFilterInvalidReadings() {
        return filterInvalidReadings;
    }

    public final void setFilterInvalidReadings(Boolean filterInvalidReadings) {
        this.filterInvalidReadings = filterInvalidReadings;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final BluetoothLEConfig getBluetoothLEConfig() {
        return bluetoothLEConfig;
    }

    public final void setBluetoothLEConfig(BluetoothLEConfig bluetoothLEConfig) {
        this.bluetoothLEConfig = bluetoothLEConfig;
    }

    /**
     * Returns the live list or null; entries added to it directly skip the lazy creation in
     * addSensorConfig.
     */
    public final ArrayList getSensorConfigs() {
        return sensorConfigs;
    }

    /**
     * Creates the list on first use, then appends; duplicate and null entries are kept as given.
     */
    public final void addSensorConfig(SensorConfig sensorConfig) {
        if (this.sensorConfigs == null) {
            this.sensorConfigs = new ArrayList();
        }
        this.sensorConfigs.add(sensorConfig);
    }

    public final SensorState getSensorState() {
        return sensorState;
    }

    public final void setSensorState(SensorState sensorState) {
        this.sensorState = sensorState;
    }

    public final Boolean getDecodeData() {
        return decodeData;
    }

    public final void setDecodeData(Boolean decodeData) {
        this.decodeData = decodeData;
    }

    public final Boolean getUploadDecodedData() {
        return uploadDecodedData;
    }

    public final void setUploadDecodedData(Boolean uploadDecodedData) {
        this.uploadDecodedData = uploadDecodedData;
    }

    public final Integer getDeviceModel() {
        return deviceModel;
    }

    public final void setDeviceModel(Integer deviceModel) {
        this.deviceModel = deviceModel;
    }

    public final Integer getCustomerId() {
        return customerId;
    }

    public final void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    /**
     * Nested configuration objects print through their own toString, so WifiConfig masks its psk
     * here as well; null members print as null.
     */
    @Override
    public String toString()
    {
        return new StringBuilder()
                .append("Sensor{")
                .append("id=")
                .append(this.id)
                .append(", address='")
                .append(this.address)
                .append('\'')
                .append(", deviceClassName='")
                .append(this.deviceClassName)
                .append('\'')
                .append(", sensorInterfaceType=")
                .append(this.sensorInterfaceType)
                .append(", bluetoothConfig=")
                .append(this.bluetoothConfig)
                .append(", wifiConfig=")
                .append(this.wifiConfig)
                .append(", usbConfig=")
                .append(this.usbConfig)
                .append(", type='")
                .append(this.type)
                .append('\'')
                .append(", timeSetType=")
                .append(this.timeSetType)
                .append(", timeSetFrequency=")
                .append(this.timeSetFrequency)
                .append(", model='")
                .append(this.model)
                .append('\'')
                .append(", filterInvalidPackets=")
                .append(this.filterInvalidPackets)
                .append(", filterInvalidReadings=")
                .append(this.filterInvalidReadings)
                .append(", serialNumber='")
                .append(this.serialNumber)
                .append('\'')
                .append(", bluetoothLEConfig=")
                .append(this.bluetoothLEConfig)
                .append(", sensorConfigs=")
                .append(this.sensorConfigs)
                .append(", sensorState=")
                .append(this.sensorState)
                .append(", decodeData=")
                .append(this.decodeData)
                .append(", uploadDecodedData=")
                .append(this.uploadDecodedData)
                .append(", deviceModel=")
                .append(this.deviceModel)
                .append(", customerId=")
                .append(this.customerId)
                .append('}').toString();
    }
}
