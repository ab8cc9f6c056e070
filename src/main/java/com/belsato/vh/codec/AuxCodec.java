/*
 * Converts a CertificateRenewalResponse to and from a stream of numbered fields. Field 1 carries
 * the result code as a varint mapped through ResultCode.fromValue, and field 2 carries the
 * description string. The reader built by getReader loops until the stream is exhausted. The
 * writer built by getWriter writes through the enclosing codec's registry using the same numbers.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.CertificateRenewalResponse;
import com.belsato.vh.device.model.ResultCode;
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

public final class AuxCodec extends RegistryHolder
        implements FieldCodec<CertificateRenewalResponse> {

    public final class AuxDecoder
            implements ValueReader<CertificateRenewalResponse> {
        private AuxCodec codec;

        public AuxDecoder(AuxCodec codec) {
            this.codec = codec;
        }

        public AuxDecoder() {
        }

        @Override
        public final Object read(ByteArrayInputStream byteArrayInputStream)
                throws IOException {
            CertificateRenewalResponse certificateRenewalResponse =
                    new CertificateRenewalResponse();
            // Fields are read until the end of the stream is reached
            try {
                while (true) {
                    FieldTag readTag = ProtoReader.readTag(byteArrayInputStream);
                    switch (readTag.getNumber()) {
                        case 1:
                            // The varint is cast to int, keeping only its low 32 bits, before
                            // ResultCode.fromValue maps it.
                            certificateRenewalResponse.setType(ResultCode.fromValue((int) ProtoReader
                                    .readVarint(byteArrayInputStream)));
                            break;
                        case 2:
                            certificateRenewalResponse.setDescription(ProtoReader
                                    .readString(byteArrayInputStream));
                            break;
                        default:
                            // Any other field number is skipped according to its tag, so
                            // unexpected fields don't abort decoding.
                            ProtoReader.skipField(byteArrayInputStream, readTag);
                            break;
                    }
                }
            } catch (EOFException e) {
                // Reaching the end, even inside a partly read field, returns whatever was filled
                // in so far; an empty stream yields an object with nothing set.
                return certificateRenewalResponse;
            }
        }
    }

    final class AuxEncoder
            implements ValueWriter<CertificateRenewalResponse> {
        @Override
        public final void write(ByteArrayOutputStream byteArrayOutputStream, Object instance)
                throws IOException {
            CertificateRenewalResponse certificateRenewalResponse =
                    (CertificateRenewalResponse) instance;
            // A null type is left out entirely, so decoding that output leaves the type unset; the
            // description is passed to the registry unconditionally.
            if (certificateRenewalResponse.getType() != null) {
                getRegistry().write(byteArrayOutputStream, 1, certificateRenewalResponse.getType().getValue());
            }
            getRegistry().write(byteArrayOutputStream, 2, certificateRenewalResponse.getDescription());
        }
    }

    @Override
    public final ValueWriter getWriter() {
        return new AuxEncoder();
    }

    @Override
    public final ValueReader getReader() {
        return new AuxDecoder();
    }

}
