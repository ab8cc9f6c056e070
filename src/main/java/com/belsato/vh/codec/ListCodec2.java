/*
 * Converts a DataUpload to and from a stream of numbered fields and offers a static hex-digest
 * helper. Its only mapped field, number 2, repeats once per DeviceData. The reader appends each
 * occurrence in stream order via the registry's DeviceData reader. The writer emits one field-2
 * entry per list element, so list order is kept.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.DataUpload;
import com.belsato.vh.device.model.DeviceData;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public final class ListCodec2 extends RegistryHolder
        implements FieldCodec<DataUpload> {

    public final class ListDecoder implements ValueReader<DataUpload> {
        private ListCodec2 codec;

        public ListDecoder(ListCodec2 codec) {
            this.codec = codec;
        }

        /**
         * Binds to the enclosing codec, whose registry supplies the DeviceData reader.
         */
        public ListDecoder() {
            codec = ListCodec2.this;
        }

        @Override
        public final Object read(ByteArrayInputStream byteArrayInputStream)
                throws IOException {
            DataUpload dataUpload = new DataUpload();
            while (true) {
                try {
                    FieldTag readTag = ProtoReader.readTag(byteArrayInputStream);
                    switch (readTag.getNumber()) {
                        case 2:
                            // Length-delimited nested message
                            dataUpload.addDeviceData((DeviceData) codec.getRegistry().getReader(DeviceData.class).read(ProtoReader.readSlice(byteArrayInputStream, (int) ProtoReader.readVarint(byteArrayInputStream))));
                            break;
                        // Any field other than 2 is skipped, so an input without field 2 decodes
                        // to a DataUpload with no device data added.
                        default:
                            ProtoReader.skipField(byteArrayInputStream, readTag);
                            break;
                    }
                } catch (EOFException e) {
                    return dataUpload;
                }
            }
        }

        /**
         * Returns the lowercase hex of the digest named by algorithm, two characters per byte, so
         * a 32-byte digest gives 64 characters. An unknown algorithm name prints the stack trace
         * and returns an empty string rather than throwing.
         */
        public static String hexDigest(String algorithm, byte[] data) {
            try {
                MessageDigest instance = MessageDigest.getInstance(algorithm);
                instance.update(data);
                byte[] digest = instance.digest();
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // Masking with 255 turns the signed byte into 0..255, so -1 becomes "ff"
                    // rather than "ffffffff"; the loop below pads single digits, turning 10's "a"
                    // into "0a".
                    String hexString = Integer.toHexString(digest[i] & 255);
                    while (hexString.length() < 2) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("0");
                        stringBuilder.append(hexString);
                        hexString = stringBuilder.toString();
                    }
                    stringBuffer.append(hexString);
                }
                return stringBuffer.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    final class ListEncoder
            implements ValueWriter<DataUpload> {
        @Override
        public final void write(ByteArrayOutputStream byteArrayOutputStream, Object instance)
                throws IOException {
            DataUpload dataUpload = (DataUpload) instance;
            // A null list writes nothing; each element becomes its own field-2 entry in iteration
            // order.
            if (dataUpload.getDeviceDatas() != null) {
                Iterator it = dataUpload.getDeviceDatas().iterator();
                while (it.hasNext()) {
                    getRegistry().write(byteArrayOutputStream, 2, (DeviceData) it.next());
                }
            }
        }
    }

    @Override
    public final ValueWriter getWriter() {
        return new ListEncoder();
    }

    @Override
    public final ValueReader getReader() {
        return new ListDecoder();
    }
}
