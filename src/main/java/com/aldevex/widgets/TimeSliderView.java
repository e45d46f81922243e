/*
 * Shows a SeekBar of discrete intervals with a text label holding the formatted time for the
 * current position, and can move that label so it follows the thumb. The constructor reads the
 * interval count and the tracking flag from attributes, then inflates the layout and registers
 * this view as the seek bar's listener. Every progress change, whether from a drag or from
 * setProgress, refreshes the label's text and position, and layout changes place the label again
 * once widths are known. The outside listener is told the value only when the user lets go of the
 * thumb.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StyleableRes;
import com.aldevex.ViewIds;
import com.aldevex.commutetime.CommuteTimeFormatter;

/**
 * A wrapper for SeekBar that can display a label appropriately
 */

public class TimeSliderView extends RelativeLayout implements
        SeekBar.OnSeekBarChangeListener {

    private TextView timeLabel;
    private SeekBar seekBar;

    private OnTimeSelectedListener listener;
    private boolean labelTracking;

    public interface OnTimeSelectedListener {
        void onTimeSelected(View slider, int timeMinutes);
    }

    public TimeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays 0 if no attributes could be read; otherwise the attribute defaults to 48
        // intervals.
        int maxIntervals = 0;
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableRes.TimeSliderView, 0, 0);

        if(attributes != null) {
            maxIntervals = attributes.getInteger(StyleableRes.TimeSliderView_maxIntervals, 48);
            labelTracking = attributes.getBoolean(StyleableRes.TimeSliderView_labelTracking, false);
            attributes.recycle();
        }
        initViews(context, maxIntervals);
    }

    private void initViews(final Context context, final int maxIntervals){
        // Inflates into this layout, so the lookups below find the children there; a missing child
        // leaves its field null, and the null checks elsewhere then turn the related updates into
        // no-ops.
        inflate(context, LayoutRes.widget_time_slider, TimeSliderView.this);
        timeLabel = (TextView)findViewById(ViewIds.label_current_time);
        seekBar = (SeekBar)findViewById(ViewIds.seek_bar_current_time);

        if(seekBar != null) {
            seekBar.setMax(maxIntervals);
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    private void updateLabel(int progress) {
        if(timeLabel != null) {
            // The formatter receives the inverse of labelTracking as its flag.
            timeLabel.setText(CommuteTimeFormatter.formatTime12hWithBreak(progress, !labelTracking));
        }
    }

    private void positionLabel(int progress) {
        if(timeLabel != null && labelTracking) {
            // The offset is the progress fraction times the track width inside the padding:
            // progress 12 of 48 on a 400 px track moves the label 100 px.
            float percentage = ((float)progress / (float)seekBar.getMax());
            int thumbOffset = (int)(percentage * getSeekBarWidthNoPadding());
            timeLabel.setTranslationX(thumbOffset);
        }
    }

    private int getSeekBarWidthNoPadding() {
        int width = 0;
        if(seekBar != null) {
            width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        }
        return width;
    }

    public int getProgress() {
        int progress = 0;
        if(seekBar != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Before the first layout the seek bar width is 0 and every offset comes out as 0, so the
        // label is placed again whenever the size changes.
        if(changed) {
            refreshLabel();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for drags and programmatic changes alike; the outside listener is not told here.
        onProgressUpdated(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Fires once per drag, on release, with the final value; setProgress never reaches the
        // listener.
        if(listener != null) {
            listener.onTimeSelected(this, seekBar.getProgress());
        }
    }

    public void setProgress(int progress) {
        if(seekBar != null) {
            seekBar.setProgress(progress);
        }

        // Called directly as well, so the label stays correct even without a seek bar or a change
        // callback from it.
        updateLabel(progress);
        positionLabel(progress);
    }

    public void setTimeSliderChangedListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    public void refreshLabel() {
        positionLabel(getProgress());
        if(timeLabel != null) {
            timeLabel.invalidate();
        }
    }

    private void onProgressUpdated(int progress) {
        updateLabel(progress);
        positionLabel(progress);
    }


}
