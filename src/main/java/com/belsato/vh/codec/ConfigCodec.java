/*
 * Converts Alert objects to and from a protobuf-style field stream, handing each field's encoding
 * to the registry inherited from RegistryHolder. getWriter returns a ConfigWriter that writes
 * fields 2 through 8 in a fixed order. getReader returns a ConfigReader that reads tags, fills a
 * new Alert and skips unknown field numbers. The alert's TimeOffset is split across fields 3 and
 * 4, and field 7 nests a LogUpload that the registry's own reader decodes. ConfigReader also holds
 * one static content authority, shared by every instance, from which a wifiConfig content URI is
 * built.
 */
package com.belsato.vh.codec;

import android.content.ContentResolver;
import android.net.Uri;

import com.belsato.vh.device.model.Alert;
import com.belsato.vh.device.model.ErrorCode;
import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.device.model.Severity;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.codec2.TimeOffset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ConfigCodec extends RegistryHolder implements FieldCodec<Alert> {
    // encoder
    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        // A new writer is made per call, and each is bound to this codec through the inner-class
        // outer reference.
        return new ConfigWriter();
    }

    final class ConfigWriter implements ProtoWriter.ValueWriter<Alert> {
        /**
         * The outer instance is captured so the writer uses the same registry this codec exposes.
         */
        private ConfigCodec codec = ConfigCodec.this;

        @Override
        public final void write(ByteArrayOutputStream outputStream, Object value) throws IOException {
            // The cast throws ClassCastException for anything but an Alert, and getTime() is
            // dereferenced twice below, so the alert must carry a TimeOffset before it is written.
            Alert dataMetrics = (Alert) value;
            codec.getRegistry().write(outputStream, 2, dataMetrics.getDescription());
            codec.getRegistry().write(outputStream, 3, dataMetrics.getTime().getTime());
            codec.getRegistry().write(outputStream, 4, dataMetrics.getTime().getOffset());
            // Type and severity are written only when set, as their numeric codes, and the reader
            // maps them back with ErrorCode.fromCode and Severity.fromValue. Description, log
            // upload and id go to the registry unconditionally, even when null.
            if (dataMetrics.getAlertType() != null)
                codec.getRegistry().write(outputStream, 5, Integer.valueOf(dataMetrics.getAlertType().getCode()));
            if (dataMetrics.getAlertSeverityType() != null)
                codec.getRegistry().write(outputStream, 6, Integer.valueOf(dataMetrics.getAlertSeverityType().getValue()));
            codec.getRegistry().write(outputStream, 7, dataMetrics.getLogUpload());
            codec.getRegistry().write(outputStream, 8, dataMetrics.getAlertId());
        }
    }

    // decoder
    @Override
    public final ProtoReader.ValueReader getReader() {
        // Each reader gets this codec so it can look up nested readers, such as the one for
        // LogUpload.
        return new ConfigReader(this);
    }

    public static final class ConfigReader implements ProtoReader.ValueReader<Alert> {
        private ConfigCodec codec;

        public ConfigReader(ConfigCodec codec) {
            this.codec = codec;
        }

        /**
         * The loop has no exit of its own: it ends only when a read throws. Only EOFException is
         * caught, which returns the Alert built so far; any other IOException propagates to the
         * caller.
         */
        private Alert readMessage(ByteArrayInputStream inputStream) throws IOException {
            Alert dataMetrics = new Alert();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(inputStream);
                    switch (tag.getNumber()) {
                        case 2:
                            dataMetrics.setDescription(ProtoReader.readString(inputStream));
                            break;
                        case 3:
                            // Fields 3 and 4 each fill half of one TimeOffset and reuse the one
                            // already on the alert, so either order works. For example, if field 4
                            // comes first it creates the TimeOffset with its offset, and field 3
                            // then sets the time on that same object.
                            TimeOffset t = dataMetrics.getTime();
                            Long time = ProtoReader.readVarint(inputStream);
                            if (t == null) {
                                t = new TimeOffset();
                            }
                            t.setTime(time);
                            dataMetrics.setTime(t);
                            break;
                        case 4:
                            t = dataMetrics.getTime();
                            // The varint is narrowed to int, which keeps only its low 32 bits;
                            // fields 5, 6 and 8 are narrowed the same way.
                            Integer offset = (int) ProtoReader.readVarint(inputStream);
                            if (t == null) {
                                t = new TimeOffset();
                            }
                            t.setOffset(offset);
                            dataMetrics.setTime(t);
                            break;
                        case 5:
                            // fromCode returns null for an unknown code, which leaves the alert
                            // type null, just as when the field is absent.
                            dataMetrics.setAlertType(ErrorCode.fromCode((int) ProtoReader.readVarint(inputStream)));
                            break;
                        case 6:
                            dataMetrics.setAlertSeverityType(Severity.fromValue((int) ProtoReader.readVarint(inputStream)));
                            break;
                        case 7:
                            // Field 7 is length-delimited: the length varint is read first, that
                            // many bytes are sliced off, and only that slice is passed to the
                            // registry's LogUpload reader.
                            dataMetrics.setLogUpload((LogUpload) codec.getRegistry().getReader(LogUpload.class).read(
                                    ProtoReader.readSlice(inputStream, (int) ProtoReader.readVarint(inputStream))));
                            break;
                        case 8:
                            dataMetrics.setAlertId((int) ProtoReader.readVarint(inputStream));
                            break;
                        default:
                            // Field numbers not listed, including 1, are skipped by their tag
                            // rather than failing the read.
                            ProtoReader.skipField(inputStream, tag);
                            break;
                    }
                }
            } catch (EOFException eofException) {
                // the end of the stream ends the message
            }
            return dataMetrics;
        }

        @Override
        public final Object read(ByteArrayInputStream byteArrayInputStream) throws IOException {
            return readMessage(byteArrayInputStream);
        }

        /**
         * Because this field is static, one authority is shared by all ConfigReader instances, and
         * it must be set through setContentAuthority before getWifiConfigUri is called.
         */
        private static String authority;

        /**
         * This constructor leaves codec null, and readMessage uses codec only for field 7.
         */
        public ConfigReader() {
        }

        public static String getContentAuthority() {
            return authority;
        }


        public static void setContentAuthority(String contentAuthority) {
            authority = contentAuthority;
        }

        public static Uri getWifiConfigUri() {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/wifiConfig");
        }
    }
}
