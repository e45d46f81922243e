package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.adapters.DragTouchHelper.ImageIndentSpan;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.WebImage;

/**
 * Widget that shows HTML disclosure text, optionally with an icon that the text flows around.
 */
public class DisclosureWidget extends ListingDetailsWidget
{
    private String iconUrl;
    private String valueHtml;

    public DisclosureWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation annotation)
    {
        iconUrl = getJsonString(json, "icon_url");
        valueHtml = getJsonString(json, "value");

        // A missing "value" leaves valueHtml null, which makes hasContent() false.
        if (valueHtml != null)
        {
            // Carriage returns are dropped first so that a "\r\n" pair becomes a single break, not
            // two.
            valueHtml = valueHtml.replace("\r", "");
            // Html.fromHtml ignores plain newlines, so they are turned into explicit break tags.
            valueHtml = valueHtml.replace("\n", "<br />");

            // Collapse triple line breaks into double ones
            valueHtml = valueHtml.replace("<br /><br /><br />", "<br /><br />");
        }
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Disclosure;
    }

    @Override
    public boolean hasContent()
    {
        return (valueHtml != null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(iconUrl);
        dest.writeString(valueHtml);
    }

    /**
     * Fields are read in the same order writeToParcel writes them, after the base class fields.
     */
    protected DisclosureWidget(Parcel in)
    {
        super(in);

        iconUrl = in.readString();
        valueHtml = in.readString();
    }

    public static final Parcelable.Creator<DisclosureWidget> CREATOR = new Parcelable.Creator<DisclosureWidget>()
    {
        @Override
        public DisclosureWidget createFromParcel(Parcel source)
        {
            return new DisclosureWidget(source);
        }

        @Override
        public DisclosureWidget[] newArray(int size)
        {
            return new DisclosureWidget[size];
        }
    };

    /**
     * Padded icon width used for the text indent; it stays 0 until the icon has a size.
     */
    private int imageWidth;

    @Override
    public View createView(LayoutInflater inflater)
    {
        // inflate the layout
        View layout = inflater.inflate(LayoutRes.view_detail_widget_disclosure, null, false);

        // Apply the title (the title view is hidden if there is no title)
        applyTitle((TextView) layout.findViewById(ViewIds.widget_title));

        // Setup the text and image
        final TextView textView = (TextView) layout.findViewById(ViewIds.disclosure_text);
        final WebImage image = (WebImage) layout.findViewById(ViewIds.disclosure_image);

        // If we have an image, then download it and set a layout listener on the
        // image to know when it has been laid out
        if (!TextUtils.isEmpty(iconUrl))
        {
            // The layout listener waits for a non-zero size because the icon has none until it is
            // laid out.
            image.downloadImage(iconUrl);
            image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (image.getWidth() != 0 && image.getHeight() != 0)
                    {
                        layoutTextAroundImage(textView, image);
                        // The listener removes itself after the first sized layout so the text is
                        // not rebuilt on every layout pass.
                        image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
        // Runs at once so the text shows even with no icon; the indent is then 0 wide and 0 lines
        // tall.
        layoutTextAroundImage(textView, image);

        return layout;
    }

    /**
     * Builds the indented, link-aware text; it may run twice, once before and once after the icon
     * is measured.
     */
    void layoutTextAroundImage(final TextView textView, final WebImage image)
    {
        // Once a positive indent has been applied and text is present, later calls do nothing.
        if (imageWidth > 0 && textView.getText().length() > 0)
        {
            return;
        }

        // Figure out how much space we need at the beginning of the text
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // Add some padding to the width of the image
        if (imageWidth == 0)
        {
            this.imageWidth = 0;
        }
        else
        {
            // Adds a small padding so the text does not touch the icon's edge.
            this.imageWidth = imageWidth + textView.getResources().getDimensionPixelSize(DimenRes.x_small_padding);
        }

        // Determine how many lines that represents in the text view based on the size of the
        // image and the line height of the view.  Make sure we take the ceil() of the calculation
        // so that we move down the next line if needed
        int lines = (imageHeight == 0) ? 0 : (int) Math.ceil(imageHeight / (double)textView.getLineHeight());

        // Parse the text, and indent it by the amount of space needed for the image
        SpannableString spannableString = new SpannableString(Html.fromHtml(valueHtml));
        // The span covers only the first character, so it is only set when the parsed text has at
        // least one character.
        if (spannableString.length() > 0)
        {
            spannableString.setSpan(new ImageIndentSpan(this.imageWidth, lines), 0, 1, 0);
        }

        // Replace each URLSpan with a LinkSpan that posts a widget action event when clicked
        URLSpan spans[] = spannableString.getSpans(0, valueHtml.length(), URLSpan.class);
        for (URLSpan span : spans)
        {
            int start = spannableString.getSpanStart(span);
            int end = spannableString.getSpanEnd(span);
            int flags = spannableString.getSpanFlags(span);

            LinkSpan newSpan = new LinkSpan(span.getURL(), new LinkSpan.LinkClickListener()
            {
                @Override
                public void onLinkClick(String url)
                {
                    PushEventBus.post(new WidgetActionEvent(WidgetType.Disclosure, new Action(url)));
                }
            });
            // The new span reuses the old span's range and flags so the link covers exactly the
            // same text.
            spannableString.setSpan(newSpan, start, end, flags);
            spannableString.removeSpan(span);
        }

        // Set the text on the view
        textView.setText(spannableString);

        // If we are supposed to use the larger font size then do that
        if (largeBodyFont)
        {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getContext().getResources().getDimension(DimenRes.details_widget_text_size));
        }

        // Without a movement method, taps on the link spans would not be delivered.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
