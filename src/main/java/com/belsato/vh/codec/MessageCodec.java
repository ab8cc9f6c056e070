/*
 * Writes HealthData as numbered fields 1 to 19 through the inherited registry. Single values cover
 * device identity, versions, uptime, battery, signal strengths, radio states and network identity,
 * while repeated fields carry sensor health data, alert summaries, installed packages and file
 * system info. Decoding is not done here: getReader returns a DeviceTimeSync built with this
 * codec. The number each value is written under must stay in step with whatever reads these
 * messages.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.AlertSummary;
import com.belsato.vh.device.model.AndroidPackage;
import com.belsato.vh.device.model.FileSystemInfo;
import com.belsato.vh.device.model.HealthData;
import com.belsato.vh.device.model.SensorHealthData;
import com.belsato.vh.meter.and.DeviceTimeSync;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Codec for health data messages
 */
public final class MessageCodec extends RegistryHolder implements FieldCodec<HealthData> {

    final class MessageWriter implements ProtoWriter.ValueWriter<HealthData> {
        @Override
        public final void write(final ByteArrayOutputStream stream, final Object instance) throws IOException {
            HealthData field = (HealthData) instance;
            getRegistry().write(stream, 1, field.getMake());
            getRegistry().write(stream, 2, field.getModel());
            getRegistry().write(stream, 3, field.getGmtOffset());
            getRegistry().write(stream, 4, field.getSoftwareVersion());
            getRegistry().write(stream, 5, field.getFirmwareVersion());
            // A repeated field: one number-6 entry per element, each encoded by the registry's
            // codec for its type, and nothing at all for a null list.
            if (field.getSensorHealthDatas() != null) {
                for (final SensorHealthData value : field.getSensorHealthDatas()) {
                    getRegistry().write(stream, 6, value);
                }
            }
            // Numbering continues after the list, so entries leave in number order with each
            // repeated block in its place.
            getRegistry().write(stream, 7, field.getHubVersion());
            getRegistry().write(stream, 8, field.getUptime());
            getRegistry().write(stream, 9, field.getBatteryLevel());
            getRegistry().write(stream, 10, field.getCellularSignalStrength());
            getRegistry().write(stream, 11, field.getWifiSignalStrength());
            getRegistry().write(stream, 12, field.getBluetoothEnabled());
            getRegistry().write(stream, 13, field.getWifiEnabled());
            // Alert summaries follow the same per-element rule under number 14.
            if (field.getAlertSummaries() != null) {
                for (final AlertSummary value : field.getAlertSummaries()) {
                    getRegistry().write(stream, 14, value);
                }
            }
            getRegistry().write(stream, 15, field.getIccid());
            getRegistry().write(stream, 16, field.getIpAddress());
            getRegistry().write(stream, 17, field.getPlatformVersion());
            if (field.getInstalledPackages() != null) {
                for (final AndroidPackage value : field.getInstalledPackages()) {
                    getRegistry().write(stream, 18, value);
                }
            }
            // File system info is iterated, so it is written as one number-19 entry per element,
            // and a null collection writes nothing.
            if (field.getFileSystemInfo() != null) {
                for (final FileSystemInfo value : field.getFileSystemInfo()) {
                    getRegistry().write(stream, 19, value);
                }
            }
        }
    }

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new MessageWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        // Each call creates a new reader and passes this codec to it.
        return new DeviceTimeSync(this);
    }
}
