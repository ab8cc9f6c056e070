/*
 * Converts a CommandResponse to and from a stream of numbered fields and offers a static
 * byte-range comparison. Field 1 holds the raw response bytes, field 2 the result code mapped
 * through ActionResult.fromCode, and field 3 the description. The reader fills these until the
 * stream ends, and the writer emits them in that order through the enclosing codec's registry.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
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
import java.util.Arrays;

public final class RecordCodec2 extends RegistryHolder
        implements FieldCodec<CommandResponse> {

    public final class RecordDecoder
            implements ValueReader<CommandResponse> {
        private RecordCodec2 codec;

        public RecordDecoder(RecordCodec2 codec) {
            this.codec = codec;
        }

        public RecordDecoder() {
        }

        @Override
        public final Object read(ByteArrayInputStream byteArrayInputStream)
                throws IOException {
            CommandResponse record = new CommandResponse();
            // Any EOFException ends the loop and returns the record, including one cut off partway
            // through a field; unknown numbers are skipped.
            while (true) {
                try {
                    FieldTag tag = ProtoReader.readTag(byteArrayInputStream);
                    switch (tag.getNumber()) {
                        case 1:
                            record.setResponse(ProtoReader.readBytes(byteArrayInputStream));
                            break;
                        case 2:
                            // The varint is narrowed to int before the lookup.
                            record.setResponseType(ActionResult.fromCode((int) ProtoReader.readVarint(byteArrayInputStream)));
                            break;
                        case 3:
                            record.setDescription(ProtoReader.readString(byteArrayInputStream));
                            break;
                        default:
                            ProtoReader.skipField(byteArrayInputStream, tag);
                            break;
                    }
                } catch (EOFException e) {
                    return record;
                }
            }
        }

        // Compares length bytes of first starting at offset with the first length bytes of second
        public static boolean regionEquals(byte[] first, int offset, byte[] second, int length) {
            // Fast path: when both arrays are exactly length long and the region starts at 0, they
            // are compared whole. Otherwise each side is cut to length bytes before comparing;
            // e.g. a 10-byte first with offset 2 and length 4, against a 6-byte second, compares
            // first[2..5] with second[0..3].
            if (offset == 0 && first.length == second.length && length == first.length) {
                return Arrays.equals(first, second);
            } else {
                if (first.length != length) {
                    first = Arrays.copyOfRange(first, offset, offset + length);
                }
                if (second.length != length) {
                    second = Arrays.copyOfRange(second, 0, length);
                }
                return Arrays.equals(first, second);
            }
        }
    }

    final class RecordEncoder
            implements ValueWriter<CommandResponse> {
        @Override
        public final void write(ByteArrayOutputStream byteArrayOutputStream, Object instance)
                throws IOException {
            CommandResponse commandResponse = (CommandResponse) instance;
            getRegistry().write(byteArrayOutputStream, 1, commandResponse.getResponse());
            // getResponseType must be non-null here, since getCode is called on it directly;
            // response and description are passed to the registry as they are.
            getRegistry().write(byteArrayOutputStream, 2, commandResponse.getResponseType().getCode());
            getRegistry().write(byteArrayOutputStream, 3, commandResponse.getDescription());
        }
    }

    @Override
    public final ValueWriter getWriter() {
        return new RecordEncoder();
    }

    @Override
    public final ValueReader getReader() {
        return new RecordDecoder();
    }
}
