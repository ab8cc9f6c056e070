/*
 * Encodes and decodes a certificate renewal record with three byte fields: the private key as 1,
 * the certificate as 2 and the PKCS#12 keystore as 3. The encoder writes them in that order
 * through the outer codec's registry. The decoder reads tags until the stream ends and hands the
 * bytes of each known field to its setter. getWriter and getReader create a new instance on each
 * call.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.CertificateRenewal;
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

public final class RecordCodec extends RegistryHolder
        implements FieldCodec<CertificateRenewal> {

    final class RecordEncoder implements ValueWriter<CertificateRenewal> {

        @Override
        public void write(final ByteArrayOutputStream out, final Object value)
                throws IOException {
            final CertificateRenewal v = (CertificateRenewal)value;

            // Numbers 1 to 3 must stay aligned with the cases in decodeRecord, which reads each
            // field back as raw bytes.
            getRegistry().write(out, 1, v.getPrivateKey());
            getRegistry().write(out, 2, v.getCertificate());
            getRegistry().write(out, 3, v.getPkcs12Keystore());
        }
    }

    public final class RecordDecoder implements ValueReader<CertificateRenewal> {

        @Override
        public Object read(final ByteArrayInputStream out) throws IOException {
            return RecordDecoder.decodeRecord(out);
        }

        private static CertificateRenewal decodeRecord(final ByteArrayInputStream in) throws IOException {
            final CertificateRenewal rec = new CertificateRenewal();
            FieldTag tag;
            // Reading stops at the first EOFException, at a tag or inside a field, so a cut-off
            // record comes back with only its complete fields set.
            try {
                for (;;) {
                    tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            rec.setPrivateKey(ProtoReader.readBytes(in));
                            break;
                        case 2:
                            rec.setCertificate(ProtoReader.readBytes(in));
                            break;
                        case 3:
                            rec.setPkcs12Keystore(ProtoReader.readBytes(in));
                            break;
                        // Unknown numbers are skipped, so extra fields do not stop decoding.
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
    public ValueWriter<CertificateRenewal> getWriter() {
        return new RecordEncoder();
    }

    @Override
    public ValueReader<CertificateRenewal> getReader() {
        return new RecordDecoder();
    }
}
