/*
 * Shows a fingerprint prompt and reports the outcome to an AuthCallback. Each onResume creates a
 * key and an encrypt cipher through FingerprintHelper, then starts FingerprintManager.authenticate
 * with a new CancellationSignal; onPause, Cancel and dialog cancel cancel that signal. Failed
 * reads show a try-again message until shouldRetry gives up and calls onAuthError. onAuthError
 * clears the stored fingerprint flag, asks the listener to openContacts and dismisses. A success
 * shows the success state, records the login, calls refresh and dismisses after 750 ms. The "MLS
 * Login" button also takes the onAuthError path.
 */
package com.aldevex.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.auth.AuthCallback;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.auth.dialog.FingerprintHelper;

import javax.crypto.Cipher;
import timber.log.Timber;

public class FingerPrintAuthFragment extends BaseDialogFragment {

    public static final String TAG = FingerPrintAuthFragment.class.getSimpleName();

    ImageView iconView;

    CancellationSignal cancellationSignal;

    FingerprintManager fingerprintManager;

    /**
     * Incremented only in shouldRetry. Because the instance is retained, the count carries over
     * configuration changes.
     */
    int failedAttempts = 0;

    ObjectAnimator pulseAnimator;

    TextView statusText;

    AuthCallback listener;

    /**
     * The listener lives only in a field, not in the arguments; setRetainInstance keeps that field
     * across activity recreation.
     */
    public static FingerPrintAuthFragment newInstance(AuthCallback listener) {
        FingerPrintAuthFragment authFragment = new FingerPrintAuthFragment();
        authFragment.setRetainInstance(true);
        authFragment.setListener(listener);
        return authFragment;
    }

    @Override
    public int getTitleResId() {
        return StringResources.mls_login_title;
    }

    /**
     * The signal exists only after startAuthentication got a non-null cipher, so before that this
     * does nothing.
     */
    void cancelAuthentication() {
        if(fingerprintManager != null && cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected FingerprintManager.AuthenticationCallback createAuthCallback() {
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int i, CharSequence charSequence) {
                Timber.e("Error " + i + ": " + charSequence);
                statusText.setText(charSequence);
            }

            @Override
            public void onAuthenticationFailed() {
                if(shouldRetry()) {
                    // Shows the try-again text and stops the pulse.
                    updateStatus(false, true);
                }
            }

            @Override
            public void onAuthenticationHelp(int i, CharSequence charSequence) {
                statusText.setText(charSequence);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {
                onAuthSucceeded();
            }
        };
    }

    /**
     * Reached from the Cancel button and from onCancel, for example on back press. It stops the
     * sensor before handing control back through finishSelection.
     */
    void onCancelClicked() {
        cancelAuthentication();

        if(listener != null) {
            listener.finishSelection();
        }
        dismissDialog();
    }

    void onAuthError() {
        CredentialStore.clearFingerprintFlag();

        if(listener != null) {
            listener.openContacts();
        }
        dismissDialog();
    }

    /**
     * The 750 ms delay keeps the success text and icon visible before the dialog closes.
     */
    void onAuthSucceeded() {
        showResult(true);
        CredentialStore.recordLastLogin();

        if(listener != null) {
            listener.refresh();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        }, 750);
    }

    /**
     * Post-increment means failures 1 to 5 see counts 0 to 4 and return true. The sixth failure
     * sees 5, falls through to onAuthError and returns false.
     */
    boolean shouldRetry() {
        if(failedAttempts++ < 5) {
            return true;
        }

        onAuthError();

        return false;
    }

    void startListening() {
        if(fingerprintManager != null) {
            startAuthentication();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void startAuthentication() {



        try {
            // The key is created before the cipher that uses it. A null cipher leaves
            // authentication unstarted without an error, while any exception ends in onAuthError.
            FingerprintHelper.createFingerprintKey();
            final Cipher cipher = FingerprintHelper.createEncryptCipher();

            if(cipher != null) {
                cancellationSignal = new CancellationSignal();
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                FingerprintManager.AuthenticationCallback authCallback = createAuthCallback();

                // Flags 0 and a null handler are passed. The new signal is kept so
                // cancelAuthentication can stop this request.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, authCallback, null);
            }
        } catch (Exception e) {
            Timber.e(e, "Unable to start finger print authentication");
            onAuthError();
        }
    }

    public void setListener(AuthCallback listener) {
        this.listener = listener;
    }

    /**
     * "Reading" text overrides the others while working. Otherwise error chooses try-again over
     * touch-sensor. For example, (false, true) shows try-again and ends the pulse.
     */
    void updateStatus(boolean working, boolean error) {
        int textRes;
        if(error) {
            textRes = StringResources.fingerprint_try_again;
        } else {
            textRes = StringResources.fingerprint_touch_sensor;
        }

        statusText.setText(working ? StringResources.fingerprint_reading : textRes);

        if(pulseAnimator != null) {
            if(working) {
                pulseAnimator.start();
            } else {
                pulseAnimator.end();
            }
        }
    }

    /**
     * Ends the pulse and switches the icon to the success drawable. The text resource depends on
     * success.
     */
    void showResult(boolean success) {

        if(statusText != null) {
            int textRes = success ? StringResources.fingerprint_success : StringResources.fingerprint_touch_sensor;
            statusText.setText(textRes);

            if(getResources() != null) {
                statusText.setTextColor(getResources().getColor(
                        ColorResources.default_success_text_color
                ));
            }
        }

        if(pulseAnimator != null) {
            pulseAnimator.end();
        }

        if(iconView != null) {
            iconView.setImageResource(DrawableRes.ic_security_pin_success);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        onCancelClicked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDismissOnPause(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, so the sensor listens only while the fragment is resumed and a
        // fresh request starts each time.
        cancelAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();

        startListening();
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View finger = inflater.inflate(LayoutRes.fragment_fingerprint_auth, container, false);
        if(finger != null) {
            statusText = (TextView) finger.findViewById(android.R.id.text1);
            iconView = (ImageView) finger.findViewById(android.R.id.icon);

            // Pulses the icon to 110% scale and 70% alpha over 350 ms, reversing endlessly until
            // updateStatus or showResult calls end().
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(iconView, PropertyValuesHolder.ofFloat("scaleX", 1.1f), PropertyValuesHolder.ofFloat("scaleY", 1.1f), PropertyValuesHolder.ofFloat("alpha", 0.7f));

            pulseAnimator.setDuration(350);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);

            // Without a manager there is nothing to listen with, so the fallback path runs during
            // view creation.
            fingerprintManager = FingerprintHelper.getFingerprintManager(getActivity());

            if(fingerprintManager == null) {
                onAuthError();
            }
        }

        return finger;
    }

    @Override
    protected void configureBuilder(AlertDialog.Builder builder) {
        // Negative button cancels through onCancelClicked; positive button takes the onAuthError
        // path to openContacts.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelClicked();
            }
        });

        builder.setPositiveButton("MLS Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAuthError();
            }
        });
    }
}
