/*
 * Shows a walkability score badge with a description and a detail line, taken either from the
 * widget JSON or fetched from a URL. initFromJson reads the score fields and sets noUrl when the
 * URL is empty; all fields travel through the parcel, noUrl first. When noUrl is set, createView
 * fills the views at once. Otherwise it shows an empty placeholder badge and starts
 * ScoreFetchTask, whose result overwrites the score fields on this widget and refills the views
 * with a fade. After a successful fetch noUrl is set, so later views are filled without another
 * request.
 */
package com.aldevex.listingdetails.widgets;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

import java.io.IOException;

public class WalkScoreWidget extends ListingDetailsWidget {

    String score;
    String scoreColor;
    String scoreDescription;
    String scoreDetail;
    /**
     * Source of the score JSON, fetched only when non-empty.
     */
    String url;

    // when set, the views are filled directly instead of fetching the score from url
    boolean noUrl;

    public WalkScoreWidget(JsonObject obj, HomeAnnotation annotation) {
        super(obj, annotation);
    }

    @Override
    public void initFromJson(JsonObject obj, HomeAnnotation annotation) {
        score = getJsonString(obj, "score");
        scoreColor = getJsonString(obj, "score_color");
        scoreDescription = getJsonString(obj, "score_description");
        scoreDetail = getJsonString(obj, "score_detail");

        url = getJsonString(obj, "url");
        // Both a null and an empty url make noUrl true.
        noUrl = TextUtils.isEmpty(url);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.WalkScore;
    }

    @Override
    public boolean hasContent() {
        // An empty but non-null url still counts as content, although createView then fills the
        // views from the JSON values alone.
        return score != null || url != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // noUrl is written first and must be read first. Once a fetch has succeeded it is already
        // true, so a restored widget skips the request.
        dest.writeByte((byte)(noUrl ? 1 : 0));
        dest.writeString(score);
        dest.writeString(scoreColor);
        dest.writeString(scoreDescription);
        dest.writeString(scoreDetail);
        dest.writeString(url);
    }

    protected WalkScoreWidget(Parcel in) {
        super(in);

        noUrl = in.readByte() == 1;
        score = in.readString();
        scoreColor = in.readString();
        scoreDescription = in.readString();
        scoreDetail = in.readString();
        url = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<WalkScoreWidget>() {
        @Override
        public WalkScoreWidget createFromParcel(Parcel source) {return new WalkScoreWidget(source);}

        @Override
        public WalkScoreWidget[] newArray(int size) {return new WalkScoreWidget[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View widget = inflater.inflate(
                LayoutRes.view_detail_widget_walkscore,
                null,
                false
        );

        // The large text size, in pixels, is used for the badge text.
        int smallestTextSize = widget.getContext().getResources().getDimensionPixelSize(DimenRes.large_text_size);
        int txtPlaceholderColor = ContextCompat.getColor(widget.getContext(), ColorResources.details_widget_loading_color);

        if (noUrl) {
            populateViews(widget, false);
        } else {
            ((WebImage) widget.findViewById(ViewIds.icon)).setImageDrawable(new PlaceholderDrawable("", smallestTextSize, txtPlaceholderColor, -1, true));
            // Runs asynchronously: the widget is returned before the score arrives, and the task
            // fills it in later.
            new ScoreFetchTask(widget).execute();
        }

        return widget;
    }

    protected void populateViews(View widget, boolean animate) {
        int smallestTextSize = widget.getContext().getResources().getDimensionPixelSize(DimenRes.large_text_size);

        WebImage icon = widget.findViewById(ViewIds.icon);
        // Color.parseColor throws on a null or malformed colour string, so a missing score_color
        // falls back to the loading colour.
        int badgeColor = scoreColor != null
                ? Color.parseColor(scoreColor)
                : ContextCompat.getColor(widget.getContext(), ColorResources.details_widget_loading_color);
        // A null score draws a badge with no text.
        PlaceholderDrawable drawable = new PlaceholderDrawable(score != null ? score : "", smallestTextSize, badgeColor, -1, true);

        // With animate, the new badge is swapped in at the midpoint of a fade; without it, the
        // badge is set immediately.
        if (animate)
            animateContentSwap(icon, null, drawable);
        else
            icon.setImageDrawable(drawable);

        TextView walkscore_brand = widget.findViewById(ViewIds.walkscore_brand);
        String brand_text = widget.getContext().getResources().getString(StringResources.details_walk_score_registered_trademark);

        if (animate)
            animateContentSwap(walkscore_brand, brand_text, null);
        else {
            walkscore_brand.setText(brand_text);
            // 0 is fully transparent, so this clears the view's background once the real text is
            // in place.
            walkscore_brand.setBackgroundColor(0);
        }

        TextView description_text = widget.findViewById(ViewIds.description);

        if (animate)
            animateContentSwap(description_text, scoreDescription, null);
        else {
            description_text.setText(scoreDescription);
            description_text.setBackgroundColor(0);
        }

        TextView details_text = widget.findViewById(ViewIds.details);

        if (animate)
            animateContentSwap(details_text, scoreDetail, null);
        else {
            details_text.setText(scoreDetail);
            details_text.setBackgroundColor(0);
        }
    }

    /**
     * Fades the target out over 140 ms and, through one reversed repeat, back in over another 140
     * ms, 280 ms in all. The content is swapped in onAnimationRepeat, while the view is fully
     * transparent, so the change never shows mid-fade.
     */
    protected void animateContentSwap(final View target, final String text, final Drawable drawable) {
        Animation anim = new AlphaAnimation(1, 0);
        anim.setDuration(140);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {
                // A TextView given null text, such as a missing scoreDescription, just blinks and
                // keeps its old text and background. The drawable branch needs an ImageView
                // target.
                if (target instanceof TextView && text != null) {
                    ((TextView) target).setText(text);
                    target.setBackgroundColor(0);
                } else if (target instanceof ImageView && drawable != null) {
                    ((ImageView) target).setImageDrawable(drawable);
                }
            }
        });
        target.startAnimation(anim);
    }

    /**
     * Fetches the score JSON off the main thread and applies it on the main thread. It reads url
     * from the enclosing widget and writes that widget's score fields.
     */
    class ScoreFetchTask extends AsyncTask<Void, Void, JsonElement>
    {
        View targetView;

        public ScoreFetchTask(View target) {
            super();
            targetView = target;
        }

        /**
         * Any request, read or parse failure is printed and returns null, which onPostExecute
         * ignores. The placeholder then stays shown and noUrl stays false, so the next createView
         * tries again.
         */
        protected JsonElement doInBackground(Void... arg) {
            try {
                BaseHttpService service = BaseHttpService.createForm();
                String body = HttpUtils.readStream(service.get(url));

                JsonParser parser = new JsonParser();
                return parser.parse(body);
            } catch (AldeVexException e) {
                e.printStackTrace();
            } catch (IOException iex) {
                iex.printStackTrace();
            } catch (JsonParseException pex) {
                pex.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(JsonElement json) {
            // Only a JSON object is used. An array, a primitive or a null result leaves everything
            // unchanged.
            if (json != null && json.isJsonObject()) {
                JsonObject obj = json.getAsJsonObject();

                score = getJsonString(obj, "score");
                scoreColor = getJsonString(obj, "score_color");
                scoreDescription = getJsonString(obj, "score_description");
                scoreDetail = getJsonString(obj, "score_detail");

                if (targetView != null) {
                    populateViews(targetView, true);
                    // Set after the views are filled, so any later createView uses the stored
                    // values instead of fetching again.
                    noUrl = true;
                }
            }
        }
    }
}
