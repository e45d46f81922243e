/*
 * An AppCompatEditText that reports back-key events, caught before the input method handles them,
 * to an optional ImeListener. It changes the editor options it hands to the keyboard after the
 * superclass has filled them in. The back key is not consumed here, so normal handling continues
 * after the listener is notified.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class ActionEditText extends AppCompatEditText {

    public interface ImeListener {
        void onImeBackPressed(View view);
    }

    private ImeListener imeListener;


    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Checks the event's key code, not the keyCode parameter, and fires once, on the up event.
        boolean back = event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        if (back) {
            if (imeListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                imeListener.onImeBackPressed(this);
            }
        }

        // The superclass result is returned unchanged, so notifying the listener does not alter
        // how the event is handled.
        return super.onKeyPreIme(keyCode, event);
    }

    // Clears the no-enter-action flag so the keyboard shows the editor action key.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        // The mask is applied after super has populated outAttrs, so it acts on the options the
        // superclass set.
        InputConnection connection = super.onCreateInputConnection(outAttrs);

        int imeActions = outAttrs.imeOptions & 0xbfffffff;
        outAttrs.imeOptions = imeActions;

        return connection;
    }

    /**
     * Passing null removes the listener; key handling still runs, with no callback.
     */
    public void setImeListener(ImeListener imeListener) {
        this.imeListener = imeListener;
    }
}
