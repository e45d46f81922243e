/*
 * Base for one row of a form: subclasses bind an input and an error line, and this class shows
 * errors, applies input and validation settings and saves state. Validation runs from isValid into
 * the subclass's validate, and a shown error hides itself once later typing passes validate. Child
 * views are saved into a private SparseArray inside its own SavedState, not the window's shared
 * container, so rows whose children reuse the same platform ids do not overwrite each other.
 * Setters that touch inputView do nothing when a subclass binds none.
 */
package com.aldevex.listingdetails.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FormRowView extends LinearLayout
{
    //<editor-fold desc="Custom SavedState and State Parcelable">

    static class SavedState extends BaseSavedState
    {
        /**
         * Saved states of the children, keyed by child id, filled in onSaveInstanceState and read
         * back in onRestoreInstanceState.
         */
        SparseArray childStates;
        /**
         * Whether the error line was visible when the state was built in onSaveInstanceState.
         */
        boolean hasError;

        SavedState(Parcelable superState, boolean hasError)
        {
            super(superState);

            this.hasError = hasError;
            this.childStates = new SparseArray();
        }

        /**
         * The loader-aware creator passes the system's class loader on to readSparseArray, which
         * needs it to unparcel the children's own state types.
         */
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel parcel, ClassLoader classLoader)
            {
                return new SavedState(parcel, classLoader);
            }

            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return createFromParcel(source, null);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeSparseArray(childStates);
        }

        protected SavedState(Parcel source, ClassLoader loader)
        {
            super(source);
            this.childStates = source.readSparseArray(loader);
        }
    }

    //</editor-fold>

    protected String hintText;
    protected String errorText;
    protected String urlParam;
    protected String validationType;
    /**
     * Minimum length for the "length" check in subclasses; stored only when an input view exists.
     */
    protected int minLength;
    /**
     * Set by setValidation even for rows with no input view.
     */
    protected boolean required;
    protected EditText inputView;
    protected TextView errorView;
    /**
     * The one-shot watcher installed while an error is shown, null otherwise, so repeated
     * setHasError(true) calls do not stack watchers.
     */
    protected TextWatcher errorWatcher;


    public FormRowView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    public abstract Pair<String, String> getUrlParamAndValue();

    /**
     * Rows without an input view count as valid unless the subclass overrides this.
     */
    public boolean isValid()
    {
        if (inputView != null) return validate(inputView.getText().toString());

        return true;
    }

    void init()
    {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutTransition(new LayoutTransition());
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        // Restores only this view; the children are restored inside onRestoreInstanceState from
        // childStates.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Freezes only this view, keeping children out of the shared container, where children
        // with the same id in several rows would overwrite one another.
        dispatchFreezeSelfOnly(container);
    }

    public int getImeOptions()
    {
        return inputView != null ? inputView.getImeOptions() : 0;
    }

    public int getInputType()
    {
        return inputView != null ? inputView.getInputType() : 0;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Expects the SavedState built by onSaveInstanceState; subclasses that wrap it in a Bundle
        // unwrap it before calling here.
        SavedState customState = (SavedState)state;
        super.onRestoreInstanceState(customState.getSuperState());

        // call dispatchRestoreInstanceState on each view it unpacks the container sent to it to restore the view state
        for (int i = 0, count = getChildCount(); i < count; i++)
        {
            View v = getChildAt(i);
            if (v != null) v.restoreHierarchyState(customState.childStates);
        }

        // Only turns an error on; a row saved without an error keeps whatever visibility it has.
        if (customState.hasError) setHasError(true);

    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        // Counts as shown only when the error line exists and is VISIBLE, so GONE and INVISIBLE
        // both save false.
        boolean hasError = (errorView != null && errorView.getVisibility() == View.VISIBLE);
        Parcelable superState = super.onSaveInstanceState();
        SavedState customState = new SavedState(superState, hasError);

        // call dispatchSaveInstanceState on each view to get it to save the output into container.
        // if there are more then one viewContainer with ids, you should save each one here in its own array sparse as below
        for (int i = 0, count = getChildCount(); i < count; i++)
        {
            View v = getChildAt(i);
            if (v != null) v.saveHierarchyState(customState.childStates);
        }

        return customState;
    }

    public void setErrorText(String errorText)
    {
        this.errorText = errorText;

        if (errorView != null)
        {
            errorView.setText(this.errorText);
        }
    }

    public void setHasError(boolean hasError)
    {
        if (errorView != null) errorView.setVisibility(hasError ? View.VISIBLE : View.GONE);
        if (inputView != null)
        {
            // The input's activated state follows the error, on when shown and off when hidden.
            inputView.setActivated(hasError);

            if (hasError)
            {
                if (errorWatcher == null)
                {
                    errorWatcher = new TextWatcher()
                    {
                        @Override
                        public void afterTextChanged(Editable s)
                        {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                            // Each change re-runs the subclass's validate on the new text; once it
                            // passes, the error is hidden, this watcher is removed and the field
                            // is cleared so a later error installs a fresh one.
                            if (FormRowView.this.validate(s.toString()))
                            {
                                FormRowView.this.setHasError(false);
                                FormRowView.this.inputView.removeTextChangedListener(this);
                                errorWatcher = null;
                            }
                        }
                    };

                    inputView.addTextChangedListener(errorWatcher);
                }
            }
        }
    }

    public void setHint(String hintText)
    {
        if (inputView != null)
        {
            inputView.setHint(hintText);
        }
    }

    public void setImeOptions(int imeOptions)
    {
        if (inputView != null)
        {
            inputView.setImeOptions(imeOptions);
        }
    }

    public void setInputType(int inputType)
    {
        if (inputView != null)
        {
            inputView.setInputType(inputType);
        }
    }

    public void setLines(int lines)
    {
        if (inputView != null)
        {
            inputView.setLines(lines);

            // One line also turns on single-line mode with an ellipsis at the end, so long text is
            // cut off instead of wrapping.
            if (lines == 1)
            {
                inputView.setSingleLine();
                inputView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    public void setText(CharSequence text)
    {
        if (inputView != null)
        {
            inputView.setText(text);
        }
    }

    public void setUrlParam(String urlParam)
    {
        this.urlParam = urlParam;
    }

    public void setValidation(String type, int minLen, boolean required)
    {
        // Type and minimum length are kept only when there is an input view, but required is set
        // in every case.
        if (inputView != null)
        {
            this.validationType = type;
            this.minLength = minLen;

            if ("phone".equalsIgnoreCase(type))
            {
                // The platform watcher formats phone input as it is typed.
                inputView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            }
        }

        this.required = required;
    }

    public abstract boolean validate(String text);
}
