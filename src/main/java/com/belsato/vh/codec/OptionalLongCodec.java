/*
 * Encodes DeviceConnect, whose only content is an optional sensor id under number 1. The writer
 * emits that field only when the id is present. The reader fills the id from a varint and skips
 * anything else until the buffer ends. Reader and writer are inner classes of an OptionalLongCodec
 * instance, and each getter creates a new one.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.DeviceConnect;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class OptionalLongCodec extends RegistryHolder implements FieldCodec<DeviceConnect> {

    public final class OptionalLongReader implements ProtoReader.ValueReader<DeviceConnect> {
        private OptionalLongCodec codec;

        public OptionalLongReader(OptionalLongCodec codec) {
            this.codec = codec;
        }

        public OptionalLongReader() {}

        /**
         * Returns the DeviceConnect as soon as readTag hits EOFException; for an empty buffer,
         * setSensorId is never called.
         */
        private DeviceConnect readDeviceConnect(final ByteArrayInputStream stream) throws IOException {
            DeviceConnect field = new DeviceConnect();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(stream);
                    switch (tag.getNumber()) {
                        case 1:
                            // The varint is kept as a full long, unlike the int casts used for
                            // other ids here; a repeat overwrites the earlier value.
                            field.setSensorId(Long.valueOf(ProtoReader.readVarint(stream)));
                            continue;
                        default:
                            ProtoReader.skipField(stream, tag);
                            continue;
                    }
                }
            } catch (EOFException e) {
                // Fields are read until the buffer is exhausted
                return field;
            }
        }

        @Override
        public final Object read(final ByteArrayInputStream stream) throws IOException {
            return readDeviceConnect(stream);
        }
    }

    final class OptionalLongWriter implements ProtoWriter.ValueWriter<DeviceConnect> {
        @Override
        public final void write(final ByteArrayOutputStream stream, final Object instance) throws IOException {
            DeviceConnect field = (DeviceConnect) instance;
            // A null id writes zero bytes, so the message encodes as empty and decodes without
            // setSensorId ever being called.
            if (field.getSensorId() != null) {
                getRegistry().write(stream, 1, field.getSensorId());
            }
        }
    }

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new OptionalLongWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        // Built with the no-argument constructor, since parsing uses only static ProtoReader
        // calls.
        return new OptionalLongReader();
    }
}
