/*
 * Encodes and decodes an authentication record as three string fields: the app id as 1, the mcd id
 * as 2 and the auth code as 3. The encoder writes them through the registry held by the outer
 * codec. The decoder reads tags until the stream ends, sends each known number to its setter and
 * skips the rest. getWriter and getReader hand out a new instance on each call.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.Authentication;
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

public final class MeasurementCodec extends RegistryHolder implements FieldCodec<Authentication> {

	final class MeasurementEncoder implements ValueWriter<Authentication> {

		@Override
        public void write(final ByteArrayOutputStream out, final Object value)
	            throws IOException {
            final Authentication v = (Authentication)value;

            // The order of these writes fixes the byte layout, and the numbers must match the
            // cases in decodeRecord.
            getRegistry().write(out, 1, v.getAppId());
            getRegistry().write(out, 2, v.getMcdId());
            getRegistry().write(out, 3, v.getAuthCode());
        }
    }

    public final class MeasurementDecoder implements ValueReader<Authentication> {

		@Override
        public Object read(final ByteArrayInputStream out) throws IOException {
            return MeasurementDecoder.decodeRecord(out);
        }

        private static Authentication decodeRecord(final ByteArrayInputStream in) throws IOException {
            final Authentication rec = new Authentication();
			FieldTag tag;
            // An EOFException, at a tag or inside a field, ends the loop and returns the fields
            // read so far, so the input must contain this record and nothing after it.
            try {
                for (;;) {
                    tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            rec.setAppId(ProtoReader.readString(in));
                            break;
                        case 2:
                            rec.setMcdId(ProtoReader.readString(in));
                            break;
                        case 3:
                            rec.setAuthCode(ProtoReader.readString(in));
                            break;
                        // Fields with other numbers are skipped, so input with extra fields still
                        // decodes.
                        default:
                            ProtoReader.skipField(in, tag);
                    }
                }
            } catch (final EOFException e) {
                // done reading
            }
            return rec;
        }
    }

    @Override
	public ValueWriter<Authentication> getWriter() {
        return new MeasurementEncoder();
    }

    @Override
	public ValueReader<Authentication> getReader() {
        return new MeasurementDecoder();
    }

}
