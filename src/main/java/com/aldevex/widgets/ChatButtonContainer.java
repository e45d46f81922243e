/*
 * A LinearLayout that turns a list of ChatButtons into clickable views in the arrangement chosen
 * by buttonType, which must be set before setButtons. Type 1 adds full-width buttons directly.
 * Type 0 packs them into horizontal rows of at most two, using measured widths against the
 * container's current width. Any other type adds nothing. Each click reports its ChatButton to the
 * listener. Because ChatButton caches its view, button views are detached from old rows before
 * being placed again.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.aldevex.DimenRes;

import androidx.core.view.ViewCompat;

import java.util.List;

public class ChatButtonContainer extends LinearLayout {

    public interface ButtonClickListener {
        void onButtonClicked(ChatButton chatButton);
    }

    private int buttonType;
    private LayoutInflater inflater;

    public ChatButtonContainer(Context context) {
        super(context);
        init(context);
    }

    public ChatButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);

        // Defaults to row layout until setButtonType changes it.
        buttonType = 0;
    }

    private LinearLayout createRow() {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(buttonType == 1 ? VERTICAL : HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Children may draw past the row's bounds and padding.
        container.setClipChildren(false);
        container.setClipToPadding(false);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        return container;
    }

    public void setButtons(List<ChatButton> buttons, final ButtonClickListener listener) {
        // Previous content is always cleared first, so calling setButtons replaces the buttons
        // rather than appending to them.
        clearButtons();

        if (buttonType == 1) {
            // Type 1 uses normal_padding as the left, right and bottom margin of each full-width
            // button.
            int margin = (int) getResources().getDimension(DimenRes.normal_padding);

            for (int i = 0; i < buttons.size(); i++) {
                final ChatButton chatButton = buttons.get(i);
                View btn = createButtonView(chatButton, margin, listener);
                addView(btn);
            }
        } else if (buttonType == 0) {

            layoutRows(buttons, listener);
        }
    }

    public void clear() {
        clearButtons();
    }

    private void clearButtons() {
        // Each row is emptied before the rows are removed. This detaches the cached ChatButton
        // views so they can be added to a new parent later.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewGroup) {
                ((ViewGroup) child).removeAllViews();
            }
        }
        removeAllViews();
    }

    /**
     * Recurses into groups and toggles only leaf views, so the row containers themselves keep
     * their visibility.
     */
    private void setChildrenVisible(ViewGroup group, boolean visible) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setChildrenVisible((ViewGroup) child, visible);
            } else {
                child.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void hideAllChildren() {
        setChildrenVisible(this, false);
    }

    public void showAllChildren() {
        setChildrenVisible(this, true);
    }

    public void setButtonType(int buttonType) {
        this.buttonType = buttonType;
    }

    private View createButtonView(final ChatButton chatButton, int margin, final ButtonClickListener listener) {
        // The inflated layout must yield an AppCompatButton, or this cast throws.
        Button button = (AppCompatButton) chatButton.createButton(inflater);
        int backgroundColor = chatButton.getBackgroundColor();

        // A single empty state set matches every state, so the button is tinted with its color
        // whether pressed, focused or disabled.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{backgroundColor}
        );

        ViewCompat.setBackgroundTintList(button, colorStateList);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClicked(chatButton);
                }
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.bottomMargin = margin;
        button.setLayoutParams(params);

        return button;
    }

    private void layoutRows(List<ChatButton> buttons, final ButtonClickListener listener) {

        LinearLayout container = createRow();

        // Usable width excludes padding. Before the first layout getWidth() is 0, so each row then
        // holds one button.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int usedSpace = 0;

        float margin = getResources().getDimension(DimenRes.chat_button_margin);
        // A lone button uses a different horizontal padding from a group of several.
        float padding = buttons.size() > 1 ?
                getResources().getDimension(DimenRes.chat_button_padding_x_multiple) :
                getResources().getDimension(DimenRes.chat_button_padding_x_single);

        for (int i = 0; i < buttons.size(); i++) {
            final ChatButton chatButton = buttons.get(i);
            Button button = chatButton.createButton(inflater);
            Button previousButton = null;

            // The neighbours' cached views are fetched only to measure their widths; createButton
            // inflates them now if needed.
            if (i > 0) {
                previousButton = buttons.get(i - 1).createButton(inflater);
            }

            Button nextButton = null;
            if (i + 1 < buttons.size()) {
                nextButton = buttons.get(i + 1).createButton(inflater);
            }

            int measuredWidth = measureButton(button, margin, padding);
            int measuredPrevWidth = measureButton(previousButton, margin, padding);
            int measuredNextWidth = measureButton(nextButton, margin, padding);

            int newUsedSpace = usedSpace + measuredWidth;
            // When the current button has buttons on both sides and the next one is narrower than
            // the previous, the current button starts a new row. For example, with widths 200, 150
            // and 100, the 150 starts a new row and can be paired with the 100.
            boolean balancing = nextButton != null && previousButton != null && measuredNextWidth < measuredPrevWidth;

            // no space available, or we have 2 already, or the next button is narrower than the previous one
            if ((newUsedSpace > width && container.getChildCount() > 0) || container.getChildCount() == 2 || balancing) {

                // We'll be adding another row, so stash this one...
                LinearLayout.LayoutParams param = (LayoutParams) container.getLayoutParams();
                // The cast happens before doubling: a margin of 4.5 becomes 4 and gives an 8 px
                // gap below the row.
                param.bottomMargin = (int) margin * 2;
                addView(container);

                // create our new row...
                container = createRow();
                // The current button's width is added after it is placed, so the new row starts
                // counting from it.
                usedSpace = 0;
            }

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onButtonClicked(chatButton);
                    }
                }
            });

            // A cached view may still sit in an earlier row; addView would throw if the view still
            // had a parent.
            if (button.getParent() instanceof ViewGroup) {
                ViewGroup parent = ((ViewGroup) button.getParent());
                parent.removeView(button);
            }

            container.addView(button);

            usedSpace += measuredWidth;
        }

        // Adds the last partial row; an empty button list adds no rows.
        if (container.getChildCount() > 0) {
            addView(container);
        }
    }

    /**
     * Returns 0 for null. The margins and padding set here stay on the button when it is added to
     * a row. Measuring with (0, 0) means unspecified, so the result is the natural width plus
     * twice the truncated margin: 120 with a margin of 8.6 gives 136.
     */
    private int measureButton(Button button, float margin, float padding) {
        int width = 0;

        if (button != null) {
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) margin;
            params.rightMargin = (int) margin;
            button.setLayoutParams(params);

            button.setPadding((int) padding, button.getPaddingTop(), (int) padding, button.getPaddingBottom());
            button.measure(0, 0);

            width = button.getMeasuredWidth() + (int) margin * 2;
        }

        return width;
    }
}
