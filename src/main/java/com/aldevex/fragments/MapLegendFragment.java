/*
 * Shows a map legend dialog: a list of property theme markers from the brand config, above a
 * WebView that loads a basic-info page. createDialogView makes one row per distinct marker id,
 * merges theme names that share a marker into that row, and records used ids in markerIds.
 * resolveUrl may move the page URL onto the app's base server, and the page loads with the brand's
 * request headers for that URL. The hideLegend argument hides the marker list, while the page
 * still loads.
 */
package com.aldevex.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.HttpUtils;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.MapLegendHelper;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class MapLegendFragment extends BaseDialogFragment {
    public static final String TAG = MapLegendFragment.class.getSimpleName();
    /**
     * Screen density, set in createDialogView and used again by addThemeMarker to turn dp values
     * into pixels.
     */
    private float density;
    /**
     * Marker ids that already have a row; it is reset on each createDialogView so a repeated id
     * updates the existing row instead of adding a new one.
     */
    private ArrayList<Integer> markerIds;

    /**
     * createDialogView reads hideLegend from the arguments without a null check, so instances are
     * expected to come from here.
     */
    public static MapLegendFragment newInstance(boolean hideLegend) {
        MapLegendFragment fragment = new MapLegendFragment();
        Bundle args = new Bundle();
        args.putBoolean("hideLegend", hideLegend);
        fragment.setArguments(args);
        return (fragment);
    }

    @Override
    public int getTitleResId() {
        return StringResources.more_info;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_map_legend, container, false);
        markerIds = new ArrayList<Integer>();
        if (view != null) {
            MapLegendHelper.applyTheme(getActivity(), view.findViewById(ViewIds.marker_container));
            WebView webView = (WebView) view.findViewById(ViewIds.web_view);

            ViewGroup marker_container = (ViewGroup) view.findViewById(ViewIds.marker_container);
            if (getArguments().getBoolean("hideLegend", false)) {
                marker_container.setVisibility(View.GONE);
            }
            Resources res = getResources();
            density = res.getDisplayMetrics().density;
            // 4dp margin on every side of each marker row; at density 2.0 this is 8 pixels.
            int margin = (int) (4 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(margin, margin, margin, margin);
            BrandConfig config = BrandConfig.getInstance();
            String url = resolveUrl(config.getString("mraBasicInfoUrl"));
            ThemeList propertyThemeList = config.getThemeList("mraPropertyThemeList");

            // Load theme markers
            if (propertyThemeList != null) {
                // Load theme markers into LinearLayout dynamically
                for (Map.Entry<String, ThemeItem> item : propertyThemeList.getThemeItems().entrySet()) {
                    // The "Default" entry, in any letter case, gets no row of its own.
                    if (!"Default".equalsIgnoreCase(item.getKey())) {
                        TextView themeItem = addThemeMarker(view, item.getValue());
                        if (themeItem != null) {
                            marker_container.addView(themeItem, lp);
                        }
                    }
                }
                // The version parameter is added with "&" to the resolved URL, and only when a
                // theme list exists.
                url += "&version=2";
            } else {
                // Theme list is not set, don't load
                marker_container.setVisibility(View.GONE);
            }

            final View progressDialog = view.findViewById(ViewIds.progress_dialog);
            if (progressDialog != null) {
                // The progress view shows while a page loads and hides when it finishes; if the
                // layout has no such view, no client is set.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progressDialog.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        progressDialog.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Headers are looked up for the final URL, after resolveUrl and the version suffix.
            Map<String, String> extraHeaders = config.getRequestHeaders(url);
            webView.loadUrl(url, extraHeaders);
        }

        return view;
    }

    /**
     * When the proxy servlet is on and the URL's server is trusted, keeps the URL's path and query
     * (getFile) and takes the protocol, host and port from the base server URL. A URL that fails
     * either check comes back unchanged. A malformed URL is logged and also returned unchanged.
     */
    String resolveUrl(String url) {
        try {
            if (BaseApplication.isProxyServletEnabled() && HttpUtils.isTrustedServer(url)) {
                URL webRequestUrl = new URL(url);
                URL serverUrl = new URL(BaseApplication.getBaseMraUrl());

                return new URL(serverUrl.getProtocol(), serverUrl.getHost(), serverUrl.getPort(), webRequestUrl.getFile()).toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getDefaultThemeId() {
        return -9999;
    }

    /**
     * For a new marker id, builds a row with the marker icon and theme name, records the id and
     * returns the row. For an id already seen, it appends ", " and the name to the row tagged with
     * that id and returns null, so the caller adds nothing. For example, two themes sharing one
     * marker, named A and B, give a single row reading "A, B".
     */
    private TextView addThemeMarker(View parent, ThemeItem themeItem) {
        if (themeItem != null) {
            int markerId = themeItem.getMarkerId();
            if (!markerIds.contains(markerId)) {
                Resources res = getResources();
                TextView themeTextView = new TextView(getActivity());
                // This tag is what findViewWithTag matches when a later theme reuses the marker.
                themeTextView.setTag(markerId);
                themeTextView.setGravity(Gravity.CENTER_VERTICAL);
                themeTextView.setText(themeItem.getName());
                themeTextView.setTextColor(res.getColor(ColorResources.default_text_color));
                Drawable markerIcon = MapMarkerUtil.createMarkerDrawable(res, markerId, false);
                themeTextView.setCompoundDrawables(markerIcon, null, null, null);
                // 8dp gap between the marker icon and the text.
                themeTextView.setCompoundDrawablePadding((int) (8 * density));

                // Applies the app's Calligraphy font configuration to this row built in code.
                CalligraphyUtils.applyFontToTextView(getActivity(), themeTextView, BaseApplication.getApp().getCalligraphyConfig(), null);

                markerIds.add(markerId);
                return themeTextView;
            }
            else {
                // Theme marker already exists, update legend
                TextView originalTextView = (TextView)parent.findViewWithTag(markerId);
                String text = originalTextView.getText() + ", " + themeItem.getName();
                originalTextView.setText(text);
            }
        }

        return null;
    }
}
