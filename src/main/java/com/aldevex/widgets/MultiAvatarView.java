/*
 * Rebuilds its children on each call to show up to four round avatar images, sized and placed by
 * how many URLs are given. The side length starts from a container dimension and shrinks for two
 * or more images. Each image downloads from its URL, or uses the default avatar when the URL is
 * empty.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;

import java.util.List;

public class MultiAvatarView  extends FrameLayout {

    public MultiAvatarView(Context context) {
        super(context);
    }

    public MultiAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAvatarUrls(List<String> urls) {

        removeAllViews();

        float px = getResources().getDimension(DimenRes.avatar_container);

        float[][] offsets = null;
        // One image fills the container. Two use two-thirds size, with the second offset
        // diagonally by half its side. Three use half size: one top-centred and two below. Four or
        // more form a 2x2 grid. For example, a 90 px container with two URLs gives 60 px images,
        // the second at 30, 30. An empty list adds nothing.
        switch (urls.size()) {
            case 1:
                offsets = new float[][] {
                        { 0, 0 }
                };
                break;
            case 2:
                px = px * 2.0f/3.0f;
                offsets = new float[][] {
                        { 0, 0 },
                        { px / 2, px / 2 }
                };
                break;
            case 3:
                px /= 2;
                offsets = new float[][] {
                        { 0, px / 2 },
                        { px, 0 },
                        { px, px }
                };
                break;
            default:
                px /= 2;
                offsets = new float[][] {
                        { 0, 0 },
                        { 0, px },
                        { px, 0 },
                        { px, px }
                };
                break;
        }

        int i = 0;
        // The cap of four matches the most offset rows any case defines.
        for (String url : urls.subList(0, Math.min(urls.size(), 4))) {
            WebImage wi = new WebImage(getContext());
            wi.setLoadingDrawable(getResources().getDrawable(DrawableRes.ic_default_avatar));
            wi.setErrorDrawable(getResources().getDrawable(DrawableRes.ic_default_avatar));
            wi.setHasRoundedBorder(true);

            if (!TextUtils.isEmpty(url))
                wi.downloadImage(url);
            else
                wi.setImageDrawable(getResources().getDrawable(DrawableRes.ic_default_avatar));

            addView(wi, new FrameLayout.LayoutParams((int)px, (int)px));

            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) wi.getLayoutParams();
            lp.width = lp.height = (int) px;
            // Column 0 of each offset row is the top margin and column 1 the left; the int casts
            // drop any fraction.
            lp.topMargin = (int)offsets[i][0];
            lp.leftMargin = (int)offsets[i][1];
            wi.setLayoutParams(lp);
            i++;
        }

    }

}
