/*
 * Encodes and decodes UsbConfig as two numbered fields: the poll interval as varint field 1 and
 * the serial-number authentication flag as boolean field 2. The writer and reader are created
 * fresh on each request and reach the registry inherited from RegistryHolder. The reader switches
 * on tag numbers and skips any other field.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.UsbConfig;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class StatusAdapter
        extends RegistryHolder implements FieldCodec<UsbConfig> {

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new StatusWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new StatusReader();
    }

    public final class StatusReader implements ProtoReader.ValueReader<UsbConfig> {

        @Override
        public final Object read(ByteArrayInputStream in) throws IOException {
            return readStatus(in);
        }

        // Fields are read until the stream runs out
        private UsbConfig readStatus(ByteArrayInputStream in) throws IOException {
            UsbConfig config = new UsbConfig();
            try {
                while (true) {
                    // An EOFException from any read, normally from readTag at end of input, is the
                    // loop's exit and returns the config built so far.
                    FieldTag tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            config.setPollInterval(ProtoReader.readVarint(in));
                            break;
                        case 2:
                            config.setAuthWithSerialNumber(ProtoReader.readBool(in));
                            break;
                        default:
                            // Unknown numbers are skipped using the tag, so a sender with extra
                            // fields still decodes.
                            ProtoReader.skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {
                return config;
            }
        }
    }

    final class StatusWriter implements ProtoWriter.ValueWriter<UsbConfig> {
        @Override
        public final void write(ByteArrayOutputStream out, Object value) throws IOException {
            UsbConfig status = (UsbConfig) value;
            // Both fields are written on every call, with no condition.
            getRegistry().write(out, 1, status.getPollInterval());
            getRegistry().write(out, 2, status.getAuthWithSerialNumber());
        }
    }
}
