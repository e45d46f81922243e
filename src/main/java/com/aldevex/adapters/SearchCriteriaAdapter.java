/*
 * Builds one ListView row per SearchCriteriaRow, choosing a layout from the row type and filling
 * it from the row's key, value, index, count, selected values or selected flag. A new view is
 * inflated on every getView call, and the recycled view passed in is not reused. Only toggle
 * switch radio buttons and slider rows report changes, through OptionChangeListener: a radio tap
 * passes 0 or 1, and releasing a slider passes its progress. The other row types only display
 * state and get no listeners here.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.models.SearchCriteriaRow;

import java.util.List;

public class SearchCriteriaAdapter extends BaseAdapter {

    /**
     * getCount treats a null list as empty.
     */
    private List<SearchCriteriaRow> items;
    private LayoutInflater inflater;
    private OptionChangeListener listener;


    public SearchCriteriaAdapter(Context c, List<SearchCriteriaRow> data, OptionChangeListener listener) {
        items = data;
        inflater = LayoutInflater.from(c);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they do not follow a row when the data changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final int index = i;
        View v;
        final SearchCriteriaRow row = (SearchCriteriaRow) items.get(index);
        switch(row.getRowType()) {
            // Date, multi-select and spinner rows share the default layout, showing the key as the
            // label and the current value as the selected option text.
            case DateRow:
            case MultiSelectRow:
            case SpinnerRow:
                v = inflater.inflate(LayoutRes.searchcriteria_defaultrow, viewGroup, false);
                ((TextView)v.findViewById(ViewIds.search_criteria_default_text)).setText(row.getKey());
                ((TextView)v.findViewById(ViewIds.search_criteria_selected_option_text)).setText(row.getValue());
                break;
            case SliderRow:
                v = inflater.inflate(LayoutRes.searchcriteria_sliderrow, viewGroup, false);
                ((TextView)v.findViewById(ViewIds.search_criteria_slider_text)).setText(row.getKey());
                SeekBar slider = (SeekBar) v.findViewById(ViewIds.search_criteria_slider);
                // The second setProgress after setMax applies the index against the real option
                // range.
                slider.setProgress(row.getIndex());
                String[] selectedValues = row.getSelectedValues();
                // Without selected values the slider keeps its default range and gets no
                // listeners, so dragging it updates neither the label nor the listener.
                if (selectedValues != null) {
                    final String[] options = selectedValues;

                    // Progress runs from 0 to length minus 1 so each step is one option; for
                    // example three options give max 2, and progress 1 shows options[1].
                    slider.setMax(selectedValues.length - 1);
                    slider.setProgress(row.getIndex());
                    ((TextView)v.findViewById(ViewIds.search_criteria_slider_value_text)).setText(selectedValues[row.getIndex()]);
                    slider.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only user drags update the value label; the setProgress
                                    // calls above run before this listener is attached.
                                    if (fromUser) {
                                        // The label is looked up through the seek bar's parent, so
                                        // it has to sit in the same ViewGroup as the slider.
                                        TextView sliderValueText = (TextView) ((ViewGroup) seekBar.getParent()).findViewById(ViewIds.search_criteria_slider_value_text);
                                        if (sliderValueText != null) {
                                            sliderValueText.setText(options[progress]);
                                        }
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                // The listener hears only the position where the drag ends, not
                                // every step along the way.
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    if (listener != null) {
                                        listener.onSliderReleased(row, seekBar.getProgress());
                                    }
                                }
                            }
                    );
                    // Returning true and calling onTouchEvent directly keeps the whole gesture on
                    // the slider.
                    slider.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Claiming the gesture on down stops a scrolling parent such as the
                            // list from taking over a sideways drag; releasing it on up lets the
                            // parent scroll again.
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Disallow the parent to intercept touch events.
                                    view.getParent().requestDisallowInterceptTouchEvent(true);
                                    break;

                                case MotionEvent.ACTION_UP:
                                    // Allow the parent to intercept touch events.
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }

                            // Handle seekbar touch events.
                            view.onTouchEvent(motionEvent);
                            return true;
                        }
                    });
                }
                break;
            case ToggleSwitch:
                v = inflater.inflate(LayoutRes.searchcriteria_toggleswitch, viewGroup, false);
                // The row itself is set non-clickable; selection is driven by the click listeners
                // of the two radio buttons.
                v.setClickable(false);
                RadioButton radio0 = (RadioButton) v.findViewById(ViewIds.option_1);
                radio0.setText(row.getKey());
                // The row's count says which side is chosen: 0 checks the first button (labelled
                // with the key), 1 the second (labelled with the value), and any other count
                // checks neither.
                radio0.setChecked(row.getCount() == 0);
                radio0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggle rows need a non-null listener, since it is called here without a
                        // null check.
                        listener.onToggleSelected(row, 0);
                    }
                });
                RadioButton radio1 = (RadioButton) v.findViewById(ViewIds.option_2);
                radio1.setText(row.getValue());
                radio1.setChecked(row.getCount() == 1);
                radio1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onToggleSelected(row, 1);
                    }
                });
                break;
            case CheckedRow:
                v = inflater.inflate(LayoutRes.searchcriteria_checkedrow, viewGroup, false);
                CheckedTextView text = (CheckedTextView) v.findViewById(ViewIds.search_criteria_checked_text);
                text.setText(row.getKey());
                // The check mark is always drawn in its off state; the row's own state is not
                // read.
                text.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                break;

            case AutofillTextRow:
                v = inflater.inflate(LayoutRes.searchcriteria_autofilltextrow, viewGroup, false);
                AutoCompleteTextView autofillText = (AutoCompleteTextView) v.findViewById(ViewIds.search_criteria_autofill_text);
                // The key is shown as the hint; no suggestion adapter is attached here.
                autofillText.setHint(row.getKey());
                break;
            case ToggleRow:
                v = inflater.inflate(LayoutRes.searchcriteria_togglerow, viewGroup, false);
                ((TextView) v.findViewById(ViewIds.search_criteria_toggle_text)).setText(row.getKey());
                SwitchCompat sw = (SwitchCompat) v.findViewById(ViewIds.search_criteria_toggle_button);
                // The switch shows isSelected but has no change listener, so flipping it is not
                // reported.
                sw.setChecked(row.isSelected());
                break;
            // Any other row type falls back to the default layout with only the key filled in.
            default:
                v = inflater.inflate(LayoutRes.searchcriteria_defaultrow, viewGroup, false);
                ((TextView)v.findViewById(ViewIds.search_criteria_default_text)).setText(row.getKey());
                break;

        }

        return v;
    }

    public interface OptionChangeListener {
        void onToggleSelected(SearchCriteriaRow row, int index);
        void onSliderReleased(SearchCriteriaRow row, int index);
    }


}
