/*
 * Writes an init message as a single field, the hub id, numbered 1, through the outer codec's
 * registry. Reading is handed to a reader from the device package that is built with this codec.
 * Each getWriter or getReader call returns a new instance.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.InitMessage;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.device.spirotel.SpirotelReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SingleFieldCodec extends RegistryHolder
        implements FieldCodec<InitMessage> {

    final class SingleFieldEncoder implements ValueWriter<InitMessage> {

        @Override
        public void write(final ByteArrayOutputStream out, final Object value)
                throws IOException {
            final InitMessage v = (InitMessage) value;
            
            // The hub id is the only field written, as number 1.
            getRegistry().write(out, 1, v.getHubId());
        }
    }


    @Override
    public ValueWriter<InitMessage> getWriter() {
        return new SingleFieldEncoder();
    }

    @Override
    public ValueReader<InitMessage> getReader() {
        return new SpirotelReader(this);
    }
}
