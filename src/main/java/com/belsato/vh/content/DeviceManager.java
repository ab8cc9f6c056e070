/*
 * Stores and reads device classes and devices through a content provider: it turns incoming Sensor
 * descriptions into device rows and turns rows back into MedicalDevice objects. Adding or updating
 * a sensor first writes its poll interval, and any CONN_INTERVAL overrides, onto the sensor's
 * device class row. It then builds ContentValues for the sensor's interface type and inserts a
 * device row, or updates the one keyed by sensorId. All device queries share one column projection
 * and one row reader, and the instance keeps only the context and two provider URIs between calls.
 * The per-field update methods change the in-memory MedicalDevice first, then write one column to
 * the row found by its _id.
 */
package com.belsato.vh.content;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.device.model.BluetoothConfig;
import com.belsato.vh.device.model.BluetoothLEConfig;
import com.belsato.vh.device.model.ConfigTarget;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorConfig;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.device.model.TimeSetType;
import com.belsato.vh.device.model.UsbConfig;
import com.belsato.vh.service.DiagnosticService;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {

    /**
     * Context whose ContentResolver carries every insert, query, update and delete made here.
     */
    private Context context;
    /**
     * Projection for every device query. readDevice looks each column up by name, so any column it
     * reads must be listed here. Class-level columns such as poll interval, bonding flags and UUID
     * parts sit beside device columns, and the devices. prefix qualifies names that appear in more
     * than one table of the query.
     */
    private static String[] deviceColumns = new String[] {
            "devices._id",
            "sensorId",
            "address",
            "serialNumber",
            "channelMode",
            "channelNumber",
            "devices.deviceClassName",
            "deviceAdapter",
            "isBonded",
            "isMaster",
            "isSlave",
            "isAlwaysOn",
            "requiresExplicitBonding",
            "requiresDiscovery",
            "isInsecure",
            "pollInteval",
            "auto_connect_cool_off_time",
            "heartbeatInteval",
            "name",
            "password",
            "serviceName",
            "uuidLsbs",
            "uuidMsbs",
            "uuidString",
            "isContinua",
            "isBle",
            "usbDeviceClass",
            "lastReadingTime",
            "lastSeenTime",
            "lastConnectAttemptTime",
            "lastSetDateTime",
            "timeSetFrequency",
            "timeSetType",
            "filterInvalidFrames",
            "sensorConfig",
            "interfaceType",
            "verifySerialNum",
            "filterInvalidReadings",
            "lastSuccessfulDisconnectTime",
            "lastUnsuccessfulDisconnectTime",
            "decodeData",
            "uploadDecodedData"
    };

    /**
     * Projection for class lookups that only need to know that a class exists, or need its name.
     */
    private static String[] deviceClassColumns = new String[] {
            "deviceClassName"
    };

    private Uri devicesUri;
    private Uri deviceClassesUri;

    /**
     * Sensor config key whose long value overrides both the class poll interval and the cool-off
     * time, through applyConnIntervalOverrides.
     */
    public static String CONN_INTERVAL = "CONN_INTERVAL";
    /**
     * Sensor config key that is stored in the heartbeatInteval column instead of the JSON
     * sensorConfig list.
     */
    public static String HEART_BEAT_INTERVAL = "HEART_BEAT_INTERVAL";


    public DeviceManager(Context context) {
        this.context = context;

        // Both URIs are resolved once here and reused by every call on this instance.
        devicesUri = VirtualHubProvider.getDevicesUri(this.context);
        deviceClassesUri = VirtualHubProvider.getDeviceClassesUri(this.context);
    }

    /**
     * Registers a BLE class with isBle set, UUID parts 0, UUID string and service name null, and
     * channelMode -1. pollInterval is stored exactly as given, without the multiplication by 1000
     * that addSensor applies to config poll intervals.
     */
    public Uri addBleDeviceClass(String className, boolean isAlwaysOn, boolean requiresDiscovery,
            boolean requiresExplicitBonding, int pollInterval, int autoConnectCoolOffTime,
            String adapterClassName) {

        return addDeviceClass(className, false, true, 0, 0, null, null, false, false, isAlwaysOn,
                requiresDiscovery, requiresExplicitBonding, false, -1,
                pollInterval, autoConnectCoolOffTime, adapterClassName);
    }

    /**
     * Registers a Continua class with no UUID, channelMode -1, reconnect interval -1, cool-off 0
     * and no adapter. Only the bonding requirement is chosen by the caller.
     */
    public Uri addContinuaDeviceClass(String className, boolean requiresExplicitBonding) {
        return addDeviceClass(className, true, false, 0, 0, null, null, false, false, false, false,
                requiresExplicitBonding, false, -1, -1L, 0, null);
    }

    public Uri addDeviceClass(String className, long leastSignificant, long mostSignificant,
            String uuidString, String serviceName, boolean isMaster, boolean isSlave,
            boolean requiresExplicitBonding, boolean isInsecure, int channelMode, long pollInterval,
            String adapterClassName) {
        // A class registered here is neither Continua nor BLE, not always-on, needs no discovery,
        // and gets a cool-off time of 0.
        return addDeviceClass(className, false, false, leastSignificant, mostSignificant,
                uuidString, serviceName, isMaster, isSlave, false, false, requiresExplicitBonding,
                isInsecure, channelMode, pollInterval, 0, adapterClassName);
    }

    /**
     * @param className Class name of device class
     * @param isContinua true if this is continua device class
     * @param isBle true if this is an Bluetooth Low Energy device class
     * @param lsb less significant bits of UUID
     * @param msb most significant bits of UUID
     * @param uuidString string representation of UUID
     * @param serviceName name of service
     * @param isMaster true if this is master
     * @param isSlave true if this is slave
     * @param isAlwaysOn true if this device should always be connected
     * @param requiresDiscovery true if discovery is required
     * @param requiresExplicitBonding true if it requires explicit bonding
     * @param isInsecure true if the device class is insecure
     * @param channelMode channel mode of device
     * @param reconnectInterval reconnect interval
     * @param autoConnectCoolOffTime auto connect cool off time
     * @param adapterClassName adapter className assigned for this device class
     * @return Uri URI for added device class
     */
    public Uri addDeviceClass(String className, boolean isContinua, boolean isBle, long lsb,
            long msb, String uuidString, String serviceName, boolean isMaster, boolean isSlave,
            boolean isAlwaysOn, boolean requiresDiscovery, boolean requiresExplicitBonding,
            boolean isInsecure, int channelMode, long reconnectInterval, int autoConnectCoolOffTime,
            String adapterClassName) {
        // Booleans are stored as 1/0 integers because the query methods bind flag filters such as
        // isBle=? to the string "1" or "0".
        ContentValues values = new ContentValues();
        values.put("deviceClassName", className);
        values.put("isContinua", isContinua ? 1 : 0);
        values.put("isBle", isBle ? 1 : 0);
        values.put("uuidLsbs", lsb);
        values.put("uuidMsbs", msb);
        values.put("uuidString", uuidString);
        values.put("serviceName", serviceName);
        values.put("isMaster", isMaster ? 1 : 0);
        values.put("isSlave", isSlave ? 1 : 0);
        values.put("isAlwaysOn", isAlwaysOn ? 1 : 0);
        values.put("requiresDiscovery", requiresDiscovery ? 1 : 0);
        values.put("requiresExplicitBonding", requiresExplicitBonding ? 1 : 0);
        values.put("isInsecure", isInsecure ? 1 : 0);
        // The reconnect interval goes into the pollInteval column, the same column that
        // updatePollInterval later overwrites when sensors are added or updated.
        values.put("pollInteval", reconnectInterval);
        values.put("auto_connect_cool_off_time", autoConnectCoolOffTime);
        values.put("channelMode", channelMode);
        values.put("deviceAdapter", adapterClassName);
        // dateCreated holds wall-clock milliseconds taken at insert time.
        values.put("dateCreated", System.currentTimeMillis());

        // Returns the provider's URI for the new row, or null when the insert is rejected.
        return context.getContentResolver().insert(deviceClassesUri, values);
    }

    /**
     * True when at least one class row has exactly this name. A null cursor counts as not added,
     * the same as an empty one.
     */
    public boolean isDeviceClassAdded(String deviceClassName) {

        String selection = "deviceClassName=?";
        String[] selectionArgs = new String[] {
                deviceClassName
        };
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(deviceClassesUri, null, selection,
                    selectionArgs, null);
            if (cursor == null || cursor.getCount() == 0) {
                return false;
            }
            return true;
        } finally {
            // The cursor is closed on both return paths, because the finally block runs after each
            // return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a USB device row directly from its arguments. verifySerialNumber becomes the 1/0
     * verifySerialNum flag, and no password, state or config columns are written.
     */
    public Uri addUsbDevice(String address, long sensorId, String serialNumber,
            boolean verifySerialNumber, String name, String deviceClassName) {

        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("name", name);
        values.put("deviceClassName", deviceClassName);
        values.put("sensorId", sensorId);
        values.put("serialNumber", serialNumber);
        values.put("verifySerialNum", verifySerialNumber ? 1 : 0);

        return context.getContentResolver().insert(devicesUri, values);
    }

    public Uri addDevice(String address, long sensorId, int pin, String name,
            String deviceClassName) {

        // The numeric PIN is stored as its decimal text in password, with an empty serial number.
        // readDevice parses it back, so PIN 1234 is stored as "1234" and read back as 1234.
        return addDevice(address, sensorId, "", Integer.toString(pin), name, deviceClassName);
    }

    public Uri addDevice(String address, long sensorId, String serialNumber, String password,
            String name, String deviceClassName) {

        // Inserts a device row without touching its class row; the class is linked only by
        // deviceClassName.
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("password", password);
        values.put("name", name);
        values.put("deviceClassName", deviceClassName);
        values.put("sensorId", sensorId);
        values.put("serialNumber", serialNumber);

        return context.getContentResolver().insert(devicesUri, values);
    }


    /**
     * A missing device class raises a diagnostic, but the sensor is still inserted. The method
     * returns null when the interface type falls to the default branch.
     */
    public Uri addSensor(Sensor sensor) {
        Uri uri = null;

        // This check runs before the switch, so the diagnostic is raised even for interface types
        // that are then skipped.
        if (!hasDeviceClass(sensor)) {
            DiagnosticService.addDiagnosticRequest(context,
                    DiagnosticEventType.SENSOR_NOT_SUPPORTED_DA_MISSING,
                    "Device class for device " + sensor.getAddress() + "(" + sensor.getDeviceClassName() +") not supported!");
        }

        switch (sensor.getSensorInterfaceType()) {
            case BLUETOOTH:
                BluetoothConfig btConfig = sensor.getBluetoothConfig();
                // Only a positive poll interval is written. Zero, a negative value or a missing
                // config leaves the class's stored interval as it is. The long literal makes the
                // product a long, so 30 becomes 30000.
                if (btConfig != null && btConfig.getPollInterval() > 0) {
                    if (!updatePollInterval(sensor.getDeviceClassName(),
                            btConfig.getPollInterval() * 1000l, false)) {
                        Logger.e("DeviceManager", "Failed to update poll interval for " + sensor.getId());
                    }
                } else {
                    Logger.w("DeviceManager", "Bluetooth config is not valid");
                }
                // The class update and the device insert are separate provider calls, so a failed
                // class update is only logged and the device row is still inserted.
                ContentValues btValues = buildBluetoothValues(sensor);
                uri = context.getContentResolver().insert(devicesUri, btValues);
                break;
            case BLUETOOTHLE:
                uri = addBleSensor(sensor);
                break;
            case USB:
                UsbConfig usbConfig = sensor.getUsbConfig();
                if (usbConfig != null && usbConfig.getPollInterval() > 0) {
                    if (!updatePollInterval(sensor.getDeviceClassName(),
                            usbConfig.getPollInterval() * 1000l, false)) {
                        Logger.e("DeviceManager", "Failed to update poll interval for " + sensor.getId());
                    }
                } else {
                    Logger.w("DeviceManager", "Usb config is not valid");
                }
                // Overrides run after the base poll interval, so any CONN_INTERVAL entry replaces
                // the value just written from the USB config.
                applyConnIntervalOverrides(sensor);
                ContentValues values = buildUsbValues(sensor);
                uri = context.getContentResolver().insert(devicesUri, values);
                break;
            default:
                Logger.w("DeviceManager", "!!! Unsupported sensor type !!!");
                break;
        }

        return uri;
    }

    /**
     * Same test as isDeviceClassAdded, keyed by the sensor's class name and using the narrower
     * class projection.
     */
    private boolean hasDeviceClass(Sensor sensor) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(deviceClassesUri, deviceClassColumns,
                            "deviceClassName=?", new String[]{sensor.getDeviceClassName()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Follows the USB order: base poll interval first, then CONN_INTERVAL overrides, then the
     * insert built from BLE values.
     */
    private Uri addBleSensor(Sensor sensor) {
        BluetoothLEConfig bleConfig = sensor.getBluetoothLEConfig();
        if (bleConfig != null && bleConfig.getPollInterval() > 0) {
            if (!updatePollInterval(sensor.getDeviceClassName(),
                    bleConfig.getPollInterval() * 1000l, false)) {
                Logger.e("DeviceManager", "Failed to update poll interval for " + sensor.getId());
            }
        } else {
            Logger.w("DeviceManager", "bluetooth LE config is not valid");
        }
        applyConnIntervalOverrides(sensor);
        ContentValues values = buildBleValues(sensor);
        return context.getContentResolver().insert(devicesUri, values);
    }

    /**
     * Applies each CONN_INTERVAL entry of the sensor's configs as an override of its class poll
     * interval, in order, so the last one wins.
     */
    private void applyConnIntervalOverrides(Sensor sensor) {
        List<SensorConfig> configs = sensor.getSensorConfigs();
        if (configs != null) {
            for (SensorConfig config : configs) {
                if (CONN_INTERVAL.equals(config.getKey())) {
                    // Passing true also copies the value into auto_connect_cool_off_time. The
                    // value is used as stored, without the multiplication by 1000 applied to
                    // config poll intervals.
                    if (!updatePollInterval(sensor.getDeviceClassName(), config.getLongValue(),
                            true)) {
                        Logger.e("DeviceManager", "Failed to override poll interval for "
                                + sensor.getId());
                    }
                }
            }
        }
    }

    /**
     * verifySerialNum is added only when a USB config exists. Without one the column is absent
     * from the values.
     */
    private ContentValues buildUsbValues(Sensor sensor) {
        ContentValues values = new ContentValues();
        UsbConfig config = sensor.getUsbConfig();
        if (config != null) {
            values.put("verifySerialNum", config.getAuthWithSerialNumber() ? 1 : 0);
        }

        fillSensorValues(sensor, values);

        return values;
    }

    /**
     * The BLE and classic Bluetooth builders differ only in which config object supplies the
     * password.
     */
    private ContentValues buildBleValues(Sensor sensor) {
        ContentValues values = new ContentValues();
        BluetoothLEConfig config = sensor.getBluetoothLEConfig();
        if (config != null) {
            values.put("password", config.getPassword());
        }

        fillSensorValues(sensor, values);

        return values;
    }

    private ContentValues buildBluetoothValues(Sensor sensor) {
        ContentValues values = new ContentValues();
        BluetoothConfig config = sensor.getBluetoothConfig();
        if (config != null) {
            values.put("password", config.getPassword());
        }

        fillSensorValues(sensor, values);

        return values;
    }

    /**
     * Shared by every interface type. putSensorStateValues reads the address that this method puts
     * first, so the address must stay ahead of the state step.
     */
    private void fillSensorValues(Sensor sensor, ContentValues values) {
        // A null or empty address gets a placeholder identity built from the sensor id: id 42
        // gives address and serial "dynamic_42". Only these rows get modelId and customerId, which
        // are the columns findByModelAndCompanyId searches.
        boolean hasAddress = sensor.getAddress() != null && !sensor.getAddress().isEmpty();
        if (hasAddress) {
            values.put("address", sensor.getAddress());
            values.put("serialNumber", sensor.getSerialNumber());
        } else {
            values.put("address", "dynamic_" + sensor.getId());
            values.put("serialNumber", "dynamic_" + sensor.getId());
            values.put("modelId", sensor.getDeviceModel());
            values.put("customerId", sensor.getCustomerId());
        }

        values.put("deviceModel", sensor.getModel());
        values.put("deviceType", sensor.getType());

        // The display name is derived from the model, then the class name, then a generic label;
        // see buildDeviceName.
        values.put("name",
                buildDeviceName(sensor.getModel(), sensor.getDeviceClassName(), sensor.getType()));
        values.put("deviceClassName", sensor.getDeviceClassName());

        values.put("sensorId", sensor.getId());
        Boolean decodeData = sensor.getDecodeData();
        // A null decodeData defaults to enabled (1); only an explicit false stores 0.
        values.put("decodeData", (decodeData == null || decodeData == true) ? 1 : 0);
        Boolean uploadDecodedData = sensor.getUploadDecodedData();
        String platformVersion;
        // An explicit uploadDecodedData wins. When it is null, the flag is 1 only if the named
        // system property is non-null and non-empty, and 0 otherwise.
        values.put(
                "uploadDecodedData",
                uploadDecodedData != null ? (uploadDecodedData ? 1 : 0)
                        : ((platformVersion = SecureRequestAdapter.RequestReader
                                .getSystemProperty("ro.qm8009.version")) != null && !platformVersion.isEmpty()) ? 1 : 0);
        // Null filter flags default to 0, unlike decodeData, which defaults to 1.
        values.put("filterInvalidFrames", sensor.getFilterInvalidPackets() != null ? (sensor.getFilterInvalidPackets() ? 1 : 0) : 0);
        values.put("filterInvalidReadings", sensor.getFilterInvalidReadings() != null ? (sensor.getFilterInvalidReadings() ? 1 : 0) : 0);

        TimeSetType schedule = sensor.getTimeSetType();

        // A null schedule leaves timeSetType and timeSetFrequency out of the values. The frequency
        // is written only for SCHEDULED with a non-null frequency, so an update of any other type
        // leaves the stored frequency as it was.
        if (schedule != null ) {
            values.put("timeSetType", schedule.getValue());
            if (schedule == TimeSetType.SCHEDULED && sensor.getTimeSetFrequency() != null) {

                values.put("timeSetFrequency", sensor.getTimeSetFrequency());

            }

        }

        // Configs and state are added last; the state step depends on the address put above.
        putSensorConfigs(sensor, values);
        putSensorStateValues(sensor, values);
    }

    /**
     * A null config list leaves both sensorConfig and heartbeatInteval out of the values.
     */
    private static void putSensorConfigs(Sensor sensor, ContentValues values) {
        ArrayList<SensorConfig> configs = sensor.getSensorConfigs();
        if (configs != null) {
            putConfigEntries(values, configs);
        }
    }

    /**
     * Splits the configs. Every HEART_BEAT_INTERVAL entry writes its own column, so the last one
     * wins. All other entries become JSON objects with key, value and target ordinal. The array is
     * always written, so a list holding only a heartbeat entry stores "[]".
     */
    private static void putConfigEntries(ContentValues values, ArrayList<SensorConfig> configs) {
        JSONArray configArray = new JSONArray();
        for (SensorConfig config : configs) {
            if (!HEART_BEAT_INTERVAL.equals(config.getKey())) {
                JSONObject configEntry = new JSONObject();
                try {
                    configEntry.put("key", config.getKey());
                    // The value is stored as a JSON number; readDevice reads it back with
                    // getString, which returns its decimal text.
                    configEntry.put("value", config.getLongValue());
                    // The target is stored by enum ordinal and read back with fromOrdinal, so
                    // reordering ConfigTarget constants changes the meaning of rows already
                    // stored.
                    configEntry.put("target", config.getTarget().ordinal());

                    configArray.put(configEntry);
                } catch (JSONException e) {
                    // An entry that fails is skipped and the rest of the array is still written.
                    Logger.w("DeviceManager", "failed to parse sensor configuration",  e);
                }
            } else {
                values.put("heartbeatInteval", config.getLongValue());
            }
        }
        values.put("sensorConfig", configArray.toString());
    }

    private void putSensorStateValues(Sensor sensor, ContentValues values) {
        SensorState state = sensor.getSensorState();
        if(state == null) {
            return;
        }

        // Looks up the state already stored under the address just placed in values. A new
        // dynamic_ address has no row yet, so the comparison time is 0.
        SensorState currentState = getSensorState(values.getAsString("address"));
        long currentStateTime = currentState != null ? currentState
                .getTimestamp() : 0;

        // Timestamp 0 requests a clear: state becomes "" and time 0. Otherwise only a strictly
        // newer timestamp is written. With stored time 1000, incoming 900 or 1000 is ignored and
        // 1001 is written.
        if (state.getTimestamp() == 0) {
            Logger.i("DeviceManager", "clearing sensor state");
            values.put("sensorState", "");
            values.put("sensorStateTime", 0);
        } else if (state.getTimestamp() > currentStateTime) {
            ConversionUtil.putSensorState(state, values);
        } else {
            Logger.i("DeviceManager", String.format(Locale.US, "rececived stale state for %d, ignoring", sensor.getId()));
        }
    }

    /**
     * Deletes every device row with this sensorId; the class row is kept.
     */
    public void removeSensor(Sensor sensor) {
        String id = Long.toString(sensor.getId()) ;
        deleteSensorRows("sensorId=?", new String[] { id });
    }

    public void removeSensors(Set<Sensor> sensors) {

        // A null or empty set returns early, so an empty selection never reaches delete.
        if (sensors == null || sensors.size() == 0)
            return;

        String[] params = new String[sensors.size()];
        StringBuffer selectionBuffer = new StringBuffer();
        int index = 0;
        // Builds one OR term per sensor: three sensors give "sensorId=? OR sensorId=? OR
        // sensorId=?" with three bound ids, and params has exactly one slot per term.
        for (Iterator<Sensor> iterator = sensors.iterator(); iterator.hasNext();) {
            Sensor sensor = iterator.next();
            if (index == 0) {
                selectionBuffer.append("sensorId=?");
                params[index++] = Integer.toString(sensor.getId());
            } else {
                selectionBuffer.append(" OR sensorId=?");
                params[index++] = Integer.toString(sensor.getId());
            }
        }

        String selection = selectionBuffer.toString();
        Logger.v("DeviceManager", "delete " + selection + "--" + Arrays.toString(params));
        deleteSensorRows(selection, params);
    }

    private void deleteSensorRows(String selection, String[] params) {
        // The deleted count is only logged; callers receive no result.
        int deleted = context.getContentResolver().delete(devicesUri, selection, params);
        Logger.v("DeviceManager", "# of sensors deleted " +  deleted);
    }

    public void deleteAllDevices() {

        // A null selection deletes every device row; class rows stay.
        int deleted = context.getContentResolver().delete(devicesUri, null, null);
        Logger.v("DeviceManager", "# of devices deleted " +  deleted);
    }

    /**
     * Tries the model first, then the class name. With a null model, a class name containing no
     * known keyword and type "Scale", the result is "Unknown Scale".
     */
    private static String buildDeviceName(String modelName, String deviceClassName, String type) {
        String defaultName = "Unknown " + type;
        String name = vendorName(modelName, type);

        if (name == null) {
            name = vendorName(deviceClassName, type);
        }

        if (name != null) {
            return name;
        }

        return defaultName;
    }

    /**
     * Lower-cased substring match where the first matching branch wins, so a source containing two
     * keywords takes the label of the earlier branch. The short keyword "and" matches inside
     * longer words, so any source with those letters and no earlier keyword gets that branch's
     * label.
     */
    private static String vendorName(String source, String type) {
        if (source == null) {
            return null;
        }

        // Locale.US keeps lower-casing the same whatever the device's default locale is.
        source = source.toLowerCase(Locale.US);
        if (source.contains("nonin")) {
            return "Nonin " + type;
        } else if (source.contains("fora")) {
            return "Fora " + type;
        } else if (source.contains("zephyr")) {
            return "Zephyr " + type;
        } else if (source.contains("asthmapolis")) {
            return "Asthmapolis " + type;
        } else if (source.contains("entra")) {
            return "Entra " + type;
        } else if (source.contains("choicemmed")) {
            return "ChoiceMMed " + type;
        } else if (source.contains("mir")) {
            return "MirSpirotel " + type;
        } else if (source.contains("omron")) {
            return "Omron " + type;
        } else if (source.contains("a&d") || source.contains("and")) {
            return "A&D " + type;
        } else if (source.contains("continua")) {
            return "Continua " + type;
        } else if (source.contains("propeller")) {
            return "PropellerHealth " + type;
        } else if (source.contains("idt")) {
            return "IDT " + type;
        } else if (source.contains("impak")) {
            return "DayPak " + type;
        } else if (source.contains("polymap")) {
            return "Polymap " + type;
        } else if (source.contains("wgn") || source.contains("walgreens")) {
            return "Walgreens " + type;
        } else if (source.contains("nipro")) {
            return "Nipro " + type;
        } else if (source.contains("roche")) {
            return "Roche " + type;
        } else if (source.contains("jnj")) {
            return "J&J " + type;
        } else if (source.contains("massstorage")) {
            return "Mass Storage " + type ;
        } else if (source.contains("striiv")) {
            return "Striiv " + type ;
        }

        return null;
    }

    /**
     * Holds no resources: every call opens and closes its own cursor. NetworkService calls both
     * when it is destroyed.
     */
    public void stop() {
    }

    public void close() {
    }

    public MedicalDevice findBySensorId(int sensorId) {
        // Returns the first row with this sensorId, or null when there is none.
        MedicalDevice device = queryDevice("sensorId=?",
                new String[] {
                        Integer.toString(sensorId)
                });
        return device;
    }

    public MedicalDevice findByAddress(String address) {

        // Returns the first row with this exact address, or null.
        MedicalDevice device = queryDevice("address=?", new String[] {
                address
        });

        return device;
    }

    public MedicalDevice findByModelAndCompanyId(int modelId, int customerId) {
        // Only matches rows that stored modelId and customerId, which fillSensorValues writes for
        // sensors without an address.
        MedicalDevice device = queryDevice("modelId=? and customerId=?", new String[] {
                Integer.toString(modelId), Integer.toString(customerId)
        });
        return device;
    }

    /**
     * Builds a Sensor holding only the id so that removeSensor's sensorId delete can be reused.
     * That removes every row sharing the sensorId, not only the row with this address.
     */
    public void removeByAddress(String address) {
        MedicalDevice device = findByAddress(address);

        if (device != null) {
            Sensor sensor = new Sensor();
            // sensorId is read as a long and narrowed to int for Sensor.setId.
            sensor.setId((int) device.sensorId);
            removeSensor(sensor);
        }

    }

    /**
     * Like every set-returning find method, this returns an empty set, not null, when the provider
     * gives no cursor or no rows.
     */
    public Set<MedicalDevice> findByAdapter(String adapterClassName) {

        String where = "deviceAdapter=?";
        String[] whereArgs = new String[] {
                adapterClassName
        };
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns, where,
                whereArgs, null);
        if (cursor == null)
            return devices;

        // The do-while reads the first row, which moveToFirst has already positioned, before
        // advancing.
        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    /**
     * Only the first row is read and any further matches are ignored. Returns null when there is
     * no cursor or no row.
     */
    private MedicalDevice queryDevice(String where, String params[]) {
        MedicalDevice medicalDevice = null;
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns, where,
                params, null);
        if (cursor == null)
            return null;
        if (cursor.moveToFirst()) {
            medicalDevice = readDevice(cursor);
        }
        cursor.close();

        return medicalDevice;
    }

    public Set<MedicalDevice> findAll() {

        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // All device rows, read through the shared projection and readDevice.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns, null, null,
                null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findContinuaDevices() {
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // Matches rows whose isContinua flag is 1, the value addContinuaDeviceClass writes.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "isContinua=?", new String[] {
                        "1"
                },
                null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findAllBleDevices() {
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // Matches rows whose isBle flag is 1, the value addBleDeviceClass writes.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "isBle=?", new String[] {
                        "1"
                }, null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findAllUsbDevices() {
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // The USB interfaceType code is bound as a string argument.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "interfaceType=?",
                new String[] {
                        Integer.toString(VirtualHubProvider.InterfaceType.USB.getCode())
                }, null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findAlwaysOnBleDevices() {
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // BLE rows flagged always-on. findAutoConnectBleDevices selects the BLE rows with the flag
        // at 0, so between them the two cover BLE rows whose flag is 0 or 1.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "isBle=? and isAlwaysOn=?",
                new String[] {
                        "1", "1"
                }, null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findAutoConnectBleDevices() {
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // BLE rows whose isAlwaysOn is 0, the complement of findAlwaysOnBleDevices within BLE
        // rows.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "isBle=? and isAlwaysOn=?",
                new String[] {
                        "1", "0"
                }, null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findSlaves() {
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // Rows whose class marked them as slave.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "isSlave=?", new String[] {
                        "1"
                }, null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findMasters() {
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();
        // Rows whose class marked them as master.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "isMaster=?", new String[] {
                        "1"
                }, null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findUsbDevicesByVidPid(int vid, int pid) {

        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();

        // the vid and pid fields are appended together in the address field
        StringBuilder sb = new StringBuilder();
        // %04x gives four lower-case hex digits, zero-padded: vid 4660 and pid 10 make the pattern
        // "1234:000a:%", which matches any address that starts with those two fields.
        sb.append(String.format("%04x", vid));
        sb.append(":");
        sb.append(String.format("%04x", pid));
        sb.append(":");
        sb.append("%");

        String pattern = sb.toString();

        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "interfaceType=? and address like ? COLLATE NOCASE", new String[] {
                        Integer.toString(VirtualHubProvider.InterfaceType.USB.getCode()), pattern
                }, null);
        if (cursor == null) {
            return devices;
        }

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findUsbDevicesByInterfaceClass(int interfaceClass) {

        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();

        // Matches the exact usbDeviceClass value among USB rows only.
        Cursor cursor = context.getContentResolver().query(devicesUri, deviceColumns,
                "interfaceType=? and usbDeviceClass=?", new String[] {
                        Integer.toString(VirtualHubProvider.InterfaceType.USB.getCode()), Integer.toString(interfaceClass)
                }, null);
        if (cursor == null) {
            return devices;
        }

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    public Set<MedicalDevice> findExplicitBondingDevices() {

        // get the bluetooth device classes that require explicit bonding
        Set<MedicalDevice> devices = new HashSet<MedicalDevice>();

        // First of two queries: it collects the names of bluetooth classes that need explicit
        // bonding. The second query then selects the devices in those classes.
        Cursor cursor = context.getContentResolver().query(deviceClassesUri, deviceClassColumns,
                "interfaceType=? and  requiresExplicitBonding=?",
                new String[] {
                Integer.toString(VirtualHubProvider.InterfaceType.BLUETOOTH.getCode()), "1",
        }, null);

        if (cursor == null)
            return devices;

        // The array is sized to the row count, so each class name fills exactly one slot.
        String[] deviceClassNames = new String[cursor.getCount()];
        int index = 0;
        if (cursor.moveToFirst()) {
            do {
                String className = cursor.getString(cursor
                        .getColumnIndex("deviceClassName"));
                deviceClassNames[index++] = className;
            } while (cursor.moveToNext());
        }
        cursor.close();

        // One placeholder per class name, so two names give "(?,?)". The names are bound as
        // arguments, not spliced into the SQL.
        StringBuilder placeholders = new StringBuilder
                ();
        placeholders.append("(");
        for (int i = 0; i < deviceClassNames.length; i++) {
            placeholders.append("?");
            if (i < deviceClassNames.length - 1) {
                placeholders.append(",");
            }
        }
        placeholders.append(")");
        String where = "devices.deviceClassName"
                + " IN " + placeholders.toString();

        Logger.d("DeviceManager", " query to get explicit bonding devices " + where + " "
                + Arrays.toString(deviceClassNames));

        // The collected names double as the selection arguments, in the same order as the
        // placeholders.
        cursor = context.getContentResolver().query(devicesUri, deviceColumns, where,
                deviceClassNames, null);
        if (cursor == null)
            return devices;

        if (cursor.moveToFirst()) {
            do {
                MedicalDevice device = readDevice(cursor);
                devices.add(device);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return devices;
    }

    /**
     * Null device returns false. The in-memory field is set before the write, so it changes even
     * when the write fails. Success means exactly one row was updated.
     */
    public boolean updateChannel(MedicalDevice device, int channel, boolean enableNotifications) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateChannel !!! MedicalDevice null");
            return false;
        }

        device.channel = channel;

        ContentValues values = new ContentValues();
        values.put("channelNumber", channel);
        // Addresses the row by its _id, so the selection arguments are null.
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id);
        // With notifications disabled, notify=false is added to the row URI for the provider to
        // read.
        if (!enableNotifications) {
            uri = uri.buildUpon().appendQueryParameter("notify", "false").build();
        }
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public boolean updateBondStatus(MedicalDevice device, boolean bonded, boolean enableNotifications) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateBondStatus !!! MedicalDevice null");
            return false;
        }

        // Like channel above, bonded is set locally first. readDevice later treats any positive
        // stored value as bonded.
        device.bonded = bonded;

        ContentValues values = new ContentValues();
        values.put("isBonded", bonded);
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id);
        if (!enableNotifications) {
            uri = uri.buildUpon().appendQueryParameter("notify", "false").build();
        }
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public boolean updateLastSeenTime(MedicalDevice device, long lastSeen, boolean enableNotifications) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateLastSeenTime !!! MedicalDevice null");
            return false;
        }

        // Same pattern as updateChannel: local field first, then a single-column write to the row
        // at device._id.
        device.lastSeenTime = lastSeen;

        ContentValues values = new ContentValues();
        values.put("lastSeenTime", lastSeen);
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id);
        if (!enableNotifications) {
            uri = uri.buildUpon().appendQueryParameter("notify", "false").build();
        }
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public boolean updateLastSuccessfulDisconnectTime(MedicalDevice device, long time, boolean enableNotifications) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateLastSuccessfulDisconnectTime !!! MedicalDevice null");
            return false;
        }

        // Local field first, then the write; the return value reports whether exactly one row
        // changed.
        device.lastSuccessfulDisconnectTime = time;

        ContentValues values = new ContentValues();
        values.put("lastSuccessfulDisconnectTime", time);
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id);
        if (!enableNotifications) {
            uri = uri.buildUpon().appendQueryParameter("notify", "false").build();
        }
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public boolean updateLastUnsuccessfulDisconnectTime(MedicalDevice device, long time, boolean enableNotifications) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateLastSuccessfulDisconnectTime !!! MedicalDevice null");
            return false;
        }

        // Same single-column pattern, writing the unsuccessful-disconnect time.
        device.lastUnsuccessfulDisconnectTime = time;

        ContentValues values = new ContentValues();
        values.put("lastUnsuccessfulDisconnectTime", time);
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id);
        if (!enableNotifications) {
            uri = uri.buildUpon().appendQueryParameter("notify", "false").build();
        }
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public boolean updateLastReadingTime(MedicalDevice device, long lastReading, boolean enableNotifications) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateLastReadingTime !!! MedicalDevice null");
            return false;
        }

        // Same single-column pattern, writing the last reading time.
        device.lastReadingTime = lastReading;

        ContentValues values = new ContentValues();
        values.put("lastReadingTime", lastReading);
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id);
        if (!enableNotifications) {
            uri = uri.buildUpon().appendQueryParameter("notify", "false").build();
        }
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public boolean updateLastConnectAttemptTime(MedicalDevice device, long lastConnectionAttempt) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateLastConnectAttemptTime !!! MedicalDevice null");
            return false;
        }

        device.lastConnectAttemptTime = lastConnectionAttempt;

        ContentValues values = new ContentValues();
        values.put("lastConnectAttemptTime", lastConnectionAttempt);
        // Always sends notify=false; this method has no parameter for enabling notifications.
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id).buildUpon().appendQueryParameter("notify", "false").build();
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public boolean updateLastSetDateTime(MedicalDevice device, long lastTimeTimeSet) {
        if (device == null) {
            Logger.e("DeviceManager", "!!! Failed to updateLastSetDateTime !!! MedicalDevice null");
            return false;
        }

        device.lastTimeSet = lastTimeTimeSet;

        ContentValues values = new ContentValues();
        values.put("lastSetDateTime", lastTimeTimeSet);
        // Like updateLastConnectAttemptTime, this always sends notify=false.
        Uri uri = ContentUris.withAppendedId(devicesUri, device._id).buildUpon().appendQueryParameter("notify", "false").build();
        int updated = context.getContentResolver().update(uri, values, null, null);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    /**
     * Writes cool-off time on the class row with this name. Returns true only when exactly one row
     * changed, so a missing class gives false.
     */
    public boolean updateCoolOffTime(String className, int coolOffTime) {
        ContentValues values = new ContentValues();
        values.put("auto_connect_cool_off_time", coolOffTime);

        String where = "deviceClassName=?";
        String[] selectionArgs = new String[] {
                className
        };
        int updated = context.getContentResolver()
                .update(deviceClassesUri, values, where, selectionArgs);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    public void updateSensors(Set<Sensor> sensors) {
        // Updates sensors one at a time. A failure is only logged inside updateSensor and the loop
        // continues.
        for (Iterator<Sensor> iterator = sensors.iterator(); iterator.hasNext();) {
            Sensor sensor = iterator.next();
            updateSensor(sensor);
        }
    }

    public void updateSensor(Sensor sensor) {
        // Mirrors addSensor but updates by sensorId. A sensor without an existing row is not
        // inserted; the zero-row update is only logged.
        if (!hasDeviceClass(sensor)) {
            DiagnosticService.addDiagnosticRequest(context,
                    DiagnosticEventType.SENSOR_NOT_SUPPORTED_DA_MISSING,
                    "Device class for device " + sensor.getAddress() + "(" + sensor.getDeviceClassName() +") not supported!");
        }

        switch (sensor.getSensorInterfaceType()) {
            case BLUETOOTH:
                BluetoothConfig btConfig = sensor.getBluetoothConfig();
                if (btConfig != null && btConfig.getPollInterval() > 0) {
                    if(!updatePollInterval(sensor.getDeviceClassName(),
                            btConfig.getPollInterval() * 1000l, false)) {
                        Logger.e("DeviceManager", "Failed to update poll interval for " + sensor.getId());
                    }
                } else {
                    Logger.w("DeviceManager", "Bluetooth config is not valid");
                }
                // Values come from the same builder addSensor uses, so the written columns match
                // those of an insert.
                ContentValues btValues = buildBluetoothValues(sensor);
                String selection = "sensorId=?";
                String[] selectionArgs = new String[] {
                        sensor.getId().toString()
                };
                // A count of 1 is success; 0 or more than one logs an error.
                boolean btUpdateSuccessFull = context.getContentResolver().update(devicesUri, btValues, selection, selectionArgs) == 1;
                if (!btUpdateSuccessFull) {
                    Logger.e("DeviceManager", "!!! Failed to update sensor !!! " + sensor.getId());
                }
                break;
            case BLUETOOTHLE:
                // The BLE path applies poll interval and CONN_INTERVAL overrides inside
                // updateBleSensor before writing.
                boolean updateSuccessFull = updateBleSensor(sensor);
                if (!updateSuccessFull) {
                    Logger.e("DeviceManager", "!!! Failed to update sensor !!! " + sensor.getId());
                }
                break;
            case USB:
                boolean usbUpdateSuccessFull = updateUsbSensor(sensor);
                if (!usbUpdateSuccessFull) {
                    Logger.e("DeviceManager", "!!! Failed to update sensor !!! " + sensor.getId());
                }
                break;
            default:
                Logger.w("DeviceManager", "!!! Unsupported sensor type !!!");
                break;
        }
    }

    /**
     * Same order as addSensor's USB branch: base poll interval, overrides, then an update by
     * sensorId instead of an insert.
     */
    private boolean updateUsbSensor(Sensor sensor) {
        UsbConfig config = sensor.getUsbConfig();
        if (config != null && config.getPollInterval() > 0) {
            if (!updatePollInterval(sensor.getDeviceClassName(),
                    config.getPollInterval() * 1000l, false)) {
                Logger.e("DeviceManager", "Failed to update poll interval for " + sensor.getId());
            }
        } else {
            Logger.w("DeviceManager", "bluetooth Usb config is not valid");
        }
        applyConnIntervalOverrides(sensor);
        ContentValues values = buildUsbValues(sensor);
        String selection = "sensorId=?";
        String[] selectionArgs = new String[] {
                sensor.getId().toString()
        };
        int updated = context.getContentResolver().update(devicesUri, values,
                selection, selectionArgs);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    /**
     * Same order as addBleSensor, ending in an update by sensorId.
     */
    private boolean updateBleSensor(Sensor sensor) {
        BluetoothLEConfig config = sensor.getBluetoothLEConfig();
        if (config != null && config.getPollInterval() > 0) {
            if (!updatePollInterval(sensor.getDeviceClassName(),
                    config.getPollInterval() * 1000l, false)) {
                Logger.e("DeviceManager", "Failed to update poll interval for " + sensor.getId());
            }
        } else {
            Logger.w("DeviceManager", "bluetooth LE config is not valid");
        }
        applyConnIntervalOverrides(sensor);
        ContentValues values = buildBleValues(sensor);
        String selection = "sensorId=?";
        String[] selectionArgs = new String[] {
                sensor.getId().toString()
        };
        int updated = context.getContentResolver().update(devicesUri, values,
                selection, selectionArgs);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    /**
     * Writes pollInteval on the class row with this name. With overrideCoolOffTime the same value
     * also becomes the cool-off time. Returns true only when exactly one class row changed.
     */
    private boolean updatePollInterval(String className, Long pollInterval,
            boolean overrideCoolOffTime) {
        String selection = "deviceClassName=?";
        String[] selectionArgs = new String[] {
                className
        };
        ContentValues values = new ContentValues();
        values.put("pollInteval", pollInterval);
        if (overrideCoolOffTime) {
            values.put("auto_connect_cool_off_time", pollInterval);
        }

        int updated = context.getContentResolver()
                .update(deviceClassesUri, values, selection, selectionArgs);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the state read from the first row with this address, or null when there is no cursor
     * or no row.
     */
    public SensorState getSensorState(String address) {

        String[] projections = new String[] {
                "sensorState", "sensorStateTime"
        };
        String where = "address=?";
        String[] selectionArgs = new String[] {
                address
        };

        Cursor cursor = context.getContentResolver().query(devicesUri, projections, where,
                selectionArgs, null);
        if (cursor == null)
            return null;

        SensorState state = null;
        if (cursor.moveToFirst()) {
            state = ConversionUtil.readSensorState(cursor);
        }
        cursor.close();
        return state;
    }

    /**
     * Writes the state unconditionally, without the timestamp check of putSensorStateValues, and
     * always with notify=false. True only when exactly one row has this address.
     */
    public boolean updateSensorState(String address, SensorState state) {
        String selection = "address=?";
        String[] selectionArgs = new String[] {
                address
        };

        ContentValues values = new ContentValues();
        ConversionUtil.putSensorState(state, values);

        Uri uri = devicesUri.buildUpon().appendQueryParameter("notify", "false").build();
        int updated = context.getContentResolver().update(uri, values, selection, selectionArgs);
        if (updated == 1) {
            return true;
        }
        return false;
    }

    /**
     * Builds a MedicalDevice from the cursor's current row by looking up each column by name; the
     * cursor must already be on a row.
     */
    private static MedicalDevice readDevice(Cursor cursor) {

        MedicalDevice device = new MedicalDevice();
        device._id = cursor.getLong(cursor.getColumnIndex("_id"));
        device.sensorId = cursor.getLong(cursor.getColumnIndex("sensorId"));
        device.serialNumber = cursor.getString(cursor.getColumnIndex("serialNumber"));
        device.address = cursor.getString(cursor.getColumnIndex("address"));
        device.bonded = cursor.getInt(cursor.getColumnIndex("isBonded")) > 0;
        device.channel = cursor.getInt(cursor.getColumnIndex("channelNumber"));
        device.channelMode = cursor.getInt(cursor.getColumnIndex("channelMode"));
        device.discreteAdapterClassName = cursor.getString(cursor.getColumnIndex("deviceAdapter"));
        // active comes from isContinua and ready from isBle; any positive value counts as true.
        device.active = cursor.getInt(cursor.getColumnIndex("isContinua")) > 0;
        device.ready = cursor.getInt(cursor.getColumnIndex("isBle")) > 0;
        device.insecure = cursor.getInt(cursor.getColumnIndex("isInsecure")) > 0;
        device.master = cursor.getInt(cursor.getColumnIndex("isMaster")) > 0;
        device.name = cursor.getString(cursor.getColumnIndex("name"));
        device.password = cursor.getString(cursor.getColumnIndex("password"));
        // A password that is not a plain integer gives pin 0, whether it is null or text such as
        // "12a4".
        try {
            device.pin = Integer.parseInt(device.password);
        } catch (NumberFormatException e) {
            device.pin = 0;
        }
        device.pollingInterval = cursor.getLong(cursor.getColumnIndex("pollInteval"));
        device.coolOffTime = cursor.getLong(cursor.getColumnIndex("auto_connect_cool_off_time"));
        device.heartBeatInterval = cursor.getLong(cursor.getColumnIndex("heartbeatInteval"));
        // A stored heartbeat of 0 is replaced by AlarmManager.INTERVAL_HALF_DAY, twelve hours in
        // milliseconds.
        if (device.heartBeatInterval == 0) {
            device.heartBeatInterval = AlarmManager.INTERVAL_HALF_DAY;
        }

        device.serviceName = cursor.getString(cursor.getColumnIndex("serviceName"));
        device.slave = cursor.getInt(cursor.getColumnIndex("isSlave")) > 0;
        device.alwaysOn = cursor.getInt(cursor.getColumnIndex("isAlwaysOn")) > 0;
        device.requiresDiscovery = cursor.getInt(cursor.getColumnIndex("requiresDiscovery")) > 0;
        device.uuidLeastSigBits = cursor.getLong(cursor.getColumnIndex("uuidLsbs"));
        device.uuidMostSigBits = cursor.getLong(cursor.getColumnIndex("uuidMsbs"));
        device.uuidString = cursor.getString(cursor.getColumnIndex("uuidString"));
        device.lastReadingTime = cursor.getLong(cursor.getColumnIndex("lastReadingTime"));
        device.lastSeenTime = cursor.getLong(cursor.getColumnIndex("lastSeenTime"));
        device.lastSuccessfulDisconnectTime = cursor.getLong(cursor.getColumnIndex("lastSuccessfulDisconnectTime"));
        device.lastUnsuccessfulDisconnectTime = cursor.getLong(cursor.getColumnIndex("lastUnsuccessfulDisconnectTime"));
        device.lastConnectAttemptTime = cursor.getLong(cursor
                .getColumnIndex("lastConnectAttemptTime"));
        device.lastTimeSet = cursor.getLong(cursor.getColumnIndex("lastSetDateTime"));
        int index = cursor.getColumnIndex("timeSetType");
        // A stored value that fromValue does not recognise maps to null and then to NEVER.
        device.timeSyncMode = TimeSetType.fromValue(cursor.getInt(index));
        if (device.timeSyncMode == null) {
            device.timeSyncMode = TimeSetType.NEVER;
        }

        device.timeSyncIntervalHours = cursor.getLong(cursor.getColumnIndex("timeSetFrequency"));
        device.frameFilterEnabled = cursor.getInt(cursor.getColumnIndex("filterInvalidFrames")) > 0;
        device.dataFilterEnabled = cursor.getInt(cursor.getColumnIndex("filterInvalidReadings")) > 0;
        device.requiresSNVerification = cursor.getInt(cursor.getColumnIndex("verifySerialNum")) > 0;
        device.interfaceType = VirtualHubProvider.InterfaceType.fromCode(cursor.getInt(cursor.getColumnIndex("interfaceType")));
        device.usbDeviceClass = cursor.getInt(cursor.getColumnIndex("usbDeviceClass"));
        // These two flags need exactly 1, while the other flags accept any positive value.
        device.decodeDataEnabled = cursor.getInt(cursor.getColumnIndex("decodeData")) == 1;
        device.uploadDecodedDataEnabled = cursor.getInt(cursor.getColumnIndex("uploadDecodedData")) == 1;

        // Rebuilds the config list written by putConfigEntries. Heartbeat entries were stored in
        // their own column, so they never appear here.
        String configJson = cursor.getString(cursor.getColumnIndex("sensorConfig"));
        if (configJson != null) {
            try {
                JSONArray array = new JSONArray(configJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject configEntry = array.getJSONObject(i);
                    String key = configEntry.getString("key");
                    String value = configEntry.getString("value");
                    ConfigTarget target = ConfigTarget.fromOrdinal(configEntry.getInt("target"));
                    SensorConfig config = new SensorConfig();
                    config.setKey(key);
                    config.setTarget(target);
                    // The value becomes the bytes of its decimal text in the platform default
                    // charset: 5000 gives the bytes of "5000".
                    config.setValue(value.getBytes());
                    device.sensorConfig.add(config);
                }
            } catch (JSONException e) {
                Logger.w("DeviceManager", "failed to read sensor config from persistence", e);
            }
        }

        return device;
    }
}
