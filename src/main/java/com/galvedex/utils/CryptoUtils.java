package com.galvedex.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Field encryption for values stored encrypted (configuration values, e-mail addresses, secret
 * keys and handles). Values are encrypted with AES under the 16-character key that
 * ConfigurationImpl seeds at startup, and stored as Base64 text. The same value and key always
 * give the same cipher text, so a lookup can encrypt the searched value and compare it with the
 * stored one.
 */
public class CryptoUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The key all encrypted fields use; set once from the configured field encryption key.
     */
    public static String keyGenerationSeed;

    private CryptoUtils() {
    }

    /**
     * Only stores the seed; encrypt and decrypt use the key they are passed.
     */
    public static void setKeyGenerationSeed(String seed) {
        keyGenerationSeed = seed;
    }

    /**
     * Encrypts the value with the key (its bytes form the AES key, so it must be 16, 24 or 32
     * bytes long); null stays null.
     */
    public static String encrypt(String value, String key) {
        if (value == null) {
            return null;
        }
        try {
            // A new Cipher per call, since a Cipher instance holds state and is not thread-safe.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
            return Base64.encodeBase64String(cipher.doFinal(value.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt value", e);
        }
    }

    /**
     * Gives back the value that {@link #encrypt(String, String)} encrypted with the same key; null
     * stays null.
     */
    public static String decrypt(String encrypted, String key) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
            // Decodes with UTF-8 to mirror the encoding in encrypt.
            return new String(cipher.doFinal(Base64.decodeBase64(encrypted)), UTF8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt value", e);
        }
    }

    private static SecretKeySpec secretKey(String key) {
        // The key's UTF-8 bytes are the AES key, so a 16-character key gives 16 bytes only when
        // every character is ASCII. Other lengths make cipher.init throw InvalidKeyException,
        // which encrypt and decrypt rethrow as IllegalStateException. A null key throws
        // NullPointerException.
        return new SecretKeySpec(key.getBytes(UTF8), "AES");
    }
}
