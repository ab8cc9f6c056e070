/*
 * Encodes and decodes DeviceData, the sensor record that can carry an encryption key with its type
 * and IV, repeated blobs, a retry flag, an RSA padding type and a nested sensor state. The writer
 * emits the encryption fields only as a group and the optional ones only when they are set. The
 * reader rebuilds the record field by field and delegates nested Blob and SensorState messages to
 * registry readers. The reader class also holds static helpers that create an AES key, encrypt it
 * with the server's RSA public key, and read a system property by reflection.
 */
package com.belsato.vh.codec;

import android.content.Context;

import com.belsato.vh.device.model.Blob;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.device.model.EncryptionType;
import com.belsato.vh.device.model.PaddingType;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;
import com.crypto.util.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SecureRequestAdapter
        extends RegistryHolder implements FieldCodec<DeviceData> {

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new RequestWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new RequestReader(this);
    }

    public final class RequestReader implements ProtoReader.ValueReader<DeviceData> {
        /**
         * Nested Blob and SensorState fields look up their readers through this adapter's
         * registry, so this must be set before those fields are read, as getReader does.
         */
        private SecureRequestAdapter adapter;

        public RequestReader(SecureRequestAdapter adapter) {
            this.adapter = adapter;
        }

        public RequestReader() {}

        @Override
        public final Object read(ByteArrayInputStream in) throws IOException {
            return readRequest(in);
        }

        // Fields are read until the stream runs out
        private DeviceData readRequest(ByteArrayInputStream in) throws IOException {
            DeviceData metadata = new DeviceData();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            metadata.setSensorId(ProtoReader.readVarint(in));
                            break;
                        case 2:
                            metadata.setEncryptionKey(ProtoReader.readBytes(in));
                            break;
                        case 3:
                            // Enums travel as their ordinal, written with ordinal() and read back
                            // with fromOrdinal, so reordering the EncryptionType or PaddingType
                            // constants changes the wire value of existing data.
                            metadata.setEncryptionType(EncryptionType.fromOrdinal((int) ProtoReader.readVarint(in)));
                            break;
                        case 4:
                            metadata.setIv(ProtoReader.readBytes(in));
                            break;
                        case 5:
                            ByteArrayInputStream blobIn
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            Blob blob = (Blob) adapter.getRegistry().getReader(Blob.class).read(blobIn);
                            // Blob is a repeated field: each occurrence of tag 5 is added, so
                            // three blob entries in the stream yield three blobs, in stream order.
                            metadata.addBlob(blob);
                            break;
                        case 6:
                            metadata.setRetry(ProtoReader.readBool(in));
                            break;
                        case 7:
                            metadata.setRsaPaddingType(PaddingType.fromOrdinal((int) ProtoReader.readVarint(in)));
                            break;
                        case 8:
                            ByteArrayInputStream in1
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            SensorState state = (SensorState) adapter.getRegistry().getReader(SensorState.class).read(in1);
                            metadata.setSensorState(state);
                            break;
                        default:
                            ProtoReader.skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {
                return metadata;
            }
        }

        public static SecretKeySpec getSecretKey() {
            // When key creation throws a GeneralSecurityException, the failure is logged and null
            // is returned, so callers must check the result.
            SecretKeySpec key = null;
            try {
                key = CryptoUtil.AesKeys.createKey();
            } catch (GeneralSecurityException e) {
                Logger.e("SecurityUtil",
                        "Failed to get encryption key - " + e.getLocalizedMessage());
            }
            return key;
        }

        // Encrypts the secret key with the server's RSA public key
        public static byte[] wrapKey(Context applicationContext, SecretKeySpec key) {
            byte[] wrappedKey = null;
            try {
                PublicKey publicKey = NetworkService.getPublicKey(applicationContext);
                // This is RSA with OAEP padding using SHA-1 and MGF1. The raw encoded AES key
                // bytes are the plaintext, and the result can be unwrapped only with the matching
                // private key.
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                wrappedKey = cipher.doFinal(key.getEncoded());
            } catch (Exception e) {
                Logger.e("SecurityUtil",
                        "Failed to process encryption key - " + e.getLocalizedMessage());
            }
            return wrappedKey;
        }

        // Reads a system property through the hidden android.os.SystemProperties class
        public static String getSystemProperty(String propName) {
            String value = null;
            try {
                Class propClass = Class.forName("android.os.SystemProperties");
                Method get = propClass.getMethod("get", String.class, String.class);
                // Calls the static get(String, String) through reflection with null as the default
                // argument; any exception leaves the result null.
                value = (String) get.invoke(null, propName, null);
            } catch (Exception e) {
            }
            return value;
        }
    }

    final class RequestWriter implements ProtoWriter.ValueWriter<DeviceData> {
        @Override
        public final void write(ByteArrayOutputStream out, Object value) throws IOException {
            DeviceData metadata = (DeviceData) value;
            // Sensor id and retry flag are always written; the other fields are conditional.
            getRegistry().write(out, 1, metadata.getSensorId());
            // The key, its encryption type and the IV are written as a group keyed on the key
            // alone. A set key therefore requires a non-null encryption type, since its ordinal is
            // taken.
            if (metadata.getEncryptionKey() != null) {
                getRegistry().write(out, 2, metadata.getEncryptionKey());
                getRegistry().write(out, 3, metadata.getEncryptionType().ordinal());
                getRegistry().write(out, 4, metadata.getIv());
            }
            if (metadata.getBlobs() != null) {
                // One field 5 entry is written per blob, matching the way the reader adds each one
                // with addBlob.
                for (Blob blob : metadata.getBlobs()) {
                    getRegistry().write(out, 5, blob);
                }
            }
            getRegistry().write(out, 6, metadata.getRetry());
            if (metadata.getRsaPaddingType() != null) {
                getRegistry().write(out, 7, metadata.getRsaPaddingType().ordinal());
            }
            if (metadata.getSensorState() != null) {
                getRegistry().write(out, 8, metadata.getSensorState());
            }
        }
    }
}
