/*
 * Serializes a SensorState as a timestamp under 1 and each key/value entry as its own repeated
 * field 2. The entries are encoded and decoded through whatever codec the shared registry holds
 * for KeyValue. The reader parses tags until the buffer runs out and collects entries in the order
 * they arrive.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.KeyValue;
import com.belsato.vh.device.model.SensorState;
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
 * Codec for sensor states
 */
public final class ListCodec extends RegistryHolder implements FieldCodec<SensorState> {

    final class ListWriter implements ProtoWriter.ValueWriter<SensorState> {
        @Override
        public final void write(final ByteArrayOutputStream stream, final Object instance) throws IOException {
            SensorState field = (SensorState) instance;
            getRegistry().write(stream, 1, field.getTimestamp());
            // A null list writes no field 2 entries at all, which gives the same bytes as an empty
            // list.
            if (field.getKeyValues() != null) {
                for (final KeyValue value : field.getKeyValues()) {
                    getRegistry().write(stream, 2, value);
                }
            }
        }
    }

    public final class ListReader implements ProtoReader.ValueReader<SensorState> {
        @Override
        public final Object read(final ByteArrayInputStream stream) throws IOException {
            SensorState field = new SensorState();
            try {
                // The break statements only leave the switch; the for loop keeps reading tags
                // until readTag throws EOFException.
                for (; ; ) {
                    FieldTag tag = ProtoReader.readTag(stream);
                    switch (tag.getNumber()) {
                        case 1: {
                            field.setTimestamp(ProtoReader.readVarint(stream));
                            break;
                        }
                        case 2: {
                            // The length varint is read first, as an argument, and exactly that
                            // many bytes are then sliced off for the registry's KeyValue reader.
                            // For example, a length of 6 hands six bytes to the nested reader.
                            // Each decoded entry is appended, so repeats build the list.
                            field.addKeyValue((KeyValue) getRegistry()
                                    .getReader(KeyValue.class)
                                    .read(ProtoReader.readSlice(stream, (int) ProtoReader.readVarint(stream))));
                            break;
                        }
                        default:
                            ProtoReader.skipField(stream, tag);
                    }
                }
            } catch (final EOFException necessary) {
                /**
                 * We'll assume EOF is correct - we keep parsing until we read all the buffer data
                 */
            }
            // Reached only after EOFException; any other IOException propagates to the caller.
            return field;
        }
    }

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new ListWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new ListReader();
    }
}
