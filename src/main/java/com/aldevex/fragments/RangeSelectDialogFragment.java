/*
 * Lets the user choose a numeric range, either as a lower and an upper bound from two spinners or
 * as one bound from a single spinner when only one option list is set. Callers set the option
 * lists, the starting value and the listener before the view is built, and createDialogView then
 * fills the spinners from those fields. Each spinner's position 0 means no bound, so list index i
 * sits at position i+1. The spinner callbacks keep the two choices in order, and the Done button
 * turns the positions into a RangeValue for the listener.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;

public class RangeSelectDialogFragment extends BaseDialogFragment {

    public static final String TAG = RangeSelectDialogFragment.class.getSimpleName();

    /**
     * Called once per Done press with a newly built RangeValue; either bound in it is null when
     * that spinner is left on position 0.
     */
    public interface RangeSelectionListener {
        void onRangeSelected(RangeSelectDialogFragment dialog, RangeValue value);
    }

    protected View rootView;
    protected Spinner firstSpinner;
    protected Spinner secondSpinner;

    private RangeSelectionListener listener;
    /**
     * Starting selection for the spinners; after Done it holds the submitted range, so a recreated
     * dialog reopens on the last choice.
     */
    private RangeValue selectedValue;

    /**
     * Having both lists selects two-spinner mode; having only one of them selects single-spinner
     * mode.
     */
    protected OptionList minValues;
    protected OptionList maxValues;

    public void setMinValues(OptionList minValues) {
        this.minValues = minValues;
    }

    public void setMaxValues(OptionList maxValues) {
        this.maxValues = maxValues;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlertDialog(true);
        // Bundle values replace whatever the setters gave before recreation; the keys must match
        // those written in onSaveInstanceState.
        if(savedInstanceState != null) {
            minValues = (OptionList) savedInstanceState.getParcelable("min_values");
            maxValues = (OptionList) savedInstanceState.getParcelable("max_values");
            selectedValue = (RangeValue) savedInstanceState.getParcelable("selected_items");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("min_values", minValues);
        outState.putParcelable("max_values", maxValues);
        outState.putParcelable("selected_items", selectedValue);
    }

    public void onQueryChanged(String query) {
        // no query
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    public void setListener(RangeSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedValue(RangeValue selectedValue) {
        this.selectedValue = selectedValue;
    }

    /**
     * Runs only after both spinners have adapters and starting selections; single-spinner mode
     * never calls this.
     */
    private void initSpinnerListeners() {
        if (firstSpinner != null && secondSpinner != null) {
            firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    RangeSelectDialogFragment.this.onFirstSpinnerSelected(parent, view, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    /* EMPTY */
                }
            });

            secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    RangeSelectDialogFragment.this.onSecondSpinnerSelected(parent, view, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    /* EMPTY */
                }
            });
        }
    }

    protected void populateSpinners(RangeValue values) {
        Resources res = getResources();
        String[] displayNames;
        int value;
        // A null RangeValue gives index -1, which populateSpinner maps to the no-bound entry.
        displayNames = minValues.getDisplayNames(res.getString(StringResources.no_minimum));
        if (values != null)
            value = minValues.indexOfNumber(values.getMinValue());
        else
            value = -1;
        populateSpinner(firstSpinner, displayNames, value);

        displayNames = maxValues.getDisplayNames(res.getString(StringResources.no_maximum));
        if (values != null)
            value = maxValues.indexOfNumber(values.getMaxValue());
        else
            value = -1;
        populateSpinner(secondSpinner, displayNames, value);
        initSpinnerListeners();
    }

    /**
     * Shows the maximum list when maxValues is set and otherwise the minimum list, always in
     * firstSpinner.
     */
    protected void populateSingleSpinner(RangeValue values) {
        Resources res = getResources();
        String[] displayNames;
        int value;
        // Default label for position 0, replaced below when the maximum list is shown.
        String cancelText = res.getString(StringResources.no_minimum);
        if (maxValues != null) {
            cancelText = res.getString(StringResources.no_maximum);
            if (values != null)
                value = maxValues.indexOfNumber(values.getMaxValue());
            else
                value = -1;
            displayNames = maxValues.getDisplayNames(cancelText);
        } else {
            if (values != null)
                value = minValues.indexOfNumber(values.getMinValue());
            else
                value = -1;
            displayNames = minValues.getDisplayNames(cancelText);
        }

        populateSpinner(firstSpinner, displayNames, value);
        if (secondSpinner != null) {
            secondSpinner.setVisibility(View.GONE);
            // Clearing the field makes submitSelection read only firstSpinner.
            secondSpinner = null;
        }
    }

    @Override
    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.dialog_range_select, container, false);
        firstSpinner = (Spinner) rootView.findViewById(ViewIds.first_range_value_spinner);
        secondSpinner = (Spinner) rootView.findViewById(ViewIds.second_range_value_spinner);

       // Two-spinner mode needs both lists; otherwise the single-spinner path is taken.
       if (minValues != null && maxValues != null)
            populateSpinners(selectedValue);
        else
            populateSingleSpinner(selectedValue);

        return rootView;
    }

    @SuppressWarnings("UnusedParameters")
    protected void onFirstSpinnerSelected(AdapterView<?> parent, View view, int position) {
        // Acts only when both spinners hold a real bound. A minimum on the last position resets
        // the maximum to no maximum; otherwise a minimum above the maximum pushes the maximum one
        // past it, e.g. minimum at 3 with maximum at 2 moves the maximum to 4.
        int cur = secondSpinner.getSelectedItemPosition();
        if (cur > 0 && position > 0) {
            if (position >= parent.getCount() - 1) {
                secondSpinner.setSelection(0);
            } else if (position > cur) {
                secondSpinner.setSelection(position + 1);
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    protected void onSecondSpinnerSelected(AdapterView<?> parent, View view, int position) {
        // A maximum chosen below the current minimum pulls the minimum one below it, e.g. minimum
        // at 5 with maximum chosen at 3 moves the minimum to 2.
        int cur = firstSpinner.getSelectedItemPosition();
        if (position > 0 && cur > 0) {
            if (cur > position)
                firstSpinner.setSelection(position - 1);
        }
    }

    @Override
    protected void configureBuilder(AlertDialog.Builder builder) {
        // A null listener means Cancel only dismisses the dialog without reporting anything.
        builder.setNegativeButton(StringResources.cancel, null);
        builder.setPositiveButton(StringResources.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitSelection(dialog);
            }
        });
    }

    /**
     * Does nothing without a listener. Each spinner position above 0 maps back to list index
     * position-1, e.g. position 2 gives getItem(1).
     */
    public void submitSelection(DialogInterface dialog) {
        if (listener != null) {
            OptionItem lower = null, upper = null;
            int selectedPos;
            if (firstSpinner != null) {
                selectedPos = firstSpinner.getSelectedItemPosition();
                if (selectedPos > 0) {
                    // A set minValues means firstSpinner shows minimums; otherwise it is the
                    // single maximum spinner, so its choice becomes the upper bound.
                    if (minValues != null)
                        lower = minValues.getItem(selectedPos - 1);
                    else
                        upper = maxValues.getItem(selectedPos - 1);
                }
            }
            if (secondSpinner != null) {
                selectedPos = secondSpinner.getSelectedItemPosition();
                if (selectedPos > 0) {
                    upper = maxValues.getItem(selectedPos - 1);
                }
            }

            // Kept in the field so onSaveInstanceState stores the submitted range.
            selectedValue = new RangeValue(lower, upper);
            listener.onRangeSelected(this, selectedValue);
        }
    }

    /**
     * selectedPosition is an index into the option list; +1 skips the leading no-bound entry, so
     * index 2 selects position 3, and any negative value selects position 0. A null spinner is
     * skipped.
     */
    protected void populateSpinner(Spinner spinner, String[] displayNames, int selectedPosition) {
        if (spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, displayNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (selectedPosition >= 0)
                spinner.setSelection(selectedPosition + 1);
            else
                spinner.setSelection(0);
        }
    }


}
