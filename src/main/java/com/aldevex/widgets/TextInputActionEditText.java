/*
 * Keeps the Material text input behaviour but lets the keyboard offer the field's configured IME
 * action instead of a plain Enter key. It does this by clearing the no-enter-action flag after the
 * superclass has filled in the EditorInfo, which multi-line fields set.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.google.android.material.textfield.TextInputEditText;

/**
 * TextInputEditText that clears IME_FLAG_NO_ENTER_ACTION so the configured IME action is shown.
 */

public class TextInputActionEditText extends TextInputEditText {

    public TextInputActionEditText(Context context) {
        super(context);
    }

    public TextInputActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputActionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Cleared only after the super call, because the superclass writes imeOptions and would
        // otherwise put the flag back.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return inputConnection;
    }
}
