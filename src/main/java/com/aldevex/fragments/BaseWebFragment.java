/*
 * Hosts a web page inside a dialog fragment and steers how its navigation, errors and HTTP auth
 * are handled. Factory methods put the URL, layout and an auth flag into the arguments;
 * createDialogView reads them back, inflates the layout, wires the WebView through setupWebView
 * and then calls loadUrl. ViewClient routes clicked links to phone, SMS, email, video, PDF or
 * browser handlers and fetches plain-http subresources over https. ChromeClient drives the
 * progress bar and reports a page title to PageTitleListener once loading completes. appConfig
 * must be set in onCreate before the view is built, because both setup and loading read it.
 */
package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.NetworkUtils;
import com.aldevex.util.PhoneUtils;
import logging.util.Logger;

import java.net.URL;
import java.net.URLConnection;

public class BaseWebFragment extends BaseApiDialogFragment<Parcelable> {
    public static final String TAG = BaseWebFragment.class.getSimpleName();
    /**
     * Inflated root view; setupWebView looks up the WebView and ProgressBar inside it.
     */
    View contentView;
    ProgressBar progressBar;
    WebView webView;
    /**
     * Read from the "authenticationRequired" argument; when true, loadUrl shows the auth dialog
     * instead of loading once the login has expired.
     */
    boolean authenticationRequired;
    String webUrl;
    /**
     * Layout resource from the arguments; it stays 0 if no arguments were supplied.
     */
    int layoutId = 0;
    /**
     * Set directly by createFragment rather than through the arguments bundle, as is dialogTag.
     */
    int titleId = 0;
    String dialogTag;
    BrandConfig appConfig;
    String userAgent;
    PageTitleListener pageTitleListener;
    /**
     * When true, the next load that reaches 100% clears the back history once and then resets this
     * flag.
     */
    boolean clearHistoryPending = false;

    class ChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setNeutralButton(StringResources.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.show();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 0 to 99 means a load is still in progress; 100 marks completion, and that is when
            // the title is computed and reported.
            if (newProgress >= 0 && newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                if (pageTitleListener != null) {
                    String pageUrl = view.getUrl();
                    String pageTitle = view.getTitle();
                    /* If the title looks like an external URL, attempt to tailor the
                         title to look nicer. Otherwise, assign a generic title. */
                    if (isExternalUrl(pageTitle)) {
                        // A title that passes isExternalUrl is kept unless the page URL matches
                        // the pattern in chooseTitle; a null or "about:blank" title, or one
                        // matching the listed host patterns, becomes the generic title.
                        pageTitle = chooseTitle(pageUrl, pageTitle);
                    } else {
                        pageTitle = "Web Page";
                    }
                    pageTitleListener.onPageInfo(pageTitle, pageUrl);
                }
            }
            progressBar.setProgress(newProgress);

            // Runs after the progress update, so history is cleared only after a load completes
            // and only once per pending request.
            if (newProgress == 100 && clearHistoryPending) {
                webView.clearHistory();
                clearHistoryPending = false;
            }
        }

        private String chooseTitle(String pageUrl, String pageTitle) {
            if (pageUrl != null && pageUrl.matches("(.*matrix\\..*\\.com.*)")) {
                return "Matrix";
            }
            return pageTitle;
        }

        private boolean isExternalUrl(String url) {
            // Tested against the page title, not a URL: it is true for any non-null title other
            // than "about:blank" that matches neither host pattern.
            return url != null &&
                    !url.equals("about:blank") &&
                    !url.matches("(.*\\.mobilerealtyapps\\.com.*)|(.*\\.homespotter\\.com.*)");
        }

    }

    class ViewClient extends WebViewClient {

        private void showSmsDialog(final String number) {
            if (getActivity() != null && !TextUtils.isEmpty(number)) {
                PhoneUtils.sendSms(getActivity(), number);
            }
        }

        public Uri forceHttps(Uri uri) {
            String scheme = uri.getScheme();

            if (scheme.equalsIgnoreCase("http")) {
                uri = Uri.parse(uri.toString().replace("http://", "https://"));
                Logger.error("Non-secure url, replacing http with https: " + uri.toString());
            }

            return uri;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Called on older API levels; unlike the API 23 overload it does not check whether the
            // failure came from the main frame.
            showLoadError(view, description, Uri.parse(failingUrl));
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            // When shouldBypassAuth is false, username is non-null, so one branch below always
            // runs and the handler is always cancelled; the stored credentials are never passed to
            // it.
            String username = CredentialStore.getSavedUsername();
            String password = CredentialStore.getInstance().getPassword();

            if (shouldBypassAuth(username, password)) {
                handler.cancel();
                showAuthDialog(BaseWebFragment.this);
            } else if (username != null) {
                // Before the dialog is shown, the fingerprint flag is cleared and the security PIN
                // is set inactive, so a fresh credential entry is needed.
                CredentialStore.clearFingerprintFlag();
                CredentialStore.setSecurityPinInactive(false);
                handler.cancel();
                showAuthDialog(BaseWebFragment.this);
            }
        }

        @Override
        @Deprecated
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Fetch plain http resources over https instead
            if (url.startsWith("http://")) {
                try {
                    URLConnection connection;
                    url = url.replace("http://", "https://");
                    connection = new URL(url).openConnection();
                    return new WebResourceResponse(connection.getContentType(),
                            connection.getContentEncoding(), connection.getInputStream());
                } catch (Exception e) {

                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the page; a failing subresource such as an image is
            // ignored.
            if (request.isForMainFrame()) {
                showLoadError(view, error.getDescription().toString(), request.getUrl());
            }
        }

        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the link was handled here, which stops the WebView from loading it,
         * and false to let the WebView load it. The branches are tested in order, so a video-site
         * link or an http(s) link ending in ".pdf" is caught before any generic http handling.
         */
        boolean handleUrl(WebView view, Uri uri) {
            if (uri != null) {
                Logger.debug("Loading: " + uri.toString());
                forceHttps(uri);

                String scheme = uri.getScheme();
                String schemeSpecificPart = uri.getEncodedSchemeSpecificPart();

                if (schemeSpecificPart != null &&
                        (schemeSpecificPart.contains("youtube.com") || schemeSpecificPart.contains("youtu.be"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, forceHttps(uri));
                    startActivity(intent);
                    return true;

                } else if (schemeSpecificPart != null
                        && scheme.startsWith("http")
                        && schemeSpecificPart.endsWith(".pdf")) {

                    // PDFs open in ListingDetailsActionActivity through a "pdf-view" Action
                    // carried in a WidgetActionEvent extra rather than inside this WebView.
                    Action widgetAction = new Action("pdf-view", forceHttps(uri).toString());

                    WidgetActionEvent evt = new WidgetActionEvent(widgetAction);
                    Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
                    intent.putExtra("widgetAction", evt);
                    startActivity(intent);
                    return true;

                } else if (schemeSpecificPart != null
                        && schemeSpecificPart.equals("https://www.bookashowing.com/?sua=Y")) {
                    showErrorMessage("The main BAS site is currently unavailable", true);
                    return true;
                } else if (schemeSpecificPart != null && scheme.equals("launch")) {
                    // For example, "launch:tel:5550100?smsAvailable=true" gives id "tel", sets
                    // smsAvailable to true and trims the query, so dialPhone receives
                    // "tel:5550100". A "launch" link with any other id falls through to return
                    // false.
                    String id = schemeSpecificPart.split(":")[0];

                    if (id.equals("tel") || id.equals("telprompt")) {
                        boolean smsAvailable = false;

                        int startQueryIndex = schemeSpecificPart.indexOf('?');
                        if (startQueryIndex > -1) {
                            String queryString = schemeSpecificPart.substring(schemeSpecificPart.indexOf('?'));
                            if (!TextUtils.isEmpty(queryString)) {
                                smsAvailable = queryString.contains("smsAvailable=true");
                            }
                            schemeSpecificPart = schemeSpecificPart.substring(0, startQueryIndex);
                        }

                        dialPhone(schemeSpecificPart, smsAvailable);
                        return true;
                    }

                } else if (scheme.equals("sms")) {
                    showSmsDialog(schemeSpecificPart);
                    return true;

                } else if (scheme.equals("mailto")) {
                    sendEmail(schemeSpecificPart);
                    return true;

                } else if (scheme.equals("tel")) {
                    dialPhone(schemeSpecificPart, false);
                    return true;

                } else if (scheme.startsWith("http")) {
                    if (scheme.equalsIgnoreCase("http")) {
                        // A plain http link is reloaded through loadUrl as https, which also
                        // applies the auth check and config headers, and returns true so the
                        // insecure URL itself is never loaded.
                        loadUrl(forceHttps(uri).toString());
                        return true;
                    }

                    // An https link opens in an external browser when this config flag is set;
                    // otherwise false is returned and the WebView loads it itself.
                    if (appConfig.getBoolean("mraOpenAgentSiteInBrowser")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(forceHttps(uri));
                        startActivity(intent);
                        return true;
                    }
                }
            }

            return false;
        }

        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The API 21+ counterpart of the deprecated overload above; it applies the same
            // rewrite of plain-http subresources.
            String url = request.getUrl().toString();

            if (url.startsWith("http://")) {
                try {
                    URLConnection connection;
                    url = url.replace("http://", "https://");
                    connection = new URL(url).openConnection();
                    return new WebResourceResponse(connection.getContentType(),
                            connection.getContentEncoding(), connection.getInputStream());
                } catch (Exception e) {

                }
            }

            return super.shouldInterceptRequest(view, request);
        }

        private void showLoadError(WebView view, String description, Uri uri) {
            String message = null;

            // A disconnected network gets its own message; a cache miss leaves message null, so no
            // error is shown and the page stays as it is.
            if ("net::ERR_INTERNET_DISCONNECTED".equalsIgnoreCase(description)) {
                message = view.getContext().getString(StringResources.no_internet_connection);

            } else if ("net::ERR_CACHE_MISS".equalsIgnoreCase(description)) {
                // silently ignore this error

            } else {
                // Falls back to the text "unknown web site" when no URI is available, so the
                // formatted message always names something.
                String host = (uri != null) ? uri.getHost() : "unknown web site";

                message = String.format(view.getContext().getString(StringResources.web_site_connect_error), host);
            }

            if (message != null) {
                // The failed page is swapped for a blank page before the network error is shown.
                view.loadUrl("about:blank");
                NetworkUtils.showNetworkError(view.getContext(), message);
            }
        }

        private boolean shouldBypassAuth(final String username, final String password) {
            // True when the login is older than the limit passed here, or when either saved
            // credential is missing.
            return CredentialStore.isLoginExpired(4L) || username == null || password == null;
        }

        private void sendEmail(String emailAddress) {
            if (getActivity() != null) {
                EmailValidator.composeEmail(getActivity(), emailAddress);
            }
        }

        private void dialPhone(String phone, boolean smsAvailable) {
            // Does nothing for an empty number or when the fragment is detached from an activity;
            // smsAvailable chooses between a call-or-text prompt and a direct dial.
            if (getActivity() != null && !TextUtils.isEmpty(phone)) {
                if (smsAvailable) {
                    PhoneUtils.showCallOrTextDialog(getActivity(), phone, null);
                } else {
                    PhoneUtils.dialPhone(getActivity(), phone);
                }
            }
        }
    }

    private void setupWebView() {
        progressBar = (ProgressBar) contentView.findViewById(ViewIds.progress_bar);
        webView = (WebView) contentView.findViewById(ViewIds.web_view);
        // Fails fast with IllegalStateException when the inflated layout lacks either view,
        // because the clients and loadUrl rely on both.
        if (webView == null || progressBar == null) {
            throw new IllegalStateException("The layout must contain a WebView with " +
                    "android:id=web_view and a ProgressBar with an android:id=progress_bar.");
        }

        // Third-party cookies are enabled only when the chat flag is set and the API level is 21
        // or higher.
        if (appConfig.getBoolean("mraEnableChat")) {
            if (Build.VERSION.SDK_INT >= 21) {
                // Allow third-party cookies when chat is enabled
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }

        if (progressBar != null && webView != null) {

            webView.setWebViewClient(new ViewClient());
            webView.setWebChromeClient(new ChromeClient());

            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);

            // A custom user agent applies only if setUserAgent ran before the view was created; an
            // empty value keeps the WebView default.
            if (!TextUtils.isEmpty(userAgent)) {
                webView.getSettings().setUserAgentString(userAgent);
            }
        }
    }

    public static BaseWebFragment newInstance(String webUrl, int titleId, String title) {
        // Authentication is not required for fragments built here.
        return createFragment(webUrl, LayoutRes.fragment_web_base, titleId, title, false);
    }

    public static BaseWebFragment newAuthenticatedWebPage(String url, boolean needsBca) {
        return newAuthenticatedInstance(url, StringResources.web_page, TAG, needsBca);
    }

    public static BaseWebFragment newWebPage(String url) {
        return newAuthenticatedInstance(url, StringResources.web_page, TAG, false);
    }

    public void loadUrl(String url) {
        Logger.debug("Loading: " + url);

        // With authentication required and a login older than 7 * 24, the auth dialog replaces the
        // load entirely and the URL is dropped.
        if (authenticationRequired && CredentialStore.isLoginExpired(7 * 24)) {
            showAuthDialog(this);
        } else {
            url = url.replace("http://", "https://");
            webView.loadUrl(url, appConfig.getHeaders(url));
        }
    }

    public interface PageTitleListener {
        void onPageInfo(String title, String url);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled only when there is history and the first history entry has a non-empty
        // URL; returning false lets the caller handle back itself.
        if (webView != null && webView.canGoBack() &&
                !TextUtils.isEmpty(webView.copyBackForwardList().getItemAtIndex(0).getUrl())) {

            webView.goBack();

            // Clear history after going back.
            webView.clearHistory();

            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before createDialogView, since setupWebView and loadUrl both read appConfig.
        appConfig = BrandConfig.getInstance();
        BaseApplication.getPreferences();
    }

    @Override
    public int getTitleResId() {
        return titleId;
    }

    @Override
    public String getDialogTag() {
        return dialogTag;
    }

    @Override
    public void refresh() {
        // Reloads the URL taken from the arguments, again through loadUrl's auth check.
        loadUrl(webUrl);
    }

    @Override
    public void openContacts() {
        showAuthDialog(this);
    }

    @Override
    public void finishSelection() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public static BaseWebFragment newAuthenticatedInstance(String url, int titleId, String title, boolean needsAuth) {
        return createFragment(url, LayoutRes.fragment_web_base, titleId, title, needsAuth);
    }

    public static BaseWebFragment createFragment(String url, int layoutId, int titleId, String title, boolean needsBca) {
        // URL, layout and auth flag go into the arguments bundle, while the title resource and
        // dialog tag are assigned directly to fields.
        BaseWebFragment f = new BaseWebFragment();

        Bundle bundle = new Bundle();
        bundle.putString("webUrl", url);
        bundle.putInt("layoutId", layoutId);
        bundle.putBoolean("authenticationRequired", needsBca);
        f.setArguments(bundle);

        f.dialogTag = title;
        f.titleId = titleId;

        return f;
    }


    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, webUrl stays null and layoutId stays 0, so no page is loaded.
        Bundle args = getArguments();

        if (args != null) {
            webUrl = args.getString("webUrl");
            layoutId = args.getInt("layoutId");
            authenticationRequired = args.getBoolean("authenticationRequired", false);
        }

        contentView = inflater.inflate(layoutId, container, false);

        if (contentView != null) {
            // Setup must come before loadUrl, because loadUrl uses the webView assigned here.
            setupWebView();
        }

        if (webUrl != null) {
            loadUrl(webUrl);
        }

        return contentView;
    }

    @Override
    public int getDefaultThemeId() {
        return -9999;
    }

    public void setPageTitleListener(PageTitleListener listener) {
        this.pageTitleListener = listener;
    }

}
