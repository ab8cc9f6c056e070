/*
 * Encodes an error message as field 1, the integer value of its error type, and field 2, its
 * description, through the outer codec's registry. Decoding is handed to a StreamParser built with
 * this codec as its argument.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.ErrorMessage;
import com.belsato.vh.codec2.StreamParser;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PairCodec2 extends RegistryHolder implements FieldCodec<ErrorMessage> {

    @Override
	public ValueWriter<ErrorMessage> getWriter() {
        return new PairEncoder();
    }

    @Override
	public ValueReader<ErrorMessage> getReader() {
        return new StreamParser(this);
    }

    final class PairEncoder implements ValueWriter<ErrorMessage> {
        @Override
        public void write(final ByteArrayOutputStream out, final Object value)
                throws IOException {
            final ErrorMessage v = (ErrorMessage)value;
            
            // The error type is written as its integer value, not as its name.
            getRegistry().write(out, 1, v.getErrorType().getValue());
            getRegistry().write(out, 2, v.getDescription());
        }
    }

}
