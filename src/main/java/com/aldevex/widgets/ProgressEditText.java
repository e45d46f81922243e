/*
 * Wraps an EditText declared as a child in XML and overlays two controls on its right edge: a
 * tinted indeterminate spinner and a clear button. Both use the same alignment and margin, so they
 * occupy the same spot. After inflation, onFinishInflate picks the first EditText child, widens
 * its right padding so text stops short of the overlay, then adds both views. The methods that
 * touch editText, clearButton or progressBar need that step to have run. setProgressVisible
 * cross-fades between the two controls. The handler field is shared with SearchTextWatcher, which
 * posts debounced searches on it and updates the searching flag that isSearching reads.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.util.ViewUtils;

public class ProgressEditText extends RelativeLayout {
    /**
     * First EditText child found in onFinishInflate; it stays null until then.
     */
    EditText editText;
    ImageView clearButton;
    ProgressBar progressBar;
    /**
     * Tracks which overlay is shown; it starts false, matching the spinner created as GONE.
     */
    boolean progressVisible;
    /**
     * Set and cleared by SearchTextWatcher; true while the text has at least three characters.
     */
    boolean searching;
    /**
     * Bound to the Looper of the thread that builds the view; the watcher's debounced search
     * runnables are posted here.
     */
    Handler handler = new Handler();

    public ProgressEditText(Context context) {
        super(context);
    }

    private void createClearButton() {
        this.clearButton = new ImageView(getContext());
        this.clearButton.setScaleType(ImageView.ScaleType.CENTER);
        this.clearButton.setImageResource(DrawableRes.edit_text_clear_button);
        // Right-aligned and vertically centered, the same rules as the spinner, so the two
        // overlap.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        params.addRule(ALIGN_PARENT_RIGHT);
        this.clearButton.setLayoutParams(params);
        int padding = getResources().getDimensionPixelSize(DimenRes.clear_padding);
        // Set after setLayoutParams, but params is the object the view now holds, so the margin
        // still reaches it.
        params.rightMargin = getRightMargin();
        this.clearButton.setPadding(padding, padding, padding, padding);
        this.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default action; setClearButtonClickListener replaces this listener entirely, and
                // the button then no longer clears the text.
                editText.setText("");
            }
        });
    }
    
    private void createProgressBar() {
        this.progressBar = new ProgressBar(getContext());
        this.progressBar.setIndeterminate(true);
        int dim = getResources().getDimensionPixelSize(DimenRes.progress_dimension);
        // A square spinner of progress_dimension on each side, the same width that is reserved as
        // right padding on the EditText.
        LayoutParams params = new LayoutParams(dim, dim);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        params.rightMargin = getRightMargin();
        this.progressBar.setLayoutParams(params);
        int padding = getResources().getDimensionPixelSize(DimenRes.progress_padding);
        this.progressBar.setPadding(padding, padding, padding, padding);
        Drawable drawable = this.progressBar.getIndeterminateDrawable();
        if(drawable != null) {
            int color = ContextCompat.getColor(getContext(), ColorResources.primary_color);
            // Alpha 220 of 255 makes the primary color slightly see-through; SRC_ATOP tints only
            // the drawable's painted pixels.
            drawable.setColorFilter(Color.argb(220, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_ATOP);
        }
        // Hidden at first; the clear button shows until setProgressVisible(true) is called.
        this.progressBar.setVisibility(GONE);
    }
    
    private int getRightMargin() {
        return getResources().getDimensionPixelSize(DimenRes.small_padding);
    }

    public void addSearchListener(SearchListener listener) {
        // Each call adds another independent watcher on the same EditText.
        this.editText.addTextChangedListener(new SearchTextWatcher(this, listener));
    }
    
    public void cancelPendingSearch() {
        // Removes every callback and message on the shared handler, including queued searches; the
        // watcher's pending and searching flags are left as they are.
        this.handler.removeCallbacksAndMessages(null);
    }
    
    public boolean isSearching() {
        return searching;
    }

    public Editable getText() {
        // Returns the EditText's live Editable.
        return this.editText.getText();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first EditText child is used; the scan stops there.
        for(int i=0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child instanceof EditText) {
                this.editText = (EditText) child;
                break;
            }
        }
        // Inflating without an EditText child fails here, rather than later with a null field.
        if(this.editText == null) {
            throw new RuntimeException("ProgressEditText must wrap an EditText");
        }
        // Keeps the left, top and bottom padding, and sets the right padding to the spinner size
        // so typed text does not run under the overlay.
        this.editText.setPadding(this.editText.getPaddingLeft(), this.editText.getPaddingTop(), getResources().getDimensionPixelSize(DimenRes.progress_dimension), this.editText.getPaddingBottom());
        createProgressBar();
        // The spinner is added before the clear button, so the button is drawn on top where they
        // overlap.
        addView(this.progressBar);
        createClearButton();
        addView(this.clearButton);
    }
    
    public void setClearButtonClickListener(OnClickListener listener) {
        this.clearButton.setOnClickListener(listener);
    }
    
    public void setCompoundDrawables(int left, int top, int right, int bottom) {
        this.editText.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
    
    public void setClearButtonVisible(boolean visible) {
        if(visible) {
            this.clearButton.setVisibility(VISIBLE);
        } else {
            this.clearButton.setVisibility(GONE);
        }
    }
    
    public void setHint(CharSequence hint) {
        this.editText.setHint(hint);
    }
    
    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        this.editText.setOnEditorActionListener(listener);
    }
    
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.editText.setOnFocusChangeListener(listener);
    }

    public void setText(CharSequence text) {
        this.editText.setText(text);
    }
    
    public void clearComposition() {
        this.editText.clearComposingText();
    }
    
    public void setProgressVisible(boolean visible) {
        // Only a real change of state starts a cross-fade between the spinner and the clear
        // button.
        if(visible != this.progressVisible) {
            if(visible) {
                ViewUtils.crossFadeViews(this.clearButton, this.progressBar);
            } else {
                ViewUtils.crossFadeViews(this.progressBar, this.clearButton);
            }
            this.progressVisible = visible;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                   Nested Types
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////    
    
    public interface SearchListener {
        /**
         * Called with the text from a debounced run once the text has at least three characters.
         */
        public void onSearch(String text);
        /**
         * Called when the text drops below three characters after a search was started.
         */
        public void onCleared();
    }
    
    public ProgressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ProgressEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public ProgressEditText(Context context, AttributeSet attrs, int defStyle, int defStyleResources) {
        super(context, attrs, defStyle, defStyleResources);
    }
}
