/*
 * An ActionEditText that swallows every back-key event, down and up, before the input method sees
 * it, and reports one callback per press to its own listener.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class BackKeyEditText extends ActionEditText {

    public interface BackKeyListener {
        void onBackKey();
    }

    private BackKeyListener backKeyListener;

    public BackKeyEditText(Context context) {
        super(context);
    }

    public BackKeyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(BackKeyListener listener) {
        this.backKeyListener = listener;
    }

    // Consumes the back key and reports it to the listener.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        boolean back = event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        if (back) {

            // Down events are consumed silently; only the up event notifies, so one press gives
            // one onBackKey call.
            if (backKeyListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                backKeyListener.onBackKey();
            }

            // Returning here skips ActionEditText.onKeyPreIme, so an ImeListener set on this view
            // is not called for the back key.
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
