/*
 * Dialog that shows the brand's VOW terms page in a WebView and reports the user's choice through
 * a TermsOfUseListener. Accept and decline call the listener and then onErrorDismissed; cancelling
 * the dialog calls onCancelled after the normal cancel handling. It also fills a questions line
 * with a phone number: a stored agent number first, then the current office number when office
 * branding is on, then the agency number from brand settings. The listener lives in a field rather
 * than the arguments, and setRetainInstance keeps it with the instance across configuration
 * changes.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.MlsSwitchHelper;

import java.util.Locale;

public class VowTermsOfUseFragment extends BaseDialogFragment {

    public final static String TAG = VowTermsOfUseFragment.class.getSimpleName();

    protected View rootView;
    protected ProgressBar progressBar;

    protected TermsOfUseListener listener;

    /**
     * The arguments bundle stays empty, and the listener is set only on the instance.
     */
    public static VowTermsOfUseFragment newInstance(TermsOfUseListener listener) {
        VowTermsOfUseFragment fragment = new VowTermsOfUseFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setListener(listener);
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutRes.fragment_vow_terms_of_use, container, false);

        if (rootView != null) {
            progressBar = (ProgressBar) rootView.findViewById(ViewIds.progress_bar);
            WebView webView = (WebView) rootView.findViewById(ViewIds.web_view);

            // A WebViewClient keeps link navigation inside the WebView instead of handing it to
            // another app; the chrome client drives the progress bar.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new ProgressChromeClient());

            BrandConfig brand = BrandConfig.getInstance();
            String url = brand.getString("mraVowTermsUrl");
            // Without a configured URL, nothing loads and the progress bar stays as inflated.
            if (url != null) {
                webView.loadUrl(url);
            }

            View acceptBtn = rootView.findViewById(ViewIds.btn_accept);
            if (acceptBtn != null) {
                acceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener set, the button does nothing, and the dialog is not
                        // dismissed either.
                        if (listener != null) {
                            listener.onAccepted();
                            onErrorDismissed();
                        }
                    }
                });
            }

            View declineBtn = rootView.findViewById(ViewIds.btn_decline);
            if (declineBtn != null) {
                declineBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onDeclined();
                            onErrorDismissed();
                        }
                    }
                });
            }

            TextView callTextView = (TextView) rootView.findViewById(ViewIds.questions_call_text);
            if (callTextView != null) {
                BrandConfig brandConfig = BrandConfig.getInstance();
                String phoneNum = brandConfig.getString("AgencyPhoneNumber");

                // Prefer a stored agent number over the agency number
                SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                // A null agent number falls through to the office check; with office branding off,
                // the agency number read above is kept.
                String clientPhoneNum = prefs.getString("agentPhoneNumber", null);

                if (clientPhoneNum != null) {
                    phoneNum = clientPhoneNum;
                } else if (brandConfig.getBoolean("mraOfficeBrandingEnabled")) {
                    // Use office phone number
                    MlsSwitchHelper helper = MlsSwitchHelper.getInstance();
                    phoneNum = helper.getCurrentOfficePhone();
                }

                // The chosen number is formatted into the questions_call_number string using the
                // default locale.
                String callText = String.format(Locale.getDefault(), getResources().getString(StringResources.questions_call_number), phoneNum);
                callTextView.setText(callText);
            }
        }

        return rootView;
    }

    @Override
    public int getTitleResId() {
        return StringResources.vow_agreement_title;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * -9999 is the value that FragmentNavigator.showDialogWithTransition compares getThemeId()
     * against when deciding to show a dialog as a popup.
     */
    @Override
    public int getDefaultThemeId() {
        return -9999;
    }

    @Override
    public int getAlertThemeId() {
        return -9999;
    }

    public void setListener(TermsOfUseListener listener) {
        this.listener = listener;
    }

    public interface TermsOfUseListener {
        void onAccepted();
        void onDeclined();
        void onCancelled();
    }

    /**
     * The bar is visible only while loading is partway: 45 shows it, while 0 and 100 hide it.
     * INVISIBLE keeps its layout space, so the page below does not shift.
     */
    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress > 0 && newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

    }
}
