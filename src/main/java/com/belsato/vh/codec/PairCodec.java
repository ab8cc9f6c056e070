/*
 * Writes a KeyValue with its key under number 1 and its value under 2 through the inherited
 * registry. Decoding goes to a ReadingParser created with this codec. Each getter returns a new
 * object.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.KeyValue;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.utility.ReadingParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Codec for key/value pairs
 */
public final class PairCodec extends RegistryHolder implements FieldCodec<KeyValue> {

    final class PairWriter implements ProtoWriter.ValueWriter<KeyValue> {
        @Override
        public final void write(final ByteArrayOutputStream stream, final Object instance) throws IOException {
            KeyValue field = (KeyValue) instance;
            getRegistry().write(stream, 1, field.getKey());
            getRegistry().write(stream, 2, field.getValue());
        }
    }

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new PairWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new ReadingParser(this);
    }
}
