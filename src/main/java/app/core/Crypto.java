/*
 * Turns strings into SHA-512 hex digests and encrypts or decrypts note text under a password.
 * encryptContent and decryptContent each derive the AES key afresh through deriveKey, so both must
 * be given the same salt. The random IV travels in front of the ciphertext, so password and salt
 * are the only other inputs decryption needs.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and password encryption of note content. The key comes from PBKDF2WithHmacSHA256 over
 * the password with the salt's UTF-8 bytes; the content is AES/GCM encrypted and returned as
 * Base64 of iv||ciphertext.
 */
public final class Crypto {

    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    /**
     * One shared generator supplies a new random IV for each encryption.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /**
     * Lowercase hex SHA-512 of the string's UTF-8 bytes.
     */
    public static String sha512Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking after the shift undoes sign extension: byte 0xFF is -1, -1 >> 4 is still
                // -1, and & 0xf gives 15, written as 'f'. The 64 digest bytes give 128 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts plain with a key derived from password and salt. A null password is refused.
     */
    public static String encryptContent(String plain, String password, String salt) {
        if (password == null) {
            throw new IllegalArgumentException("No password");
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt),
                    new GCMParameterSpec(TAG_BITS, iv));
            // GCM appends its 16-byte tag to the ciphertext. Example: 5 bytes of text give 21
            // encrypted bytes, 33 output bytes with the IV, and 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encryptContent. Throws on a wrong or null password and on malformed content.
     */
    public static String decryptContent(String content, String password, String salt)
            throws Exception {
        if (password == null) {
            throw new IllegalArgumentException("No password");
        }
        if (content == null) {
            throw new IllegalArgumentException("No content");
        }
        // Input that isn't valid Base64 makes decode throw IllegalArgumentException before any key
        // is derived.
        byte[] in = Base64.getDecoder().decode(content);
        if (in.length < IV_BYTES) {
            throw new IllegalArgumentException("Content too short");
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt),
                new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
        // A wrong password or salt yields a different key, and doFinal then fails the tag check
        // with AEADBadTagException instead of returning garbled text.
        byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec deriveKey(String password, String salt)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // Runs whether or not key generation succeeds, so the spec's copy of the password
            // characters is always wiped.
            spec.clearPassword();
        }
    }
}
