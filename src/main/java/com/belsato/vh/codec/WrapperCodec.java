/*
 * Converts a VersionResponse to and from a stream of numbered fields holding a single entry: field
 * 1, the version-support value. The reader maps the varint through VersionSupport.fromValue and
 * stops at end of stream. The writer writes the value back under field 1 via the enclosing codec's
 * registry.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.VersionResponse;
import com.belsato.vh.device.model.VersionSupport;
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

public final class WrapperCodec extends RegistryHolder
        implements FieldCodec<VersionResponse> {

    public final class WrapperDecoder
            implements ValueReader<VersionResponse> {
        private WrapperCodec codec;

        /**
         * Binds the enclosing codec, though read itself needs only the static ProtoReader helpers.
         */
        public WrapperDecoder() {
            codec = WrapperCodec.this;
        }

        @Override
        public final Object read(ByteArrayInputStream byteArrayInputStream)
                throws IOException {
            VersionResponse versionResponse = new VersionResponse();
            while (true) {
                try {
                    FieldTag readTag = ProtoReader.readTag(byteArrayInputStream);
                    switch (readTag.getNumber()) {
                        case 1:
                            // The varint is cast to int, keeping its low 32 bits; a repeated field
                            // 1 overwrites the earlier value.
                            versionResponse.setType(VersionSupport.fromValue((int) ProtoReader.readVarint(byteArrayInputStream)));
                            break;
                        default:
                            ProtoReader.skipField(byteArrayInputStream, readTag);
                            break;
                    }
                } catch (EOFException e) {
                    // An empty stream returns a response with no type set.
                    return versionResponse;
                }
            }
        }
    }

    final class WrapperEncoder
            implements ValueWriter<VersionResponse> {
        @Override
        public final void write(ByteArrayOutputStream byteArrayOutputStream, Object instance)
                throws IOException {
            // getType must be non-null, because getValue is called on it directly.
            getRegistry().write(byteArrayOutputStream, 1, ((VersionResponse) instance).getType().getValue());
        }
    }

    @Override
    public final ValueWriter getWriter() {
        return new WrapperEncoder();
    }

    @Override
    public final ValueReader getReader() {
        return new WrapperDecoder();
    }

}
