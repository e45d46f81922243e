/*
 * Shows a DatePicker dialog and reports the confirmed year, month and day to a listener as a
 * Calendar. Callers set the selected date, the listener and, if needed, the field name before the
 * view is built. onSaveInstanceState and onCreate carry the minimum and selected dates across
 * recreation, using -1 to mean unset. createDialogView applies both dates to the picker, and
 * configureBuilder adds Cancel and Done buttons, where Done reads the picker back in
 * onDateConfirmed.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends BaseDialogFragment {

	/**
	 * Interface for callbacks.
	 */
	public interface OnDateSetListener {
		/**
		 * Fires when a new date is set.
		 */
		void onDateSet(final DatePickerDialogFragment dialog, final Calendar date);
	}

	// unique dialog tag
	public static final String TAG = DatePickerDialogFragment.class.getSimpleName();

	/**
	 * Turns epoch milliseconds into a new Calendar in the default time zone and stores it as the
	 * selected date.
	 */
	public void setSelectedDateMillis(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		setSelectedDate(cal);
	}

	public void setMessage(String msg) {
	}

	/** The search field whose date this dialog picks. */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	private String fieldName;

	/**
	 * Call back object
	 */
	private OnDateSetListener onDateSetListener;

	/**
	 * Minimum selectable date and currently selected date
	 */
	private Calendar minDate;
	private Calendar selectedDate;

	/*
	 * Saved state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setAlertDialog(true);

		// check saved state
		if (savedInstanceState != null) {
			long min = savedInstanceState.getLong("min_date");
			// -1 is the marker that onSaveInstanceState writes for no minimum, so any other value,
			// 0 included, is restored as a real date.
			if (min != -1) {
				this.minDate = Calendar.getInstance();
				this.minDate.setTimeInMillis(min);
			}

			long selected = savedInstanceState.getLong("selected_date");
			// After a restore the selected date is never null; with -1 it keeps the current time.
			this.selectedDate = Calendar.getInstance();
			if (selected != -1) {
				this.selectedDate.setTimeInMillis(selected);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("min_date", this.minDate != null ? this.minDate.getTimeInMillis() : -1);
		outState.putLong("selected_date", this.selectedDate != null ? this.selectedDate.getTimeInMillis() : -1);
	}

	/**
	 * Get unique fragment tag representing this dialog
	 */
	@Override
	public String getDialogTag() {
		return TAG;
	}

	/**
	 * Set selected date
	 */
	public void setSelectedDate(Calendar selectedDate) {
		this.selectedDate = selectedDate;
	}

	/**
	 * Set selected date
	 */
	public void setSelectedDate(Date selectedDate) {
		setSelectedDateMillis(selectedDate.getTime());
	}

	/**
	 * Set on callback object when the date is changed.
	 */
	public void setOnDateSetListener(final OnDateSetListener onDateSetListener) {
		this.onDateSetListener = onDateSetListener;
	}

	protected DatePicker datePicker;

	/**
	 * Create the view that will become the dialog.
	 */
	@Override
	public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		datePicker = (DatePicker) inflater.inflate(LayoutRes.dialog_datepicker, container, false);

		// Defaults to now so that updateDate below always has a date to read.
		if (this.selectedDate == null) {
			this.selectedDate = Calendar.getInstance();
		}

		if (this.minDate != null) {
			datePicker.setMinDate(this.minDate.getTimeInMillis());

			CalendarView calendarView = datePicker.getCalendarView();

			if (calendarView != null) {
				// minDate is changed in place: moved forward 24 months and then back again, so the
				// calendar view is scrolled away and then to the minimum's month. The round trip
				// can move the day; for example, 29 February 2024 plus 24 months clamps to 28
				// February 2026 and comes back as 28 February 2024.
				this.minDate.add(Calendar.MONTH, 24);
				calendarView.setDate(this.minDate.getTimeInMillis(), false, true);
				this.minDate.add(Calendar.MONTH, -24);
				calendarView.setDate(this.minDate.getTimeInMillis(), false, true);
			}
		}

		// Calendar.MONTH is zero-based, which matches DatePicker's month argument.
		datePicker.updateDate(this.selectedDate.get(Calendar.YEAR),
				this.selectedDate.get(Calendar.MONTH),
				this.selectedDate.get(Calendar.DAY_OF_MONTH));

		return datePicker;
	}

	/**
	 * Configure builder prior to dialog creation - override as necessary
	 */
	@Override
	protected void configureBuilder(AlertDialog.Builder builder) {
		// A null listener means Cancel only dismisses the dialog, and no date is reported.
		builder.setNegativeButton(StringResources.cancel, null);

		builder.setPositiveButton(StringResources.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DatePickerDialogFragment.this.onDateConfirmed(dialog);
			}
		});
	}

	/**
	 * Handle done callback. Clients could override this function to add
	 * functionality.
	 */
	protected void onDateConfirmed(final DialogInterface dialog) {
		// With no listener set, the confirmed date is dropped.
		if (this.onDateSetListener != null) {
			// The Calendar starts from the current instant, so only year, month and day come from
			// the picker; the time of day is the time of confirmation.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, datePicker.getYear());
			calendar.set(Calendar.MONTH, datePicker.getMonth());
			calendar.set(Calendar.DATE, datePicker.getDayOfMonth());

			this.onDateSetListener.onDateSet(this, calendar);
		}
	}

	@Override
	public int getTitleResId() {
		return 0;
	}
}
