/*
 * Keeps login credentials and unlock state in shared preferences and decides which unlock dialog
 * to show. The password is stored encrypted under a key that is either the security PIN hash or a
 * fingerprint key token, and the single instance caches the decrypted password in memory.
 * requireAuthentication reads the stored flags to choose between the fingerprint, security PIN and
 * full login dialogs. The show helpers reuse a dialog fragment already present instead of adding a
 * second one. The clearing methods each remove a group of keys, and only clearCredentials also
 * drops the cached password.
 */
package com.aldevex.auth.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.auth.AuthCallback;
import com.aldevex.auth.session.LoginTimeouts;
import com.aldevex.fragments.FingerPrintAuthFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsSecurityPinFragment;

import java.util.concurrent.TimeUnit;

public class CredentialStore {

    /**
     * Created lazily by getInstance; the static methods that read the cached password check it for
     * null first, so before any getInstance call they behave as if no password is cached.
     */
    private static CredentialStore instance;

    /**
     * Decrypted password, filled by setPassword or by the lazy decrypt in getPassword and set to
     * null by clearCredentials.
     */
    private String cachedPassword;

    public static boolean isLoginExpired(long lastLogin) {
        return isLoginExpiredWithin(lastLogin, LoginTimeouts.DEFAULT_EXPIRY);
    }

    /**
     * When no PIN has been saved the stored hash read here is an empty string.
     */
    public static boolean verifySecurityPin(String plainPin) {
        String securityPin = getStoredSecurityPinHash();
        return PasswordCipher.verify(plainPin, securityPin);
    }

    public static void saveUsername(String username) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putString("mlsCredentialsUsername", username);
        editor.apply();
    }

    /**
     * The PIN hash is written both as the stored PIN and as the encryption key, so later
     * savePassword and getPassword calls use it as the key; this also replaces any fingerprint key
     * saved earlier by enableFingerprint.
     */
    public static void saveSecurityPin(String plainPin) {
        String pinHash = PasswordCipher.hashPassword(plainPin);
        saveEncryptionKey(pinHash);

        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putString("mlsCredentialsSecurityPin", pinHash);
        editor.apply();
    }

    public static String getEncryptionKey() {
        return BaseApplication.getPreferences().getString("mlsCredentialsEncryption", "");
    }

    public static CredentialStore getInstance() {
        if (instance == null) {
            instance = new CredentialStore();
        }
        return instance;
    }

    private static String getStoredSecurityPinHash() {
        return BaseApplication.getPreferences().getString("mlsCredentialsSecurityPin", "");
    }

    public static int getSecurityPinFailures() {
        return BaseApplication.getPreferences().getInt("mlsCredentialsSecurityPinFailures", 0);
    }

    public static String getSavedUsername() {
        SharedPreferences prefs = BaseApplication.getApp().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        return prefs.getString("mlsCredentialsUsername", "");
    }

    public static boolean hasChooserBeenShown() {
        return BaseApplication.getPreferences().getBoolean("mlsCredentialsHasChooserBeenShown", false);
    }

    public static boolean hasSavedFingerPrint() {
        return BaseApplication.getPreferences().getBoolean("mlsCredentialsHasSavedFingerPrint", false);
    }

    /**
     * A PIN counts as set only while its stored hash is non-empty, so clearSecurityPinData and
     * clearCredentials make this return false.
     */
    public static boolean hasSecurityPin() {
        return !TextUtils.isEmpty(getStoredSecurityPinHash());
    }

    public static boolean isSecurityPinInactive() {
        return BaseApplication.getPreferences().getBoolean("mlsCredentialsSecurityPinInactive", false);
    }

    /**
     * The PIN failure count is not among the removed keys, so it survives a full clear; nulling
     * the cache makes the next getPassword decrypt from preferences again.
     */
    public static void clearCredentials() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.remove("mlsCredentialsUsername");
        editor.remove("mlsCredentialsPassword");
        editor.remove("mlsCredentialsEncryption");
        editor.remove("mlsCredentialsHasSavedFingerPrint");
        editor.remove("mlsCredentialsSecurityPin");
        editor.remove("mlsCredentialsEncryption");
        editor.remove("mlsCredentialsSecurityPinInactive");
        editor.remove("mlsCredentialsLastLogin");
        editor.remove("mlsCredentialsHasChooserBeenShown");
        editor.apply();
        if (instance != null) {
            instance.cachedPassword = null;
        }
    }

    /**
     * Re-encrypts the current password under whatever key is stored now, and returns false when
     * there is no instance or the password is empty. Because the key is read after the caller's
     * changes, running this right after enableFingerprint moves the password onto the fingerprint
     * key.
     */
    public static boolean restoreSession() {
        String password = null;
        if (instance != null) {
            password = instance.getPassword();
        }
        if (!TextUtils.isEmpty(password)) {
            savePassword(password, getEncryptionKey());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the key and flags change here; the stored password stays encrypted under the old key
     * until restoreSession or another savePassword call writes it again.
     */
    public static void enableFingerprint() {
        String key = FingerprintHelper.currentKeyToken();
        if (key == null) {
            // No key could be made, so the fingerprint can't unlock the stored password
            return;
        }
        saveEncryptionKey(key);
        setFingerprintSaved(true);
        setSecurityPinInactive(false);
    }

    public static void recordLastLogin() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putLong("mlsCredentialsLastLogin", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Example: duration 30 minutes gives 1,800,000 ms; with now at 10,000,000 the expiration is
     * 8,200,000, so a last login at 8,500,000 is not expired and one at 8,200,000 is.
     */
    public static boolean isLoginExpiredWithin(long duration, TimeUnit unit) {
        SharedPreferences prefs = BaseApplication.getPreferences();
        long start = System.currentTimeMillis();
        long durationMilliseconds = unit.toMillis(duration);
        // With no recorded login the default equals the expiration value, so the comparison below
        // is true and a never-recorded login counts as expired.
        long lastLogin = prefs.getLong("mlsCredentialsLastLogin", start - durationMilliseconds);
        long expiration = start - durationMilliseconds;
        return lastLogin <= expiration;
    }

    public static void setSecurityPinInactive(boolean inactive) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putBoolean("mlsCredentialsSecurityPinInactive", inactive);
        editor.apply();
    }

    /**
     * Looks the dialog up by tag first, so a repeated call only rebinds the callback on the dialog
     * already shown.
     */
    static void showMlsAuthentication(final FragmentManager fragmentManager, final AuthCallback callback) {
        MlsAuthenticationFragment fragment = (MlsAuthenticationFragment) FragmentNavigator.findFragment(fragmentManager, MlsAuthenticationFragment.TAG);
        if(fragment == null) {
            fragment = MlsAuthenticationFragment.newInstance(callback);
            FragmentNavigator.showDialog(fragmentManager, fragment);
        } else {
            fragment.setListener(callback);
        }
    }

    /**
     * Overwriting the key does not re-encrypt the stored password, so key and ciphertext can
     * disagree until savePassword runs.
     */
    public static void saveEncryptionKey(String key) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putString("mlsCredentialsEncryption", key);
        editor.apply();
    }

    public static void clearPasswordAndKey() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.remove("mlsCredentialsPassword");
        editor.remove("mlsCredentialsEncryption");
        editor.apply();
    }

    public static void clearFingerprintFlag() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.remove("mlsCredentialsHasSavedFingerPrint");
        editor.apply();
    }

    /**
     * The encryption key goes with the PIN because saveSecurityPin stored the PIN hash as that
     * key; the encrypted password itself is left in place.
     */
    public static void clearSecurityPinData() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.remove("mlsCredentialsSecurityPin");
        editor.remove("mlsCredentialsEncryption");
        editor.remove("mlsCredentialsSecurityPinInactive");
        editor.apply();
    }

    static void showFingerPrintFragment(final FragmentManager fragmentManager, AuthCallback callback) {
        FingerPrintAuthFragment fragment = (FingerPrintAuthFragment) FragmentNavigator.findFragment(fragmentManager, FingerPrintAuthFragment.TAG);
        if (fragment == null) {
            fragment = FingerPrintAuthFragment.newInstance(callback);
            FragmentNavigator.showDialog(fragmentManager, fragment);
        } else {
            fragment.setListener(callback);
        }
    }

    /**
     * Decrypts only while the cache is empty, so later changes to the stored password or key have
     * no effect here until the cache is cleared or replaced.
     */
    public String getPassword() {
        if (TextUtils.isEmpty(cachedPassword)) {
            String enc = BaseApplication.getPreferences().getString("mlsCredentialsPassword", "");
            String key = getEncryptionKey();
            cachedPassword = PasswordCipher.decrypt(enc, key);
        }
        return cachedPassword;
    }

    private static void setFingerprintSaved(boolean tf) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putBoolean("mlsCredentialsHasSavedFingerPrint", tf);
        editor.apply();
    }

    static void showSecurityPinFragment(final FragmentManager fragmentManager, final AuthCallback callback) {
        MlsSecurityPinFragment fragment = (MlsSecurityPinFragment) FragmentNavigator.findFragment(fragmentManager, MlsSecurityPinFragment.TAG);
        if(fragment == null) {
            fragment = MlsSecurityPinFragment.newInstance(callback);
            FragmentNavigator.showDialog(fragmentManager, fragment);
        } else {
            fragment.setListener(callback);
        }
    }

    public void setPassword(String password) {
        cachedPassword = password;
    }

    /**
     * The write is skipped only when the key is empty and the password is not; an empty password
     * is still encrypted and stored, with an empty key. The key is saved alongside the ciphertext.
     */
    private static void savePassword(String password, String key) {
        if (TextUtils.isEmpty(key) && !TextUtils.isEmpty(password)) {
            // Can't save passwords without key
        } else {
            SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
            editor.putString("mlsCredentialsPassword", PasswordCipher.encrypt(password, key));
            editor.putString("mlsCredentialsEncryption", key);
            editor.apply();
        }
    }

    /**
     * Stored as given with no bounds check, and none of the clearing methods reset it.
     */
    public static void setSecurityPinFailures(int failures) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putInt("mlsCredentialsSecurityPinFailures", failures);
        editor.apply();
    }

    public static void setChooserShown(boolean tf) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putBoolean("mlsCredentialsHasChooserBeenShown", tf);
        editor.apply();
    }

    /**
     * Checks run in a fixed order: a saved fingerprint wins, then a PIN that is set and marked
     * inactive, and otherwise the full login dialog is shown.
     */
    public static void requireAuthentication(Context context, final FragmentManager FragmentManager, final AuthCallback callback) {
        if (CredentialStore.hasSavedFingerPrint()) {
            showFingerPrintFragment(FragmentManager, callback);
        } else if (CredentialStore.hasSecurityPin() && CredentialStore.isSecurityPinInactive()) {
            // The chooser appears only on API 23 and later, when fingerprint hardware is available
            // and the chooser has not been shown; both buttons mark it shown, so it is offered
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && FingerprintHelper.isFingerprintAvailable()
                    && !CredentialStore.hasChooserBeenShown()) {
                // We want to trigger the Use fingerprint dialog
                DialogInterface.OnClickListener touchClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order matters: enableFingerprint stores the new key before
                        // restoreSession re-encrypts the password with it, and only then does the
                        // fingerprint dialog open.
                        setChooserShown(true);
                        enableFingerprint();
                        restoreSession();
                        showFingerPrintFragment(FragmentManager, callback);
                    }
                };
                DialogInterface.OnClickListener pinClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setChooserShown(true);
                        showSecurityPinFragment(FragmentManager, callback);
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling opens neither dialog and hands control back through the
                        // callback.
                        callback.finishSelection();
                    }
                };
                new AlertDialog.Builder(context)
                        .setTitle(StringResources.fingerprint_available_title)
                        .setMessage(StringResources.fingerprint_available_description)
                        .setPositiveButton(StringResources.fingerprint_use_fingerprint, touchClick)
                        .setNegativeButton(StringResources.fingerprint_use_pin, pinClick)
                        .setOnCancelListener(onCancelListener)
                        .show();
            } else {
                // Reached when the PIN is inactive but the chooser can't or needn't be offered.
                CredentialStore.showSecurityPinFragment(FragmentManager, callback);
            }
        } else {
            // Reached when neither a saved fingerprint nor an inactive PIN is recorded.
            CredentialStore.showMlsAuthentication(FragmentManager, callback);
        }
    }
}
