/*
 * Converts an AuthenticationResponse to and from a tagged field encoding with five numbered
 * fields: outcome code, hub id, digest, nonce and encrypted key. The adapter hands out a fresh
 * writer or reader on each request. Both are inner classes, so they use the registry the adapter
 * inherits from RegistryHolder. The writer passes each value with its field number to the
 * registry, and the reader switches on tag numbers, so both sides must keep the same numbers.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.AuthenticationResponse;
import com.belsato.vh.device.model.Outcome;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DeviceEventAdapter
        extends RegistryHolder implements FieldCodec<AuthenticationResponse> {

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new EventWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new EventReader();
    }

    public final class EventReader implements ProtoReader.ValueReader<AuthenticationResponse> {
        private DeviceEventAdapter adapter;

        public EventReader(DeviceEventAdapter adapter) {
            this.adapter = adapter;
        }

        public EventReader() {}

        @Override
        public final Object read(ByteArrayInputStream in) throws IOException {
            return readEvent(in);
        }

        // Fields are read until the stream runs out
        private AuthenticationResponse readEvent(ByteArrayInputStream in) throws IOException {
            AuthenticationResponse event = new AuthenticationResponse();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            // The outcome travels as its numeric code: it is read as a varint and
                            // narrowed to int before Outcome.fromCode maps it back, while the
                            // writer sends getCode, so the two must stay paired.
                            event.setType(Outcome.fromCode((int) ProtoReader.readVarint(in)));
                            break;
                        case 2:
                            event.setHubId(ProtoReader.readString(in));
                            break;
                        case 3:
                            event.setDigest(ProtoReader.readBytes(in));
                            break;
                        case 4:
                            event.setNonce(ProtoReader.readBytes(in));
                            break;
                        case 5:
                            event.setEncryptedKey(ProtoReader.readBytes(in));
                            break;
                        default:
                            // Unknown field numbers are skipped using the tag, so fields added by
                            // a newer sender do not stop decoding.
                            ProtoReader.skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {
                return event;
            }
        }
    }

    final class EventWriter implements ProtoWriter.ValueWriter<AuthenticationResponse> {
        @Override
        public final void write(ByteArrayOutputStream out, Object value) throws IOException {
            AuthenticationResponse event = (AuthenticationResponse) value;
            // All five fields are written unconditionally, so getType must not return null here.
            getRegistry().write(out, 1, event.getType().getCode());
            getRegistry().write(out, 2, event.getHubId());
            getRegistry().write(out, 3, event.getDigest());
            getRegistry().write(out, 4, event.getNonce());
            getRegistry().write(out, 5, event.getEncryptedKey());
        }
    }
}
