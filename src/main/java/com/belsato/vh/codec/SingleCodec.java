/*
 * Converts an InitResponse to the field stream by writing its type code as field 1, and supplies a
 * ConversionUtil bound to this codec as the reader.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.InitResponse;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.utility.ConversionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SingleCodec extends RegistryHolder
        implements FieldCodec<InitResponse> {

    final class SingleEncoder
            implements ValueWriter<InitResponse> {
        @Override
        public final void write(ByteArrayOutputStream byteArrayOutputStream, Object instance)
                throws IOException {
            // getType must be non-null, as getCode is called on it with no guard.
            getRegistry().write(byteArrayOutputStream, 1, ((InitResponse) instance).getType().getCode());
        }
    }

    @Override
    public final ValueWriter getWriter() {
        return new SingleEncoder();
    }

    @Override
    public final ValueReader getReader() {
        return new ConversionUtil(this);
    }

}
