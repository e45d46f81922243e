/*
 * Groups three toggle rows about working with an agent: an editable name row and two fixed
 * answers, plus an optional error line. The group listens to every row, and selecting one clears
 * the others, so the selected row's parameter and value become the group's. Validation asks the
 * selected row and copies its error text into the group's error line, or uses the default text
 * when nothing is selected. When the app is branded and the external id is "agent", the name row
 * is filled from preferences and preselected, and the whole group is hidden.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.ViewIds;
import com.aldevex.agent.AgentBranding;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public class FormToggleGroupField extends FormRowView implements FormToggleInputField.SelectionListener
{
    /**
     * Message for when no row is selected; set only in setup and kept across save and restore.
     */
    String defaultErrorText;


    public FormToggleGroupField(Context context, String errorText, String externalId)
    {
        super(context, null, 0);

        setup(context, errorText, externalId);
    }

    void setup(Context context, String errorText, String externalId)
    {
        setId(ViewIds.request_toggle_group_container);

        // The comparison ignores case, so an external id of "Agent" in a branded app matches too.
        boolean restrictToAgentNames = AgentBranding.isAppBranded() && "agent".equalsIgnoreCase(externalId);

        FormRowView view;
        view = createToggleField(context, true, "Yes", "Agent's Name", "Please enter your agent's name", null);
        view.setId(ViewIds.request_toggle_group_view_1);
        view.setUrlParam("agent_name");

        if (restrictToAgentNames)
        {
            String brandedAgentName = BaseApplication.getPreferences().getString("agentName", "");
            view.setSelected(true);
            view.setText(brandedAgentName);
        }

        addView(view);

        // The fixed rows carry their answer in the hidden input text, so choosing this row reports
        // exclusive_with_broker=false and the next row reports true.
        view = createToggleField(context, false, "No", "I'm not working with an agent.", null, "false");
        view.setId(ViewIds.request_toggle_group_view_2);
        view.setUrlParam("exclusive_with_broker");
        addView(view);

        view = createToggleField(context, false, "No", "I'm working with another company.", null, "true");
        view.setId(ViewIds.request_toggle_group_view_3);
        view.setUrlParam("exclusive_with_broker");
        addView(view);

        // Without error text no error line is added and errorView stays null, so later calls to
        // setErrorText only store the text.
        if (TextUtils.isEmpty(errorText) == false)
        {
            this.defaultErrorText = errorText;
            this.errorView = createErrorView(context, errorText);
            addView(errorView);
        }

        setVisibility(restrictToAgentNames ? GONE : VISIBLE);
    }

    FormRowView getSelectedView()
    {
        View child;
        for (int i = 0, count = getChildCount(); i < count; i++)
        {
            child = getChildAt(i);
            // Returns the first selected row; with none selected the group reports null from
            // getUrlParamAndValue.
            if (child != null && child instanceof FormRowView && child.isSelected())
            {
                return (FormRowView)child;
            }
        }

        return null;
    }

    @Override
    public Pair<String, String> getUrlParamAndValue()
    {
        FormRowView view = getSelectedView();
        if (view != null) return view.getUrlParamAndValue();

        return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle b = (Bundle)state;
            defaultErrorText = b.getString("defaultErrorText");

            // Unwraps the base SavedState before the base restore, which casts to that type.
            state = b.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle b = new Bundle();
        b.putParcelable("superState", super.onSaveInstanceState());
        b.putString("defaultErrorText", defaultErrorText);
        return b;
    }

    FormRowView createToggleField(Context context, boolean isEditable, String toggleText, String hintText, String errorText, String value)
    {
        int padding = getResources().getDimensionPixelSize(DimenRes.small_padding);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.bottomMargin = padding;

        FormToggleInputField view = new FormToggleInputField(context);
        view.setLayoutParams(p);
        view.setPadding(0, 0, 0, 0);
        // Editable must be set before the hint, since setHintText sends the text to the input's
        // hint or to the placeholder depending on that flag.
        view.setEditable(isEditable);
        view.setHintText(hintText);
        view.setToggleText(toggleText);
        view.setErrorText(errorText);

        //set up validation for the editable field so we can clear the error when the user starts typing
        if (isEditable && errorText != null)
        {
            //set to something so clearing the error works
            view.setValidation("length", 2, true);
        }

        view.setOnSelectionChangedListener(this);

        // The non-editable rows get no text watcher, so setting their hidden input here does not
        // select them.
        if (value != null) view.setText(value);

        return view;
    }

    TextView createErrorView(Context context, String errorText)
    {
        int padding = getResources().getDimensionPixelSize(DimenRes.small_padding);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.bottomMargin = padding;

        TextView view = new TextView(context);
        view.setLayoutParams(p);
        view.setPadding(0, 0, 0, 0);

        view.setText(errorText);
        view.setTextColor(ContextCompat.getColor(context, ColorResources.default_error_text_color));
        view.setVisibility(View.GONE);

        CalligraphyUtils.applyFontToTextView(view, Typeface.DEFAULT);

        return view;
    }

    void clearOthers(View currentView)
    {
        View child;
        for (int i = 0, count = getChildCount(); i < count; i++)
        {
            child = getChildAt(i);
            if (child != null && child != currentView)
            {
                child.setSelected(false);
            }
        }
    }

    @Override
    public void onSelectionChanged(View view, boolean isSelected)
    {
        // Deselect events, including those that clearOthers sets off, are ignored, so clearing the
        // other rows does not call back into clearOthers.
        if (isSelected)
        {
            clearOthers(view);
            setHasError(false);
        }
    }


    @Override
    public boolean isValid()
    {
        // The group has no input view, so its validity comes from the selected row.
        return validate(null);
    }

    @Override
    public boolean validate(String text)
    {
        if (required == false)
        {
            return true;
        }

        View child;
        for (int i = 0, count = getChildCount(); i < count; i++)
        {
            child = getChildAt(i);
            if (child != null && child.isSelected())
            {
                boolean isValid = true;
                boolean isChildFormRowView = child instanceof FormRowView;
                // A selected child that is not a row, such as the error line, counts as valid.
                if (isChildFormRowView) isValid = ((FormRowView)child).isValid();

                //if there was an error, first check to see if it can be populated in the errorView return that value
                if (isChildFormRowView && isValid == false)
                {
                    // The row's errorText is read directly; only non-empty text replaces the
                    // group's message.
                    String errorText = ((FormRowView)child).errorText;

                    if (TextUtils.isEmpty(errorText) == false)
                    {
                        setErrorText(errorText);
                    }
                }

                return isValid;
            }
        }

        // With nothing selected, the default message goes back into the error line, replacing any
        // row message set earlier.
        setErrorText(defaultErrorText);
        return false;
    }
}
