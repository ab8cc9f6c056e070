/*
 * Converts WifiConfig to and from numbered fields: the SSID as 1, the security type's numeric
 * value as 2 and the pre-shared key as 3. The writer hands all three to the inherited registry,
 * and the reader maps the same numbers back, skipping others, until the buffer is used up.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.WifiConfig;
import com.belsato.vh.device.model.WifiSecurityType;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Codec for Wi-Fi configurations
 */
public final class TypedValueCodec extends RegistryHolder implements FieldCodec<WifiConfig> {

    final class TypedValueWriter implements ProtoWriter.ValueWriter<WifiConfig> {
        @Override
        public final void write(final ByteArrayOutputStream stream, final Object instance) throws IOException {
            WifiConfig field = (WifiConfig) instance;
            getRegistry().write(stream, 1, field.getSsid());
            // The security type must be set, since getValue() is called on it;
            // WifiSecurityType.fromValue reverses this when reading.
            getRegistry().write(stream, 2, field.getSecurityType().getValue());
            getRegistry().write(stream, 3, field.getPsk());
        }
    }

    public final class TypedValueReader implements ProtoReader.ValueReader<WifiConfig> {
        /**
         * Fields may arrive in any order. Each known number sets its property and a repeat
         * overwrites it; reading ends when readTag throws EOFException.
         */
        private WifiConfig readWifiConfig(final ByteArrayInputStream stream) throws IOException {
            WifiConfig field = new WifiConfig();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(stream);
                    switch (tag.getNumber()) {
                        case 1:
                            field.setSsid(ProtoReader.readString(stream));
                            continue;
                        case 2:
                            // The cast to int keeps the varint's low 32 bits before the enum
                            // lookup.
                            field.setSecurityType(WifiSecurityType.fromValue((int) ProtoReader.readVarint(stream)));
                            continue;
                        case 3:
                            field.setPsk(ProtoReader.readString(stream));
                            continue;
                        default:
                            ProtoReader.skipField(stream, tag);
                            continue;
                    }
                }
            } catch (EOFException e) {
                // Fields are read until the buffer is exhausted
                return field;
            }
        }

        @Override
        public final Object read(final ByteArrayInputStream stream) throws IOException {
            return readWifiConfig(stream);
        }
    }

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new TypedValueWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        // Returns a new reader on each call; the reader holds no state of its own.
        return new TypedValueReader();
    }
}
