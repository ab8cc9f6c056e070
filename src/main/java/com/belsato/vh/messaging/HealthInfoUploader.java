/*
 * Builds and sends a health report for the hub as a HEALTH_INFO message. createMessage calls
 * buildHealthReport, which stamps the current time and the trigger reason, and buildDeviceInfo
 * fills in platform, network and Bluetooth state. It then adds one summary per known device, with
 * its pending readings, commands and command responses. Scheduled reports also carry alert
 * summaries, built by moving status-3 diagnostic rows to status 4 and pairing each summary with
 * its newest status-4 log. The upload result is kept in the uploading flag through the wrapped
 * listener.
 */
package com.belsato.vh.messaging;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;

import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.content.diagnostics.Severity;
import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.codec.EventAdapter;
import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.device.model.AlertSummary;
import com.belsato.vh.device.model.AndroidPackage;
import com.belsato.vh.device.model.Compression;
import com.belsato.vh.device.model.FileSystemInfo;
import com.belsato.vh.device.model.HealthData;
import com.belsato.vh.device.model.HealthInfo;
import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.device.model.SensorHealthData;
import com.belsato.vh.device.model.UploadReason;
import com.belsato.vh.codec2.TimeOffset;
import com.belsato.vh.diagnostics.request.DiagnosticRequest;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.service.VirtualHub;
import com.belsato.vh.utility.DeviceUtils;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.NetworkUtils;
import com.belsato.vh.utility.ReadingParser;

import java.util.ArrayList;
import java.util.Set;

public final class HealthInfoUploader extends NetworkTask {
    /**
     * The reason passed to the constructor; it is copied into the report and decides whether alert
     * summaries are added.
     */
    private UploadReason trigger;

    /**
     * Starts false, becomes true after a successful send and false again after a failure.
     */
    private boolean uploading = false;

    public HealthInfoUploader(
            EventUploadCallback defaultCallback,
            Context context,
            NetworkService service,
            UploadReason tp) {
        super(context, service);
        // onSuccess() sets the uploading flag and onFailure(int, String) clears it. Both then
        // forward to the default listener.
        this.listener = new DeviceInterface() {
            @Override
            public final void onSuccess() {
                HealthInfoUploader.this.setUploading(true);
                HealthInfoUploader.this.defaultListener.onSuccess();
            }

            @Override
            public final void onFailure(int eventId, String description) {
                HealthInfoUploader.this.setUploading(false);
                HealthInfoUploader.this.defaultListener.onFailure(eventId, description);
            }
        };
        this.trigger = tp;
    }

    @Override
    public final Message2 createMessage(Context context) {
        // The message is built from this.context, the one given to the constructor, not from the
        // method argument.
        Message2 m = ReadingParser.newRequest(MessageType2.HEALTH_INFO);
        m.setHealthInfo(this.buildHealthReport(this.context));
        return m;
    }

    public final HealthInfo buildHealthReport(Context context) {
        int gmtOffsetMinutes = NetworkService.getGmtOffsetInMinutes();
        TimeOffset timeOffset = new TimeOffset();
        // Epoch milliseconds are divided by 1000, so the report time is in whole seconds.
        timeOffset.setTime(System.currentTimeMillis() / 1000L);
        timeOffset.setOffset(gmtOffsetMinutes);

        HealthInfo healthInfo = new HealthInfo();
        healthInfo.setTime(timeOffset);
        healthInfo.setType(trigger);
        healthInfo.setHealthData(buildDeviceInfo(context, trigger));
        return healthInfo;
    }

    private HealthData buildDeviceInfo(Context context, UploadReason type) {
        HealthData device = new HealthData();
        device.setMake(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        device.setOs("Android");
        device.setSoftwareVersion(Build.VERSION.RELEASE);
        device.setFirmwareVersion(Build.DISPLAY);
        device.setHubVersion(VirtualHub.getVersion());
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so 90500 ms gives
        // an uptime of 90 seconds.
        device.setUptime(SystemClock.elapsedRealtime() / 1000);
        device.setGmtOffset(NetworkService.getGmtOffsetInMinutes());
        device.setWifiEnabled(NetworkUtils.isWifiConnected(context));
        device.setBluetoothEnabled(BluetoothCodec.BluetoothReader.isBluetoothEnabled(context));

        // The constant is on the left of equals only after the null check, so a null trigger
        // simply skips the summaries.
        if (type != null && type.equals(UploadReason.SCHEDULED)) {
            // Alert summaries are only sent with scheduled uploads
            ArrayList<AlertSummary> alerts = buildAlertSummaries(context);
            device.setAlertSummaries(alerts);
        }

        // Devices/Sensors/Dynamic Devices
        DeviceManager devMgr = new DeviceManager(context);
        Set<MedicalDevice> devices = devMgr.findAll();
        // Sized to the device count, since each device adds exactly one summary.
        ArrayList<SensorHealthData> deviceSummaries = new ArrayList<SensorHealthData>(devices.size());
        // The offset is read once, so every device summary in one report uses the same value.
        int gmtOffset = NetworkService.getGmtOffsetInMinutes();
        for (MedicalDevice device2 : devices) {
            deviceSummaries.add(buildDeviceSummary(context, gmtOffset, device2));
        }
        device.setSensorHealthDatas(deviceSummaries);

        // Extra device info (only for the QM8009)
        String boardVersion = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
        // The extra fields are added only when the board property is present and non-empty;
        // otherwise they stay unset on the report.
        if (boardVersion != null && !boardVersion.isEmpty()) {
            // Storage Info
            device.setFileSystemInfo(buildStorageInfo());
            // Apps Info
            device.setInstalledPackages(buildInstalledPackages(context));
            // ICCID
            device.setIccid(DeviceUtils.getSimSerial(context));
            // Device IP address
            device.setIpAddress(NetworkUtils.getHubIpAddress());
            // Board Version
            device.setPlatformVersion(SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version"));
        }
        return device;
    }

    /**
     * Builds one entry for each StorageVolume constant in declaration order, taking the name from
     * the constant and the sizes from its getters.
     */
    private static ArrayList buildStorageInfo() {

        ArrayList systems = new ArrayList();
        DeviceUtils.StorageVolume[] volumes;
        int count = (volumes = DeviceUtils.StorageVolume.values()).length;

        for (int i = 0; i < count; ++i) {
            DeviceUtils.StorageVolume volume = volumes[i];
            FileSystemInfo fileSystemInfo = new FileSystemInfo();
            fileSystemInfo.setName(volume.name());
            fileSystemInfo.setSize(volume.getTotalKb());
            fileSystemInfo.setAvailable(volume.getAvailableKb());
            systems.add(fileSystemInfo);
        }

        return systems;
    }

    private static ArrayList buildInstalledPackages(Context context) {
        ArrayList infos = new ArrayList();

        // A package whose version name is null is left out, so the list can be shorter than the
        // enum.
        for (DeviceUtils.AppPackage appPkg : DeviceUtils.AppPackage.values()) {
            String versionName = appPkg.getVersionName(context);
            if (versionName != null) {
                AndroidPackage pkg = new AndroidPackage();
                pkg.setName(appPkg.name());
                pkg.setVersion(versionName);
                pkg.setVersionCode(appPkg.getVersionCode(context));
                infos.add(pkg);
            }
        }

        return infos;
    }

    /**
     * Claims every status-3 diagnostic row by moving it to status 4 and then reports the status-4
     * summaries. After this step, DiagnosticEventUploader's status-3 queries no longer select
     * those rows.
     */
    private ArrayList buildAlertSummaries(Context context) {
        final ArrayList<AlertSummary> alerts = new ArrayList<AlertSummary>();

        // First, move all requests in status 3 to status 4
        ContentValues values = new ContentValues();
        values.put("requestStatus", 4);
        boolean updated = context.getContentResolver().update(
                DiagnosticRequestProvider.RequestsUri.uri,
                values,
                "requestStatus=?" /* where clause */,
                new String[]{Integer.toString(3)} /* arguments */) > 0;
        // When no row was in status 3, the update count is 0 and the method returns an empty list
        // without querying summaries.
        if (updated) {
            // query for all summaries in status 4
            final String[] ALERT_PROJECTION = new String[]{
                    "_id",
                    "eventTotal",
                    "eventType",
                    "eventSeverity",
                    "requestStatus"
            };

            final Cursor cursor = context.getContentResolver()
                    .query(DiagnosticRequestProvider.SummaryUri.uri, ALERT_PROJECTION,
                            "requestStatus=?",
                            new String[]{Integer.toString(4)},
                            null);
            if (cursor != null) {
                // moveToNext on a fresh cursor moves to the first row, so every row is visited and
                // an empty cursor skips the loop.
                while (cursor.moveToNext()) {
                    String severity = cursor.getString(cursor.getColumnIndex("eventSeverity"));
                    String eventType = cursor.getString(cursor.getColumnIndex("eventType"));
                    int count = cursor.getInt(cursor.getColumnIndex("eventTotal"));
                    DiagnosticRequest latestLog = findLatestLog(context, eventType);
                    // A summary is dropped when it has no status-4 request row, or when its type
                    // or severity string does not parse.
                    if (latestLog != null) {
                        DiagnosticEventType alertType = DiagnosticEventType.parse(eventType);
                        Severity sev = Severity.parse(severity);
                        if (alertType != null && sev != null) {
                            AlertSummary summary = new AlertSummary();
                            summary.setAlertSeverityType(DiagnosticEventUploader.toReportSeverity(sev));
                            summary.setAlertType(DiagnosticEventUploader.toReportAlertType(alertType));
                            summary.setCount(count);
                            byte[] snippet = latestLog.getLogSnippet();
                            LogUpload log = new LogUpload();
                            log.setChunk(snippet);
                            log.setEncodingType(Compression.GZIP);
                            summary.setLastLog(log);
                            // The request time is in milliseconds and is divided by 1000 to match
                            // the other report times.
                            long occurrenceTime = latestLog.getRequestTime();
                            TimeOffset lastOccurrence = new TimeOffset();
                            lastOccurrence.setOffset(NetworkService.getGmtOffsetInMinutes());
                            lastOccurrence.setTime(occurrenceTime / 1000);
                            summary.setLastOccurrence(lastOccurrence);
                            alerts.add(summary);
                            Logger.d(tag, "AlertSummary " + summary + " added to the list");
                        }
                    }
                }
                cursor.close();
            }
        }

        return alerts;
    }

    /**
     * Returns the newest status-4 request of the given type, or null when there is none or the
     * query returns no cursor.
     */
    private static DiagnosticRequest findLatestLog(Context context,
                                                   String eventType) {
        // Get the latest request for each summary
        final String[] REQUEST_PROJECTION = new String[]{
                "_id",
                "logSnippet",
                "eventType",
                "requestCreatedOn"
        };
        DiagnosticRequest request = null;
        final Cursor cursor2 = context.getContentResolver()
                .query(DiagnosticRequestProvider.RequestsUri.uri, REQUEST_PROJECTION,
                        "requestStatus=? AND eventType=?",
                        new String[]{Integer.toString(4), eventType},
                        "requestCreatedOn DESC LIMIT 1");
        if (cursor2 != null) {
            ArrayList<DiagnosticRequest> requests = EventAdapter.fromCursor(cursor2);
            if (requests != null && requests.size() > 0) {
                request = requests.get(0);
            }
            cursor2.close();
        }
        return request;
    }

    /**
     * Summarizes one device. Its times are converted from milliseconds to seconds, its pairing
     * state is set for real Bluetooth devices, and its pending counts come from the readings and
     * command stores.
     */
    private static SensorHealthData buildDeviceSummary(Context context, int gmtOffset, MedicalDevice info) {
        SensorHealthData deviceSummary = new SensorHealthData();
        deviceSummary.setId((int) info.getSensorId());
        TimeOffset lastSeenTime = new TimeOffset();
        lastSeenTime.setTime(info.getLastSeenTime() / 1000);
        lastSeenTime.setOffset(gmtOffset);
        deviceSummary.setLastSeenTime(lastSeenTime);

        TimeOffset lastTime = new TimeOffset();
        lastTime.setTime(info.getLastReadingTime() / 1000);
        lastTime.setOffset(gmtOffset);
        deviceSummary.setLastReadTime(lastTime);

        // Addresses starting with "dynamic_" have no Bluetooth hardware address, so pairing is
        // left unset for them and for other interface types.
        if (info.getInterfaceType() == VirtualHubProvider.InterfaceType.BLUETOOTH
                && !info.getAddress().startsWith("dynamic_")) {
            // This device is Bluetooth-paired/not-paired
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
            // hardware address, so stored Bluetooth addresses must be in that form.
            deviceSummary.setPaired(
                    adapter.getRemoteDevice(info.getAddress()).getBondState() == BluetoothDevice.BOND_BONDED);
        }

        // All pending readings...
        Cursor c = DataUploader.queryReadings(context, info.getSensorId());
        // With a null cursor the pending reading count is left unset rather than set to 0.
        if (c != null) {
            deviceSummary.setPendingReadings(c.getCount());
            c.close();
        }

        // ... pending commands
        CommandsManager cmdManager = new CommandsManager(context);
        // Both command counts come from the same manager and are list sizes, so a device with none
        // reports 0.
        deviceSummary.setPendingCommands(cmdManager.getCommands(info.getSensorId()).size());

        // ... pending command responses
        deviceSummary.setPendingCommandResponses(cmdManager.getCommandResponsesForSensor(info.getSensorId()).size());
        return deviceSummary;
    }

    public final boolean isUploading() {
        return this.uploading;
    }

    public final void setUploading(boolean uploading) {
        this.uploading = uploading;
    }
}
