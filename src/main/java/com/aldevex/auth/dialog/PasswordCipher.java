/*
 * Provides two independent schemes: reversible AES encryption of a password under a key string,
 * and one-way PIN hashing with verification. encrypt derives an AES-256 key from the key string
 * and a random salt, then packs ciphertext, salt and IV into one string; decrypt splits that
 * string to rebuild the same key. hashPassword and verify share a self-describing
 * iterations:salt:hash format. Every public method catches all exceptions and returns null or
 * false instead of throwing.
 */
package com.aldevex.auth.dialog;

import android.util.Base64;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import timber.log.Timber;

public class PasswordCipher {

    /**
     * Returns "ciphertext]salt]iv", each part Base64 without line breaks; ']' never occurs in
     * Base64, so decrypt can split on it unambiguously.
     */
    public static String encrypt(String password, String base64Key) {
        String encrypted = null;
        try {
            SecureRandom random = new SecureRandom();

            // Derive a 256-bit key from the given key and a random salt
            final byte[] salt = new byte[32];
            random.nextBytes(salt);
            final SecretKey finalKey = deriveKey(salt, base64Key);

            // Random IV of one block
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES has a 16-byte block, so the IV is 16 random bytes.
            final int ivSize = cipher.getBlockSize();
            final byte[] iv = new byte[ivSize];
            random.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, finalKey, new IvParameterSpec(iv));

            // Encrypt and join ciphertext, salt and IV
            encrypted = base64Encode(cipher.doFinal(password.getBytes("UTF-8"))) + "]" + base64Encode(salt) + "]"
                    + base64Encode(iv);
        } catch (Exception e) {
            Timber.e(e, "Unable to encrypt");
        }
        return encrypted;
    }

    /**
     * Anything other than exactly three ']'-separated parts, a null input, or any exception during
     * decoding or decryption leaves the result null.
     */
    public static String decrypt(String encryptedWithSalt, String base64Key) {
        String result = null;
        try {
            String[] codes = encryptedWithSalt.split("]");
            if (codes.length == 3) {
                byte[] strBytes = base64Decode(codes[0]);
                byte[] saltBytes = base64Decode(codes[1]);
                byte[] ivBytes = base64Decode(codes[2]);

                // Re-create the final key
                final SecretKey finalKey = deriveKey(saltBytes, base64Key);

                // Decode with IV
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, finalKey, new IvParameterSpec(ivBytes));

                // Decrypt with AES CBC Pkcs5
                byte[] decrypted = cipher.doFinal(strBytes);
                result = new String(decrypted, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String hashPassword(String pin) {
        String results = null;
        try {
            // Output looks like "310000:<48 hex digits of salt>:<48 hex digits of hash>", since 24
            // bytes give 48 hex digits. verify reads the count and hash length back from the
            // string, so changing these values keeps existing hashes verifiable.
            int iterations = 310000;
            int bytes = 24;
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[bytes];
            random.nextBytes(salt);
            byte[] hash = pbkdf2(pin, salt, iterations, bytes);
            results = iterations + ":" + toHex(salt) + ":" + toHex(hash);
        } catch (Exception e) {
            Timber.e(e, "Unable to create hash");
        }
        return results;
    }

    public static boolean verify(String password, String hashed) {
        boolean result = false;
        try {
            // A value that can't be split into an integer and two hex fields throws while parsing,
            // and the result stays false.
            String[] params = hashed.split(":");
            int iterations = Integer.parseInt(params[0]);
            byte[] salt = hexToBytes(params[1]);
            byte[] expectedHash = hexToBytes(params[2]);
            byte[] pinHash = pbkdf2(password, salt, iterations, expectedHash.length);
            result = constantTimeEquals(expectedHash, pinHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static byte[] base64Decode(String str) {
        byte[] result = null;
        if (str != null) {
            result = Base64.decode(str, Base64.NO_WRAP);
        }
        return result;
    }

    private static String base64Encode(byte[] encoded) {
        String result = null;
        if (encoded != null) {
            result = Base64.encodeToString(encoded, Base64.NO_WRAP);
        }
        return result;
    }

    private static byte[] hexToBytes(String hex) {
        // Reads two hex digits per byte, e.g. "0aff" gives {0x0a, 0xff}; an odd trailing digit is
        // dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static SecretKey deriveKey(byte[] saltBytes, String base64Key) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // PBKDF2 with HMAC-SHA1, 1000 iterations and 256 output bits turns the key string and salt
        // into the AES key, so the same salt and key string always rebuild the same key.
        final KeySpec userKey = new PBEKeySpec(base64Key.toCharArray(), saltBytes, 1000, 256);
        final SecretKey userKeySpec = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(userKey);
        final byte[] encoded = userKeySpec.getEncoded();
        return new SecretKeySpec(encoded, "AES");
    }

    private static byte[] pbkdf2(String password, byte[] bytes, int iterations, int bytesCount) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // PBEKeySpec takes the length in bits, hence bytesCount * 8; 24 bytes request 192 bits.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), bytes, iterations, bytesCount * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        // Folding the length difference into diff means arrays of different lengths never match.
        // The loop never exits early, so timing doesn't show where the first mismatch is.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    private static String toHex(byte[] array) {
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        // BigInteger drops leading zeros, so zeros are prepended to keep two digits per byte; e.g.
        // {0x00, 0x0a, 0xff} prints "aff", needs 3 zeros and becomes "000aff".
        int paddingLength = (array.length * 2) - hex.length();
        if (paddingLength > 0) {
            return String.format("%0" + paddingLength + "d", 0) + hex;
        } else {
            return hex;
        }
    }
}
