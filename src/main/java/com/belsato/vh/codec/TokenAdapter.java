/*
 * Encodes a BuzzerConfig as one boolean field, number 1, which holds its enabled flag, and decodes
 * the same layout. Writing uses the enclosing holder's registry. Reading uses the static readTag,
 * readBool and skipField helpers and loops until a read throws EOFException, which ends the
 * message normally.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.BuzzerConfig;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import static com.belsato.vh.protobuf.ProtoReader.readBool;
import static com.belsato.vh.protobuf.ProtoReader.readTag;
import static com.belsato.vh.protobuf.ProtoReader.skipField;

public final class TokenAdapter extends RegistryHolder implements FieldCodec<BuzzerConfig> {

    @Override
    public ProtoWriter.ValueWriter getWriter() {
        return new Writer();
    }

    @Override
    public ProtoReader.ValueReader getReader() {
        return new Reader(this);
    }

    final class Writer implements ProtoWriter.ValueWriter<BuzzerConfig> {
        @Override
        public void write(ByteArrayOutputStream out, Object item) throws IOException {
            final BuzzerConfig config = (BuzzerConfig) item;
            getRegistry().write(out, 1, config.getEnabled());
        }
    }

    public final class Reader implements ProtoReader.ValueReader<BuzzerConfig> {
        private TokenAdapter outer;

        public Reader(TokenAdapter outer) {
            this.outer = outer;
        }

        @Override
        public BuzzerConfig read(ByteArrayInputStream in) throws IOException {
            BuzzerConfig config = new BuzzerConfig();

            try {
                while (true) {

                    FieldTag tag = readTag(in);

                    switch (tag.getNumber()) {

                        case 1:
                            // A repeated field 1 overwrites the earlier value, so the last
                            // occurrence in the input wins.
                            config.setEnabled(readBool(in));
                            break;

                        default:
                            // Any other field number is skipped according to its tag and leaves
                            // the enabled flag untouched.
                            skipField(in, tag);
                            break;
                    }
                }


            } catch (EOFException e) {
            }
            // When field 1 is absent, the flag keeps BuzzerConfig's default.
            return config;
        }
    }
}
