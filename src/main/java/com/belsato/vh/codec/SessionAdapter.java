/*
 * Encodes a LogUpload as its chunk bytes in field 1 and its compression type's numeric value in
 * field 2, and decodes the same layout. The reader stops only at end of input, so a caller that
 * decodes this as a nested message must pass a stream that holds only the nested bytes.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.Compression;
import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import static com.belsato.vh.protobuf.ProtoReader.readBytes;
import static com.belsato.vh.protobuf.ProtoReader.readTag;
import static com.belsato.vh.protobuf.ProtoReader.readVarint;
import static com.belsato.vh.protobuf.ProtoReader.skipField;

/**
 * FieldCodec for reading and writing a {@link LogUpload}.
 */
public final class SessionAdapter extends RegistryHolder implements FieldCodec<LogUpload> {

    @Override public ProtoWriter.ValueWriter getWriter() { return new Writer(); }
    @Override public ProtoReader.ValueReader getReader() { return new Reader(); }

    final class Writer implements ProtoWriter.ValueWriter<LogUpload> {
        @Override
        public void write(ByteArrayOutputStream out, Object item) throws IOException {
            final LogUpload log = (LogUpload) item;
            getRegistry().write(out, 1, log.getChunk());
            // getEncodingType() must be non-null, because its value is written unconditionally.
            getRegistry().write(out, 2, log.getEncodingType().getValue());
        }
    }

    public final class Reader implements ProtoReader.ValueReader<LogUpload> {
        @Override
        public LogUpload read(ByteArrayInputStream in) throws IOException {
            LogUpload session = new LogUpload();
            try {
                while (true) {
                    FieldTag tag = readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            // A repeated field overwrites the earlier value, so the last chunk in
                            // the input wins.
                            session.setChunk(readBytes(in));
                            break;
                        case 2:
                            // The numeric value is narrowed to int and mapped back through
                            // Compression.fromValue.
                            session.setEncodingType(Compression.fromValue((int)readVarint(in)));
                            break;
                        default:
                            skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {}
            // An input with neither field yields a LogUpload that still holds its constructor
            // defaults.
            return session;
        }
    }
}
