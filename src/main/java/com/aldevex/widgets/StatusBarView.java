/*
 * A status strip showing a property count, a title and a reset or clear action, with a
 * ViewSwitcher that fades between its normal content (child 0) and a message (child 1).
 * showMessage switches to the message and, when autoHide is set, queues hideMessageRunnable to
 * switch back after 2500 ms; only auto-hiding messages set messageShowing. setUpdating shows a
 * persistent progress message while updating, unless an auto-hiding message is on screen. Tapping
 * the reset text posts a ClearRequest carrying the current clear mode, which setTitle turns on
 * whenever the title is non-empty. Texts and flags are saved to and restored from a Bundle.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.aldevex.AttrRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.events.PushEventBus;

public class StatusBarView extends LinearLayout {
    private ViewSwitcher viewSwitcher;
    private TextView propertyCountText;
    private TextView titleText;
    private TextView resetText;
    private TextView messageText;

    /**
     * Created in initViews and posted on the switcher; removeCallbacks with this same object
     * cancels it.
     */
    private Runnable hideMessageRunnable;

    private boolean isUpdating;
    /**
     * True only while an auto-hiding message is shown; a message shown without autoHide leaves it
     * false.
     */
    private boolean messageShowing;
    /**
     * True when the reset text acts as clear; each ClearRequest carries this value.
     */
    private boolean clearMode;

    // ----------------------- Saving and Restoring Activity State -----------------------

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is nested under instanceState so that onRestoreInstanceState can
        // hand it back unchanged.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Texts are stored as plain strings, so any spans are lost.
        bundle.putString("propertyCount", this.propertyCountText.getText().toString());
        bundle.putString("titleText", this.titleText.getText().toString());
        bundle.putString("resetText", this.resetText.getText().toString());
        bundle.putString("messageText", this.messageText.getText().toString());
        bundle.putBoolean("isClearButton", this.clearMode);
        bundle.putBoolean("isUpdating", this.isUpdating);
        bundle.putBoolean("hasMessage", this.messageShowing);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Unwraps the superclass state so the super call below gets the Parcelable it saved,
            // not this Bundle.
            state = bundle.getParcelable("instanceState");
            this.propertyCountText.setText(bundle.getString("propertyCount"));
            this.titleText.setText(bundle.getString("titleText"));
            this.resetText.setText(bundle.getString("resetText"));
            this.messageText.setText(bundle.getString("messageText"));
            this.clearMode = bundle.getBoolean("isClearButton");
            this.isUpdating = bundle.getBoolean("isUpdating");
            // A restored auto-hiding message is shown again and its hide is queued again, so
            // the message flag matches what is on screen.
            this.messageShowing = bundle.getBoolean("hasMessage");
            if (this.messageShowing) {
                this.viewSwitcher.setDisplayedChild(1);
                this.viewSwitcher.postDelayed(this.hideMessageRunnable, 2500);
            }
        }
        // A non-Bundle state also reaches this line and is passed through untouched.
        super.onRestoreInstanceState(state);
    }

    public void setPropertyCount(CharSequence c) {
        this.propertyCountText.setText(c);
    }

    ////////////////////////////////////////////////////////////////////
    //
    //                       UI Setup
    //
    ////////////////////////////////////////////////////////////////////

    public StatusBarView(Context context, AttributeSet attrs) {
        // Goes through the three-argument constructor, the only one that calls initViews.
        this(context, attrs, AttrRes.statusBarStyle);
    }

    private void initViews(Context context) {
        inflate(context, LayoutRes.widget_status_bar, this);

        this.viewSwitcher = (ViewSwitcher) findViewById(ViewIds.view_switcher);
        // Fades in both directions; every setDisplayedChild call below uses these.
        this.viewSwitcher.setInAnimation(context, android.R.anim.fade_in);
        this.viewSwitcher.setOutAnimation(context, android.R.anim.fade_out);

        this.propertyCountText = (TextView) findViewById(ViewIds.left_text);

        this.titleText = (TextView) findViewById(ViewIds.title_text);
        this.resetText = (TextView) findViewById(ViewIds.right_text);
        this.messageText = (TextView) findViewById(ViewIds.fading_message_text);

        // Built once here so the same instance can be posted and later removed.
        this.hideMessageRunnable = new Runnable() {
            @Override
            public void run() {
                hideMessage();
            }
        };

        this.resetText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads clearMode at tap time, so it reflects the latest setTitle call or restored
                // state.
                PushEventBus.post(new ClearRequest(clearMode));
            }
        });
    }

    @TargetApi(11)
    public StatusBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public StatusBarView(Context context) {
        this(context, null, AttrRes.statusBarStyle);
    }

    public void hideMessage() {
        // Cancels any queued auto-hide so none is left behind after switching back.
        this.viewSwitcher.removeCallbacks(this.hideMessageRunnable);
        this.viewSwitcher.setDisplayedChild(0);
        this.messageShowing = false;
    }

    private void updateResetButton(boolean clear, boolean clearFilters) {
        // Example: clear true with clearFilters true shows border_clear, clear true alone shows
        // clear, and clear false shows reset_map.
        this.resetText.setText(clear ? getContext().getString(clearFilters ? StringResources.border_clear : StringResources.clear) : getContext().getString(StringResources.reset_map));
        this.clearMode = clear;
    }

    public void setTitle(CharSequence title, boolean clearFilters) {
        // A null or empty title switches the button to reset mode.
        updateResetButton(!TextUtils.isEmpty(title), clearFilters);
        this.titleText.setText(title);
    }

    public void setUpdating(boolean updating) {
        if (this.isUpdating != updating) {
            // While an auto-hiding message is on screen the call is dropped and isUpdating stays
            // unchanged, so repeating the call after the message hides takes effect.
            if (!this.messageShowing) {
                if (updating) {
                    // With autoHide false, the progress message stays until setUpdating(false) or
                    // hideMessage is called.
                    showMessage(getResources().getString(StringResources.map_progress_message), false, false);
                } else {
                    hideMessage();
                }
                this.isUpdating = updating;
            }
        }
    }

    public synchronized void showMessage(CharSequence message, boolean autoHide, boolean immediateForce) {
        // A null or empty message keeps the text from the previous message.
        if (!TextUtils.isEmpty(message)) {
            this.messageText.setText(message);
        }

        // When an auto-hiding message is already showing, its pending hide is cancelled, any
        // running animation is cleared, and the switcher stays on child 1.
        if (this.messageShowing) {
            this.viewSwitcher.removeCallbacks(this.hideMessageRunnable);
            this.viewSwitcher.clearAnimation();
        } else if (immediateForce || this.viewSwitcher.getNextView() == this.viewSwitcher.getChildAt(1)) {
            this.viewSwitcher.setDisplayedChild(1);
        }
        // Without autoHide, no hide is queued and messageShowing is not set.
        if (autoHide) {
            this.viewSwitcher.postDelayed(this.hideMessageRunnable, 2500);
            this.messageShowing = true;
        }
    }

    ////////////////////////////////////////////////////////////////////
    //
    //                       Nested Types
    //
    ////////////////////////////////////////////////////////////////////

    public class ClearRequest {
        private boolean active;

        /**
         * As an inner class, each instance also holds a reference to its StatusBarView.
         */
        ClearRequest(boolean active) {
            this.active = active;
        }

        /**
         * True when the tap came while the button was in clear mode, false for reset.
         */
        public boolean isActive() {
            return this.active;
        }
    }

}
