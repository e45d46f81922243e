/*
 * Helpers for the soft keyboard. An instance pads a content view so it stays above the keyboard,
 * and static methods show, hide or toggle the keyboard and make taps outside text fields dismiss
 * it. The instance listener reads the decor view's visible frame on each global layout pass.
 * addLayoutListener and removeLayoutListener attach and detach it from the decor view's tree
 * observer, both only on KitKat and later.
 */
package com.aldevex.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    // pads the content view by the height the soft keyboard takes from the visible frame
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            // The keyboard height is the screen height minus the bottom of the visible frame. On a
            // 1920 px screen with the frame ending at 1200, the content gets 720 px of bottom
            // padding, and 0 once the keyboard closes.
            int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
            int keyboardHeight = screenHeight - r.bottom;

            if (keyboardHeight != 0) {
                // Padding changes only when the value differs, which avoids a redundant re-layout
                // on every layout pass. setPadding also zeroes the left, top and right padding.
                if (contentView.getPaddingBottom() != keyboardHeight) {
                    contentView.setPadding(0, 0, 0, keyboardHeight);
                }
            } else {
                if (contentView.getPaddingBottom() != 0) {
                    contentView.setPadding(0, 0, 0, 0);
                }
            }

        }
    };
    View decorView;
    View contentView;

    public KeyboardUtils(final Activity activity, View contentView) {
        decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;

    }

    public void removeLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public void addLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public static void hideKeyboard(View v){
        if(v != null){
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Makes a touch outside the text fields of the view hide the keyboard.
     */
    public static void setUpView(View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            // Returning false leaves the touch unconsumed, so the view's own click and scroll
            // handling still runs after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return false;
                }
            });
        }
        // Recurses through every descendant, so one call on a root view covers the whole tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setUpView(group.getChildAt(i));
            }
        }
    }

    public static void showKeyboard(View v){
        if(v != null){
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void toggleKeyboard(View v){
        if(v != null){
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Shows the keyboard implicitly if it is hidden, or hides it only if it was shown
            // implicitly.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
