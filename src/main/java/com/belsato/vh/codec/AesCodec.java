/*
 * Converts a BluetoothConfig to and from a stream of numbered fields and also provides static AES
 * helpers. getReader returns an AesDecoder that maps field 1 to the password and field 2 to the
 * poll interval. getWriter returns an AesEncoder that writes those same two numbers through the
 * enclosing codec's registry. The encrypt and decrypt helpers use AES in CBC mode without padding
 * and share no state with the field code.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.BluetoothConfig;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCodec extends RegistryHolder
        implements FieldCodec<BluetoothConfig> {

    public final class AesDecoder implements ValueReader<BluetoothConfig> {
        private AesCodec codec;

        public AesDecoder(AesCodec codec) {
            this.codec = codec;
        }

        public AesDecoder() {
        }

        @Override
        public final Object read(ByteArrayInputStream byteArrayInputStream)
                throws IOException {
            BluetoothConfig bluetoothConfig = new BluetoothConfig();
            // The loop has no normal exit: any EOFException, including one raised partway through
            // a field, returns the fields set so far. Unrecognised field numbers are skipped so
            // they don't stop decoding.
            while (true) {
                try {
                    FieldTag readTag = ProtoReader.readTag(byteArrayInputStream);
                    switch (readTag.getNumber()) {
                        case 1:
                            bluetoothConfig.setPassword(ProtoReader.readString(byteArrayInputStream));
                            break;
                        case 2:
                            bluetoothConfig.setPollInterval(Long.valueOf(ProtoReader.readVarint(byteArrayInputStream)));
                            break;
                        default:
                            ProtoReader.skipField(byteArrayInputStream, readTag);
                            break;
                    }
                } catch (EOFException e) {
                    return bluetoothConfig;
                }
            }
        }

        /**
         * Data must be whole 16-byte blocks and the key 16, 24 or 32 bytes, or init or doFinal
         * throws. The output is as long as the input, since no padding is stripped. A missing
         * algorithm or a rejected IV is logged and yields null instead of an exception.
         */
        public static byte[] decrypt(byte[] key, byte[] data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            byte[] decrypted = null;
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/NoPadding");
                // All-zero IV
                byte[] iv = new byte[16];
                Arrays.fill(iv, (byte) 0);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                try {
                    // Mode 2 is Cipher.DECRYPT_MODE.
                    instance.init(2, secretKeySpec, ivParameterSpec);
                    decrypted = instance.doFinal(data);
                } catch (InvalidAlgorithmParameterException e) {
                    Logger.e("DayPakGattClient", "Could not decryupt");
                }
            } catch (NoSuchAlgorithmException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error ");
                sb.append(e.getMessage());
                Logger.e("DayPakGattClient", sb.toString());
            } catch (NoSuchPaddingException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error ");
                sb.append(e.getMessage());
                Logger.e("DayPakGattClient", sb.toString());
            }
            return decrypted;
        }

        /**
         * Null or empty data or a null key throw IllegalArgumentException before any cipher work.
         * Lengths must be multiples of 16: 32 bytes encrypt to 32 bytes, while 20 bytes make
         * doFinal throw IllegalBlockSizeException. Other failures reach the caller, and static
         * synchronized makes calls run one at a time.
         */
        public static synchronized byte[] encrypt(byte[] key, byte[] data) throws IllegalArgumentException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
            if (data == null || data.length <= 0 || key == null) {
                throw new IllegalArgumentException();
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            // All-zero IV
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher instance = Cipher.getInstance("AES/CBC/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            instance.init(1, secretKeySpec, ivParameterSpec);
            return instance.doFinal(data);
        }
    }

    /**
     * As a non-static inner class it reaches the enclosing codec's getRegistry, and its field
     * numbers mirror what AesDecoder.read expects.
     */
    final class AesEncoder implements ValueWriter<BluetoothConfig> {
        @Override
        public final void write(ByteArrayOutputStream byteArrayOutputStream, Object instance)
                throws IOException {
            BluetoothConfig bluetoothConfig = (BluetoothConfig) instance;
            getRegistry().write(byteArrayOutputStream, 1, bluetoothConfig.getPassword());
            getRegistry().write(byteArrayOutputStream, 2, bluetoothConfig.getPollInterval());
        }
    }

    @Override
    public final ValueWriter getWriter() {
        return new AesEncoder();
    }

    @Override
    public final ValueReader getReader() {
        return new AesDecoder();
    }

}
