/*
 * Wraps the platform fingerprint API and the Android key store for API 23 and later.
 * getFingerprintManager is the single gate, and both availability checks and key token creation go
 * through it. It yields a manager only with permission, hardware and enrolled fingerprints.
 * createFingerprintKey generates an authentication-bound AES/CBC/PKCS7 key under one alias.
 * createEncryptCipher later loads that same alias with a matching transform, so the key must exist
 * before a cipher can be built.
 */
package com.aldevex.auth.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper {

    /**
     * Alias shared by createFingerprintKey and createEncryptCipher; the two are linked only
     * through this name.
     */
    private static final String DEFAULT_KEY_NAME = "HS_FINGER_PRINT_KEY";

    /**
     * Yields true only when getFingerprintManager returns a manager, and that already requires
     * permission, hardware and enrolled fingerprints; a null context gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasEnrolledFingerprint(Context context, boolean requireEnrolled) {
        boolean result = false;
        if (context == null) {
            return false;
        }
        android.hardware.fingerprint.FingerprintManager fingerprintManager = getFingerprintManager(context);
        if (fingerprintManager != null) {
            if (requireEnrolled) {
                result = fingerprintManager.hasEnrolledFingerprints();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null when no manager is available or key generation throws. Otherwise it generates a
     * fresh key-store key under the alias and returns a randomly salted PBKDF2 hash of the key's
     * string form, so each call produces a different token.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static String keyToken(Context context) {
        String result = null;
        FingerprintManager manager = getFingerprintManager(context);
        if (manager != null) {
            try {
                SecretKey key = createFingerprintKey();
                String keyStr = key.toString();
                String hashStr = PasswordCipher.hashPassword(keyStr);
                result = hashStr;
            } catch (Exception ignored) {
                // No key could be created, so there is no token
            }
        }
        return result;
    }

    private static boolean hasFingerprintPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String currentKeyToken() {
        return keyToken(BaseApplication.getApp());
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintAvailable() {
        return hasEnrolledFingerprint(BaseApplication.getApp(), true);
    }

    /**
     * Builds an AES/CBC/PKCS7 encrypt cipher from the key stored under the alias;
     * keyStore.load(null) must run before getKey on the Android key store. Returns null when the
     * system has permanently invalidated the key, so callers must handle null as well as the
     * declared exceptions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Cipher createEncryptCipher()
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            KeyStoreException, IOException, CertificateException, UnrecoverableKeyException,
            InvalidKeyException {
        final String transform = String.format("%s/%s/%s",
                KeyProperties.KEY_ALGORITHM_AES,
                KeyProperties.BLOCK_MODE_CBC,
                KeyProperties.ENCRYPTION_PADDING_PKCS7);
        final Cipher cipher = Cipher.getInstance(transform);
        try {
            KeyStore keyStore = getKeyStore();
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(DEFAULT_KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            return null;
        }
    }

    /**
     * Android 6.0 or higher is required
     */
    @TargetApi(23)
    public static FingerprintManager getFingerprintManager(Context context) {
        // Requires API 23 and the USE_FINGERPRINT permission. A missing service, absent hardware
        // or no enrolled fingerprints all yield null, so a non-null result means fingerprint
        // sign-in can be used.
        FingerprintManager result = null;
        //Only request to manager on android 6.0 or higher version if has fingerprint permission
        if (Build.VERSION.SDK_INT >= 23 && FingerprintHelper.hasFingerprintPermission(context)) {
            result = (android.hardware.fingerprint.FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (result == null || !result.isHardwareDetected() || !result.hasEnrolledFingerprints()) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Gets the Android key store
     */
    public static KeyStore getKeyStore() throws KeyStoreException {
        return KeyStore.getInstance("AndroidKeyStore");
    }

    /**
     * Get key generator for the Android key store
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static KeyGenerator getKeyGenerator() throws NoSuchProviderException,
            NoSuchAlgorithmException {
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    }

    /**
     * The key serves encryption and decryption only in CBC mode with PKCS7 padding, matching
     * createEncryptCipher; setUserAuthenticationRequired means the user must authenticate before
     * the key can be used.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static SecretKey createFingerprintKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGenerator = getKeyGenerator();
        keyGenerator.init(
                // Key generator parameter spec
                new KeyGenParameterSpec.Builder(
                        DEFAULT_KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
        return keyGenerator.generateKey();
    }
}
