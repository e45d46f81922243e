/*
 * Form-validation and view helpers. Errors work in two steps: setErrorMessage shows a label and
 * colors fields, then attachErrorWatcher or attachInputLayoutWatcher installs a TextWatcher that
 * clears the error once the input becomes valid and then removes itself. A field's tag holds the
 * ErrorType while a watcher is attached and goes back to null on detach, so a field never gets a
 * second watcher, and any other tag value also blocks attaching. The remaining helpers cross-fade
 * views, animate height, show or hide the soft keyboard after a delay, and swap HTML link spans
 * for LinkSpan.
 */
package com.aldevex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.ColorResources;
import com.aldevex.widgets.LinkSpan;

import java.util.regex.Pattern;

public class ViewUtils
{
    public static enum ErrorType
    {
        Email, Generic, FirstName, LastName, Password, Phone
    }

    public static boolean isValidEmail(CharSequence email)
    {
        Pattern emailPattern = Pattern.compile(".+@.*\\..{2,}");
        return emailPattern.matcher(email).matches();
    }

    /**
     * Checks the text of whichever field changed, except for a password pair, which compares the
     * first two fields with each other.
     */
    private static TextWatcher createErrorWatcher(final ErrorType type, final TextView label, final TextView... fields)
    {
        return new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                switch (type)
                {
                    case Email:
                        if (ViewUtils.isValidEmail(s))
                        {
                            hideErrorMessage(label, fields);
                            detach();
                        }
                        break;

                    case Generic:
                        if (!TextUtils.isEmpty(s))
                        {
                            hideErrorMessage(label, fields);
                            detach();
                        }
                        break;

                    case Password:
                        // special case for double-filled password fields
                        if (fields.length > 1)
                        {
                            if (fields[0] != null && fields[1] != null)
                            {
                                String confirm = String.valueOf(fields[0].getText());
                                String pass = String.valueOf(fields[1].getText());
                                // The comparison ignores case, so "Secret" and "secret" count as
                                // matching.
                                if (confirm.equalsIgnoreCase(pass))
                                {
                                    hideErrorMessage(label, fields);
                                    detach();
                                }
                            }
                        }
                        else if (s.length() >= 6)
                        {
                            hideErrorMessage(label, fields);
                            detach();
                        }
                        break;
                }
            }

            // Removes this one watcher from every field and clears each tag, so all of them can
            // take a new watcher later.
            protected void detach()
            {
                for (TextView field : fields)
                {
                    field.setTag(null);
                    field.removeTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
    }

    /**
     * Watches only the layout's EditText; Password has just the 6-character length check, with no
     * confirmation pair.
     */
    private static TextWatcher createInputLayoutWatcher(final ErrorType type, final TextInputLayout label)
    {
        return new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                switch (type)
                {
                    case Email:
                        if (ViewUtils.isValidEmail(s))
                        {
                            label.setErrorEnabled(false);
                            detach();
                        }
                        break;

                    case Generic:
                        if (!TextUtils.isEmpty(s))
                        {
                            label.setErrorEnabled(false);
                            detach();
                        }
                        break;

                    case Password:

                        if (s.length() >= 6)
                        {
                            label.setErrorEnabled(false);
                            detach();
                        }
                        break;
                }
            }

            protected void detach()
            {
                TextView field = label.getEditText();
                if (field != null)
                {
                    field.setTag(null);
                    field.removeTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
    }

    public static void hideErrorMessage(TextView label, TextView... fields)
    {
        setErrorMessage((String) null, label, fields);
    }

    /**
     * The message is the text itself; null or empty hides the label and restores the default text
     * color.
     */
    public static void setErrorMessage(String message, TextView label, TextView... fields)
    {
        final boolean hasMessage = !TextUtils.isEmpty(message);
        if (hasMessage)
        {
            label.setText(message);
        }

        // GONE also frees the label's layout space.
        label.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
        for (TextView textField : fields)
        {
            // Fields get the fixed error color while a message shows and the resource default
            // color once it is hidden.
            textField.setTextColor(hasMessage ? 0xffda0000 : textField.getResources().getColor(
                    ColorResources.default_text_color));
        }
    }

    /**
     * One watcher is shared by all fields. A field that already has a tag is skipped and keeps its
     * earlier watcher and type.
     */
    public static void attachErrorWatcher(ErrorType errorType, TextView label, TextView... fields)
    {
        TextWatcher watcher = createErrorWatcher(errorType, label, fields);

        for (TextView field : fields)
        {
            if (field.getTag() == null)
            {
                field.setTag(errorType);
                field.addTextChangedListener(watcher);
            }
        }
    }

    public static void attachInputLayoutWatcher(ErrorType errorType, TextInputLayout label)
    {
        // A null layout, or one without an EditText, attaches nothing.
        if (label != null)
        {
            TextWatcher watcher = createInputLayoutWatcher(errorType, label);

            TextView field = label.getEditText();
            if (field != null)
            {
                if (field.getTag() == null)
                {
                    field.setTag(errorType);
                    field.addTextChangedListener(watcher);
                }
            }
        }
    }

    /**
     * Both fades run at once over 250 ms. fromView stays at alpha 0 after it is hidden, which is
     * why toView's alpha is set to 0 and then animated to 1.
     */
    public static void crossFadeViews(final View fromView, View toView)
    {
        if (toView != null)
        {
            toView.clearAnimation();
            toView.setAlpha(0);
            toView.setVisibility(View.VISIBLE);
            // Clearing the listener drops one left from an earlier fade-out of this view, which
            // would otherwise hide it when this fade-in ends.
            toView.animate().alpha(1).setDuration(250).setListener(null);
        }

        if (fromView != null)
        {
            fromView.clearAnimation();
            fromView.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @TargetApi(11)
                @Override
                public void onAnimationCancel(Animator animation)
                {
                    // Removing listeners on cancel stops onAnimationEnd from hiding a view whose
                    // fade was interrupted.
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    fromView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Uses a 200 ms delay.
     */
    public static void toggleKeyboard(Context context, View viewToFocus, boolean showKeyboard)
    {
        toggleKeyboardDelayed(context, viewToFocus, showKeyboard, 200);
    }

    /**
     * Focus changes at once, but the show or hide is posted on the view and runs after delayMs. A
     * null context or view does nothing.
     */
    public static void toggleKeyboardDelayed(final Context context, final View viewToFocus, final boolean showKeyboard, long delayMs)
    {
        if (context != null && viewToFocus != null)
        {
            final InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (showKeyboard)
            {
                viewToFocus.requestFocus();
                viewToFocus.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        imm.showSoftInput(viewToFocus, 0);
                    }
                }, delayMs);
            }
            else
            {
                viewToFocus.clearFocus();
                viewToFocus.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        imm.hideSoftInputFromWindow(viewToFocus.getWindowToken(), 0);
                    }
                }, delayMs);
            }
        }
    }

    /**
     * The height is read once at the start, so the view must already be measured. Example:
     * origHeight 200 at interpolatedTime 0.25 gives height 150. The final frame leaves the height
     * unchanged and hides the view only when setGone is true.
     */
    public static void collapseView(final View view, final boolean setGone)
    {
        final int origHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if (interpolatedTime == 1)
                {
                    if (setGone)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
                else
                {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = origHeight - (int) (origHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                // Tells the framework that the animation changes the view's layout bounds.
                return true;
            }
        };

        // Collapse over 250 ms
        a.setDuration(250);
        view.startAnimation(a);
    }

    public static void expandView(final View view)
    {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        // The view starts at height 0, so it becomes visible without jumping to full size.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Height grows linearly, for example to 150 at 0.5 when targetHeight is 300. The
                // last frame switches to WRAP_CONTENT so the view can later resize with its
                // content.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        // Expand over 250 ms
        a.setDuration(250);
        view.startAnimation(a);
    }

    /**
     * Parses the HTML and replaces each URLSpan with a LinkSpan over the same range and flags, so
     * link clicks go to listener.
     */
    public static CharSequence linkifyHtml(String html, LinkSpan.LinkClickListener listener)
    {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        URLSpan[] currentSpans = text.getSpans(0, html.length(), URLSpan.class);

        for (URLSpan span : currentSpans)
        {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            LinkSpan linkSpan = new LinkSpan(span.getURL(), listener);
            text.setSpan(linkSpan, start, end, flags);
            text.removeSpan(span);
        }

        return text;
    }
}
