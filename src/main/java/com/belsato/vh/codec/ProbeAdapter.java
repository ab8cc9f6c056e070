/*
 * Carries a Version as a single varint field, number 1, written through the enclosing holder's
 * registry and read with the static ProtoReader helpers. Decoding skips any other field numbers
 * and stops when the input ends.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.Version;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import static com.belsato.vh.protobuf.ProtoReader.readTag;
import static com.belsato.vh.protobuf.ProtoReader.readVarint;
import static com.belsato.vh.protobuf.ProtoReader.skipField;

/**
 * FieldCodec for reading and writing a {@link Version}.
 */
public final class ProbeAdapter extends RegistryHolder implements FieldCodec<Version> {

    @Override public ProtoWriter.ValueWriter getWriter() { return new Writer(); }
    @Override public ProtoReader.ValueReader getReader() { return new Reader(); }

    final class Writer implements ProtoWriter.ValueWriter<Version> {
        @Override
        public void write(ByteArrayOutputStream out, Object item) throws IOException {
            final Version version = (Version) item;
            getRegistry().write(out, 1, version.getVersion());
        }
    }

    public final class Reader implements ProtoReader.ValueReader<Version> {
        @Override
        public Version read(ByteArrayInputStream in) throws IOException {
           Version version=new Version();
            try {
                while (true) {
                    FieldTag tag = readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            // The varint is narrowed to int, so a value beyond the int range keeps
                            // only its low 32 bits; for example, 4294967298 becomes 2. A repeated
                            // field 1 keeps its last value.
                            version.setVersion((int)readVarint(in));
                            break;
                        default:
                            skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {}
            // If the input has no field 1, the Version keeps whatever its constructor set.
            return version;
        }
    }
}
