package com.crypto.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hub's AES-128 session keys and the encryption of readings with them. The key itself is sent
 * to the server wrapped with the server's RSA key by each caller.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    public static final class AesKeys {

        /** A fresh random AES-128 key. */
        public static SecretKeySpec createKey() throws GeneralSecurityException {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            return new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
        }
    }

    public static final class DataEncryptor {

        /**
         * Encrypts with AES/CBC/PKCS5Padding under a random IV. Returns the IV, the ciphertext and
         * the clear data, which the reading keeps as its decoded data.
         */
        public static byte[][] encrypt(SecretKeySpec key, byte[] data) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new byte[][] { cipher.getIV(), cipher.doFinal(data), data };
        }
    }
}
