/*
 * Holds the settings and runtime timestamps of one configured device: its connection details,
 * identity, adapter class, polling, cool-off and heartbeat intervals, time-sync policy and filter
 * flags. The fields are package-private, so only code in this package can set them, and most
 * getters return them unchanged. A few getters compute their result: getUuid picks between two
 * stored forms, getCoolOffTime may replace the cool-off with the polling interval, and
 * shouldSetTime decides from the sync mode and the last time set.
 */
package com.belsato.vh.content;

import com.belsato.vh.device.model.SensorConfig;
import com.belsato.vh.device.model.TimeSetType;
import com.belsato.vh.utility.Logger;

import java.util.HashSet;
import java.util.UUID;

/**
 * A medical device entry.
 */
public class MedicalDevice {
    public final static int CHANNEL_MODE_NORMAL = 0;
    public final static int CHANNEL_MODE_STICKY = 1;

    private static String TAG = MedicalDevice.class.getSimpleName();

    /**
     * _id is public, unlike the other fields, so code in any package can read and set it.
     */
    public long _id;
    long sensorId;
    String serialNumber;
    VirtualHubProvider.InterfaceType interfaceType;
    boolean active;
    boolean ready;

    String address;
    /**
     * The UUID as two 64-bit halves, which getUuid uses only when uuidString is null.
     */
    long uuidMostSigBits, uuidLeastSigBits;
    String uuidString;
    boolean master;
    boolean slave;
    boolean alwaysOn;
    boolean insecure;
    boolean requiresDiscovery;
    boolean requiresSNVerification;

    boolean decodeDataEnabled;
    boolean uploadDecodedDataEnabled;

    int pin;
    String password;
    String serviceName;

    int channel;

    // CHANNEL_MODE_NORMAL or CHANNEL_MODE_STICKY
    int channelMode;

    String discreteAdapterClassName;

    // friendly name
    String name;

    boolean bonded;

    // polling interval
    long pollingInterval;

    // cooloff interval
    long coolOffTime;

    // heartbeat interval
    long heartBeatInterval;

    // Timestamps

    long lastReadingTime;
    long lastSeenTime;
    long lastSuccessfulDisconnectTime;
    long lastUnsuccessfulDisconnectTime;
    long lastConnectAttemptTime;

    // Time setting enum and support
    TimeSetType timeSyncMode; // mode
    long timeSyncIntervalHours; // how often in scheduled mode
    long lastTimeSet; // last time at which we set device time

    boolean frameFilterEnabled;
    boolean dataFilterEnabled;

    int usbDeviceClass;

    HashSet<SensorConfig> sensorConfig = new HashSet<SensorConfig>();

    public UUID getUuid() {
        // A stored uuidString takes precedence, and it must be in the standard hyphenated form or
        // UUID.fromString throws IllegalArgumentException. Otherwise the UUID is rebuilt from the
        // two stored halves.
        if (uuidString != null)
            return UUID.fromString(uuidString);
        else
            return new UUID(uuidMostSigBits, uuidLeastSigBits);
    }

    public long getSensorId() {
        return sensorId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPin() {
        return pin;
    }

    public String getPassword() {
        return password;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isSlave() {
        return slave;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public long getCoolOffTime() {
        // When a polling interval is set and the adapter class is the one listed in the switch,
        // the polling interval is written into coolOffTime itself. The change therefore persists
        // on this object, and later reads return it. Example: pollingInterval 60000 and
        // coolOffTime 5000 for that class gives 60000. Any other class, or pollingInterval 0,
        // returns coolOffTime unchanged.
        if (pollingInterval != 0) {
            boolean shouldApplyPollingInterval = false;
            switch (discreteAdapterClassName) {
                case "com.belsato.vh.md.striiv.StriivSavvyGattClient":
                    shouldApplyPollingInterval = true;
                    Logger.w(TAG, "shouldChangeCooloffTime True");
                    break;

                default:
                    Logger.w(TAG, "shouldChangeCooloffTime False");
            }
            if (shouldApplyPollingInterval) {
                Logger.v(TAG, "current cooloff  = " + coolOffTime);
                coolOffTime = pollingInterval;
                Logger.v(TAG, "Return Polling Interval as cooloff =" + coolOffTime);
            }
        }
        return coolOffTime;
    }

    public boolean requiresDiscovery() {
        return requiresDiscovery;
    }

    public boolean requiresSNVerification() {
        return requiresSNVerification;
    }

    public boolean isInsecure() {
        return insecure;
    }

    public int getChannelMode() {
        return channelMode;
    }

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public VirtualHubProvider.InterfaceType getInterfaceType() {
        return interfaceType;
    }

    public int getUsbDeviceClass() {
        return usbDeviceClass;
    }

    public String getDiscreteAdapterClassName() {
        return discreteAdapterClassName;
    }

    public String getSendCommandAdapterClassName() {
        return null;
    }

    public boolean isBonded() {
        return bonded;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public long getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public long getLastReadingTime() {
        return lastReadingTime;
    }

    public long getLastConnectAttemptTime() {
        return lastConnectAttemptTime;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public long getLastSuccessfulDisconnectTime() {
        return lastSuccessfulDisconnectTime;
    }

    public long getLastUnsuccessfulDisconnectTime() {
        return lastUnsuccessfulDisconnectTime;
    }

    public boolean shouldSetTime(long now) {
        // ON_DEVICE_CONNECT always asks for a time set. SCHEDULED asks once the interval has
        // passed since lastTimeSet, and any other mode never asks. The hours are turned into
        // milliseconds in long arithmetic: for 24 hours the threshold is 86,400,000 ms, so a now
        // 90,000,000 ms after lastTimeSet returns true.
        long lastSetTime = lastTimeSet;
        long timeSyncIntervalMillis = timeSyncIntervalHours * 60 * 60 * 1000;

        if (timeSyncMode == TimeSetType.ON_DEVICE_CONNECT)
            return true;

        if (timeSyncMode == TimeSetType.SCHEDULED && ((now - lastSetTime) >= timeSyncIntervalMillis))
            return true;

        return false;

    }

    public boolean isFrameFilterEnabled() {
        return frameFilterEnabled;
    }

    public boolean isDataFilterEnabled() {
        return dataFilterEnabled;
    }

    public boolean isDecodeDataEnabled() {
        // Logs every time it is called with the flag off, not just once.
        if (!decodeDataEnabled)
            Logger.i(TAG, "We will not be decoding data for " + address + "!");
        return decodeDataEnabled;
    }

    public boolean isUploadDecodedDataEnabled() {
        if (!uploadDecodedDataEnabled)
            Logger.i(TAG, "We will not be uploading decoded data (if available) for " + address + "!");
        return uploadDecodedDataEnabled;
    }

    public HashSet<SensorConfig> getSensorConfig() {
        // Returns the field itself, so changes made by the caller alter this device's config set.
        return sensorConfig;
    }

    @Override
    public String toString() {
        // ttl in the output is the polling interval.
        return address + " '" + name + "' service name= " + serviceName
                + (master ? " master" : "") + (slave ? " slave" : "") + (bonded ? " bonded" : "") +
                " mode=" + channelMode + " ch=" + channel + " ttl=" + pollingInterval;
    }
}
