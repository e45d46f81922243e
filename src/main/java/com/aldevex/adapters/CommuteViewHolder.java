/*
 * Binds the views of one commute row and turns clicks and time-slider picks on them into calls on
 * a CommuteActionListener, each tagged with the row's adapter position. The constructor looks
 * every view up by id, and any view the inflated layout lacks stays null. Listener wiring skips
 * those nulls, so the same holder works with layouts that carry only some of the controls. onClick
 * picks the callback by view id through the helper predicates and toCommuteType. The slider's
 * callback and the rush-hour toggle both end in onDurationChanged.
 */
package com.aldevex.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.views.TriStateToggleButton;
import com.aldevex.widgets.TimeSliderView;

public class CommuteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TimeSliderView.OnTimeSelectedListener {
  /**
   * Receives every action from the row. The position passed is getAdapterPosition() read when the
   * event fires, and onClick does not filter RecyclerView.NO_POSITION.
   */
  public interface CommuteActionListener {
    void onRemoveClick(View view, int position);
    void onActiveToggled(View view, int position);
    void onAddLocationClick(View view, int position);
    /**
     * add is true for the plus button and false for the minus button.
     */
    void onDurationStepped(CommuteViewHolder viewHolder, int position, boolean add);
    void onCommuteTypeChanged(CommuteViewHolder viewHolder, int position, CommuteType type);
    void onCommuteClick(View view, int position);
    /**
     * duration is either the minutes picked on the arrival slider or one of the two reserved
     * negative codes sent by the rush-hour toggle.
     */
    void onDurationChanged(CommuteViewHolder viewHolder, int position, int duration);
  }

  public ImageView commuteTypeIcon;
  public TextView nameLabel;
  public TextView addressLabel;
  public TextView descriptionLabel;
  public View removeButton;
  public TriStateToggleButton activeToggle;
  public View defaultInfoContainer;
  public View addLocationText;

  public View durationContainer;
  public TextView durationValue;
  public View durationMinusButton;
  public View durationPlusButton;

  public View arrivalTimeLabel;
  public View arrivalTimeContainer;
  public TimeSliderView arrivalSlider;

  public View rushHourLabel;
  public ToggleButton rushHourToggle;

  public View transportLabel;
  public View transportContainer;
  public RadioButton driveRadio;
  public RadioButton transitRadio;
  public RadioButton bikeRadio;
  public RadioButton walkRadio;

  /**
   * When this is null, onClick and onTimeSelected drop every event.
   */
  private CommuteActionListener listener;

  public CommuteViewHolder(View itemView, CommuteActionListener listener) {
    super(itemView);
    this.listener = listener;
    // findViewById returns null for ids the layout does not contain, so any of these fields may be
    // null.
    this.defaultInfoContainer = itemView.findViewById(ViewIds.default_info_container);
    this.nameLabel = (TextView) itemView.findViewById(ViewIds.label_name);
    this.addressLabel = (TextView) itemView.findViewById(ViewIds.label_address);
    this.descriptionLabel = (TextView) itemView.findViewById(ViewIds.label_description);
    this.commuteTypeIcon = (ImageView) itemView.findViewById(ViewIds.img_commute_type);
    setClickListenerOn(this.defaultInfoContainer);

    this.addLocationText = itemView.findViewById(ViewIds.commute_time_add_location_text);
    this.removeButton = itemView.findViewById(ViewIds.btn_remove);
    this.activeToggle = (TriStateToggleButton) itemView.findViewById(ViewIds.toggle_active);
    setClickListenerOn(addLocationText);
    setClickListenerOn(removeButton);
    setClickListenerOn(activeToggle);

    this.durationContainer = itemView.findViewById(ViewIds.container_duration);
    View durationLabel = itemView.findViewById(ViewIds.label_duration);

    this.durationValue = (TextView) itemView.findViewById(ViewIds.value_duration);

    this.durationMinusButton = itemView.findViewById(ViewIds.btn_duration_minus);
    this.durationPlusButton = itemView.findViewById(ViewIds.btn_duration_plus);
    setClickListenerOn(durationMinusButton);
    setClickListenerOn(durationPlusButton);

    this.arrivalTimeLabel = itemView.findViewById(ViewIds.label_arrival_time);

    this.arrivalTimeContainer = itemView.findViewById(ViewIds.container_arrival_time);
    this.arrivalSlider = (TimeSliderView) itemView.findViewById(ViewIds.slider_arrival_time);

    this.rushHourLabel = itemView.findViewById(ViewIds.label_rush_hour);

    this.rushHourToggle = (ToggleButton) itemView.findViewById(ViewIds.btn_rush_hour);
    setClickListenerOn(rushHourToggle);

    // The slider needs its own null check because it is wired through
    // setTimeSliderChangedListener, not setClickListenerOn.
    if (this.arrivalSlider != null) {
      this.arrivalSlider.setTimeSliderChangedListener(this);
    }

    this.transportLabel = itemView.findViewById(ViewIds.label_type_of_transportation);
    this.transportContainer = itemView.findViewById(ViewIds.container_type_of_transportation);
    this.driveRadio = (RadioButton) itemView.findViewById(ViewIds.btn_commute_type_drive);
    this.transitRadio = (RadioButton) itemView.findViewById(ViewIds.btn_commute_type_transit);
    this.bikeRadio = (RadioButton) itemView.findViewById(ViewIds.btn_commute_type_bike);
    this.walkRadio = (RadioButton) itemView.findViewById(ViewIds.btn_commute_type_walk);
    setClickListenerOn(driveRadio);
    setClickListenerOn(transitRadio);
    setClickListenerOn(bikeRadio);
    setClickListenerOn(walkRadio);

  }

  /**
   * Null-safe wiring, so missing views are simply left without a listener.
   */
  protected void setClickListenerOn(View view) {
    if (view != null) {
      view.setOnClickListener(this);
    }
  }

  protected boolean isDurationButton(int viewId) {
    return viewId == ViewIds.btn_duration_plus || viewId == ViewIds.btn_duration_minus;
  }

  protected boolean isCommuteTypeButton(int viewId) {
    return viewId == ViewIds.btn_commute_type_drive || viewId == ViewIds.btn_commute_type_transit
        || viewId == ViewIds.btn_commute_type_bike || viewId == ViewIds.btn_commute_type_walk;
  }

  @Override
  public void onClick(View v) {
    if (this.listener != null) {
      int id = v.getId();
      // Position is read once and shared by whichever branch handles the click.
      int position = getAdapterPosition();
      if (id == ViewIds.btn_remove) {
        this.listener.onRemoveClick(v, position);
      } else if (id == ViewIds.toggle_active) {
        this.listener.onActiveToggled(v, position);
      } else if (id == ViewIds.commute_time_add_location_text) {
        this.listener.onAddLocationClick(v, position);
      } else if (id == ViewIds.btn_rush_hour) {
        // The cast holds because btn_rush_hour is the id looked up as a ToggleButton in the
        // constructor. Checked gives -9998 and unchecked gives -9999.
        ToggleButton toggle = (ToggleButton) v;
        // The rush hour toggle reports one of two reserved negative duration codes
        int duration = toggle.isChecked() ? -9998 : -9999;
        this.listener.onDurationChanged(this, position, duration);
      } else if (isDurationButton(id)) {
        // True only for the plus button, since isDurationButton has already limited id to plus or
        // minus.
        boolean add = (id == ViewIds.btn_duration_plus);
        this.listener.onDurationStepped(this, position, add);
      } else if (isCommuteTypeButton(id)) {
        this.listener.onCommuteTypeChanged(this, position, toCommuteType(id));
      } else if (id == ViewIds.default_info_container) {
        // A tap on the info area opens the commute itself.
        this.listener.onCommuteClick(v, position);
      }
    }
  }

  /**
   * Maps a transport radio id to its CommuteType. Any id other than transit, bike or walk falls
   * through to DRIVE, e.g. btn_commute_type_drive returns DRIVE.
   */
  protected CommuteType toCommuteType(int viewId) {
    if (viewId == ViewIds.btn_commute_type_transit) {
      return CommuteType.TRANSIT;
    } else if (viewId == ViewIds.btn_commute_type_bike) {
      return CommuteType.BIKE;
    } else if (viewId == ViewIds.btn_commute_type_walk) {
      return CommuteType.WALK;
    }
    return CommuteType.DRIVE;
  }

  @Override
  public void onTimeSelected(View view, int durationMinutes) {
    if (this.listener != null) {
      this.listener.onDurationChanged(this, getAdapterPosition(), durationMinutes);
    }
  }

}
