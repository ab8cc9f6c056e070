/*
 * Converts a HealthInfo to and from a stream of numbered fields and offers a static gzip helper.
 * On read, fields 1 and 3 both fill one shared TimeOffset with its time and offset, and field 2
 * sets the upload reason. Field 4 is a nested HealthData, decoded by whichever reader the registry
 * holds for that class. On write the same numbers are emitted through the enclosing codec's
 * registry.
 */
package com.belsato.vh.codec;

import com.belsato.vh.codec2.TimeOffset;
import com.belsato.vh.device.model.HealthData;
import com.belsato.vh.device.model.HealthInfo;
import com.belsato.vh.device.model.UploadReason;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

public final class GzipCodec extends RegistryHolder
        implements FieldCodec<HealthInfo> {

    public final class GzipDecoder implements ValueReader<HealthInfo> {
        private GzipCodec codec;

        public GzipDecoder(GzipCodec codec) {
            this.codec = codec;
        }

        /**
         * Binds to the enclosing codec so field 4 can look up the HealthData reader through its
         * registry.
         */
        public GzipDecoder() {
            codec = GzipCodec.this;
        }

        @Override
        public final Object read(ByteArrayInputStream byteArrayInputStream)
                throws IOException {
            HealthInfo healthInfo = new HealthInfo();
            while (true) {
                try {
                    FieldTag readTag = ProtoReader.readTag(byteArrayInputStream);
                    switch (readTag.getNumber()) {
                        case 1:
                            Long valueOf = Long.valueOf(ProtoReader.readVarint(byteArrayInputStream));
                            // Fields 1 and 3 may arrive in either order: whichever comes first
                            // creates the TimeOffset and the other reuses it, so time 5000
                            // followed by offset 60 yields one TimeOffset holding both.
                            TimeOffset time = healthInfo.getTime();
                            if (time == null) {
                                time = new TimeOffset();
                            }
                            time.setTime(valueOf);
                            healthInfo.setTime(time);
                            break;
                        case 2:
                            healthInfo.setType(UploadReason.fromValue((int) ProtoReader.readVarint(byteArrayInputStream)));
                            break;
                        case 3:
                            // The cast to int keeps the low 32 bits of the varint.
                            Integer valueOf2 = Integer.valueOf((int) ProtoReader.readVarint(byteArrayInputStream));
                            TimeOffset time2 = healthInfo.getTime();
                            if (time2 == null) {
                                time2 = new TimeOffset();
                            }
                            time2.setOffset(valueOf2);
                            healthInfo.setTime(time2);
                            break;
                        case 4:
                            // Length-delimited nested message
                            healthInfo.setHealthData((HealthData) codec.getRegistry().getReader(HealthData.class).read(ProtoReader.readSlice(byteArrayInputStream, (int) ProtoReader.readVarint(byteArrayInputStream))));
                            break;
                        default:
                            ProtoReader.skipField(byteArrayInputStream, readTag);
                            break;
                    }
                } catch (EOFException e) {
                    return healthInfo;
                }
            }
        }

        /**
         * Compresses everything remaining in inputStream into a gzip byte array. Null input
         * returns null, and an empty stream still produces the gzip header and trailer.
         */
        public static byte[] gzip(ByteArrayInputStream inputStream) throws IOException {
            if (inputStream == null) {
                return null;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            try {
                byte[] buffer = new byte[5120];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    // A short read is trimmed to its count so only real bytes are compressed; e.g.
                    // 12000 bytes arrive as 5120, 5120 and 1760, and the last chunk is cut to
                    // 1760. A fresh buffer follows because the trimmed one may be too small to
                    // reuse.
                    if (read < 5120) {
                        buffer = Arrays.copyOf(buffer, read);
                    }
                    gZIPOutputStream.write(buffer);
                    buffer = new byte[5120];
                }
            } finally {
                try {
                    // Closing finishes the gzip stream and writes its trailer, which has to happen
                    // before toByteArray; an exception from close is swallowed.
                    gZIPOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            return byteArrayOutputStream.toByteArray();
        }
    }

    final class GzipEncoder implements ValueWriter<HealthInfo> {
        @Override
        public final void write(ByteArrayOutputStream byteArrayOutputStream, Object instance)
                throws IOException {
            HealthInfo healthInfo = (HealthInfo) instance;
            // Time and offset go out together only when a TimeOffset exists, and the type only
            // when non-null; health data is always handed to the registry.
            if (healthInfo.getTime() != null) {
                getRegistry().write(byteArrayOutputStream, 1, healthInfo.getTime().getTime());
                getRegistry().write(byteArrayOutputStream, 3, healthInfo.getTime().getOffset());
            }
            if (healthInfo.getType() != null) {
                getRegistry().write(byteArrayOutputStream, 2, healthInfo.getType().getValue());
            }
            getRegistry().write(byteArrayOutputStream, 4, healthInfo.getHealthData());
        }
    }

    @Override
    public final ValueWriter getWriter() {
        return new GzipEncoder();
    }

    @Override
    public final ValueReader getReader() {
        return new GzipDecoder();
    }

}
