/*
 * Lets a linear layout act as a Checkable by keeping its own checked flag and copying it onto a
 * CheckedTextView child that is found after inflation.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLayout extends LinearLayout implements Checkable {
    private boolean checked;
    private CheckedTextView checkedTextView;

    public CheckableLayout(Context context) {
        super(context);
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only direct children are scanned, and if there are several CheckedTextViews the last one
        // wins. Inflating without any fails with an exception.
        for (int i = 0; i < this.getChildCount(); i++) {
            View childAt = this.getChildAt(i);

            if (childAt instanceof CheckedTextView) {
                checkedTextView = (CheckedTextView) childAt;
            }
        }

        if (checkedTextView == null) {
            throw new IllegalStateException("CheckableLayout requires a Checkbox child view!");
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // setChecked and toggle need onFinishInflate to have found the child; on a layout built in
        // code without inflation that field stays null.
        this.checked = checked;
        checkedTextView.setChecked(checked);
    }

    @Override
    public void toggle() {
        this.checked = !checked;
        checkedTextView.setChecked(checked);
    }
}
