/*
 * Converts Nack values to and from numbered fields. The writer hands the nack type's numeric value
 * to the inherited registry as 1 and the description as 2, and the reader rebuilds a Nack from the
 * same numbers. Both inner classes are tied to an EnumCodec instance, and each getter hands out a
 * new one per call.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.Nack;
import com.belsato.vh.device.model.NackType;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Codec for nacks
 */
public final class EnumCodec extends RegistryHolder implements FieldCodec<Nack> {

    final class EnumValueWriter implements ProtoWriter.ValueWriter<Nack> {
        @Override
        public final void write(final ByteArrayOutputStream stream, final Object instance) throws IOException {
            Nack field = (Nack) instance;
            // The type must be non-null, since getValue() is called on it; NackType.fromValue
            // reverses the mapping when reading.
            getRegistry().write(stream, 1, field.getType().getValue());
            getRegistry().write(stream, 2, field.getDescription());
        }
    }

    public final class EnumValueReader implements ProtoReader.ValueReader<Nack> {
        /**
         * Loops over tags until EOFException. Fields not numbered 1 or 2 are skipped, and a later
         * duplicate replaces the earlier value.
         */
        private Nack readNack(final ByteArrayInputStream stream) throws IOException {
            Nack field = new Nack();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(stream);
                    switch (tag.getNumber()) {
                        case 1:
                            // The int cast keeps only the varint's low 32 bits.
                            field.setType(NackType.fromValue((int) ProtoReader.readVarint(stream)));
                            continue;
                        case 2:
                            field.setDescription(ProtoReader.readString(stream));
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
            return readNack(stream);
        }
    }


    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new EnumValueWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new EnumValueReader();
    }
}
