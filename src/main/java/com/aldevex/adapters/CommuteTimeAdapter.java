/*
 * Lists the user's commute times, at most three, taken from CommuteTimeManager, with an extra add
 * row below them while there is room, and lets the user edit, toggle and delete them. The view
 * holder reports taps through CommuteActionListener, which this adapter implements. Edits change
 * the shared CommuteTime in place and rebind only the parts of the row they affect. One row at a
 * time can be selected; in an unbranded, editable list only the selected row shows its editing
 * controls, and tapping it again hands the edited model to the manager. In a branded app every row
 * shows its details and row taps do nothing.
 */
package com.aldevex.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.agent.AgentBranding;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commutetime.CommuteTimeFormatter;
import com.aldevex.commutetime.CommuteTimeManager;

import java.util.List;
import java.util.Locale;

public class CommuteTimeAdapter extends RecyclerView.Adapter<CommuteViewHolder> implements CommuteViewHolder.CommuteActionListener {

    /**
     * Callbacks to the owning screen: onSelected when the add row asks for a location, and
     * onDeleted after a confirmed delete, with whether the list is now empty.
     */
    public interface CommuteTimeListener {
        void onSelected(int gridSize);
        void onDeleted(int gridSize, boolean arrival);
    }

    LayoutInflater inflater;
    List<CommuteTime> commuteTimes;
    boolean branded;
    boolean readOnly;
    /**
     * Index of the row with editing controls open, or NO_POSITION when none is.
     */
    int selectedPosition = RecyclerView.NO_POSITION;
    CommuteTimeManager timeManager;
    CommuteTimeListener listener;

    public CommuteTimeAdapter(Context context, boolean readOnly, CommuteTimeListener listener) {
        inflater = LayoutInflater.from(context);
        branded = AgentBranding.isAppBranded();
        this.readOnly = readOnly;
        timeManager = CommuteTimeManager.getInstance();
        // The list is taken from the manager once, here. Rows are read from it, and its size
        // drives both the add row and the three-item limit.
        commuteTimes = timeManager.getCommuteTimes();
        this.listener = listener;
    }

    private boolean hasRoomForMore() {
        return commuteTimes.size() < 3;
    }

    private boolean isAddItem(int position) {
        // The add row sits just past the last time, so with two times, position 2 is the add row.
        return position == commuteTimes.size();
    }

    /**
     * Ignored once three times exist. The new time's index is the current count, for example 1
     * when one time exists, and the new row becomes the selected one.
     */
    public void addTime(CommuteTime commuteTime) {
        if (hasRoomForMore()) {
            int newPosition = commuteTimes.size();
            commuteTime.setIndex(newPosition);

            timeManager.addCommuteTime(commuteTime);

            selectedPosition = newPosition;

            notifyDataSetChanged();
        }
    }

    void removeTime(int pos) {
        // The add row has no model, so a remove for its position is ignored.
        if (isAddItem(pos)) {
            return;
        }

        timeManager.removeCommuteTime(commuteTimes.get(pos));

        // The add row goes with the last time and comes back below three, so the rows change as
        // in addTime.
        notifyDataSetChanged();

        // Selection is cleared after any removal, since the old selected index may now point at a
        // different time or past the end.
        clearSelection();
    }

    void selectItem(int pos) {
        // Tapping the selected row again commits it: the model edited in place goes to
        // updateCommuteTime, then the row closes. Tapping another time row redraws both the old
        // and the new selection. Tapping the add row changes nothing.
        if (pos == selectedPosition) {
            CommuteTime commTime = commuteTimes.get(selectedPosition);
            timeManager.updateCommuteTime(commTime);
            clearSelection();
            notifyItemChanged(pos);
        } else if (!isAddItem(pos)) {
            notifyItemChanged(selectedPosition);
            selectedPosition = pos;
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        int count = commuteTimes.size();
        // With no times nothing is shown, not even the add row. Otherwise the add row is counted
        // while there are fewer than three times: two times give 3 rows, and three times also give
        // 3 rows, with no add row.
        if (count == 0) {
            return 0;
        }

        return count + (hasRoomForMore() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the add row and type 0 is a commute time; onCreateViewHolder picks the layout
        // by these same values.
        if (hasRoomForMore() && isAddItem(position)) {
            return 1;
        }
        return 0;
    }

    private void bindIcon(CommuteViewHolder holder, CommuteTime sharedModel) {
        if (holder.commuteTypeIcon != null) {
            int iconRes = getIconRes(sharedModel.getMode());
            // A mode without an icon leaves the view's previous image in place.
            if (iconRes != -1) {
                holder.commuteTypeIcon.setImageResource(iconRes);
            }
        }
    }

    @Override
    public void onRemoveClick(View view, final int position) {
        // The delete runs only after the user confirms with Yes. The position used is the one
        // captured when remove was tapped.
        final Context context = view != null ? view.getContext() : null;
        if (context != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Delete?").setMessage("Are you sure you want to delete this commute?");
            builder.setNegativeButton("No", null);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeTime(position);

                    if (listener != null) {
                        // Reports the removed row's position, plus true when no times remain.
                        listener.onDeleted(position, commuteTimes.size() == 0);
                    }
                }
            });
            builder.create().show();
        }
    }

    @Override
    public CommuteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 0:
                v = inflater.inflate(LayoutRes.list_commute_time_item, parent, false);
                break;
            case 1:
                v = inflater.inflate(LayoutRes.list_commute_time_add_item, parent, false);
                break;
        }
        // Both layouts share CommuteViewHolder, with this adapter as its action listener.
        return new CommuteViewHolder(v, this);
    }

    private void bindTimeText(CommuteViewHolder holder, CommuteTime sharedModel) {
        if (holder.descriptionLabel != null) {
            // The model's grid size is formatted as the 12-hour arrival time shown next to the
            // minutes in the label.
            final String arrivalTime = CommuteTimeFormatter.formatTime12h(sharedModel.getGridSize());
            final int minutes = sharedModel.getMinutes();

            holder.descriptionLabel.setText(String.format(Locale.getDefault(), "Arrive at %s in %d minutes", arrivalTime, minutes));
        }
    }

    void clearSelection() {
        selectedPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void onBindViewHolder(CommuteViewHolder holder, final int position) {
        // The add row has no model to bind; its layout is shown as inflated.
        if (isAddItem(position)) {
            return;
        }

        final CommuteTime commuteTime = commuteTimes.get(position);
        if (commuteTime != null) {
            // A read-only list keeps the row's main area from taking taps.
            holder.defaultInfoContainer.setClickable(!readOnly);
            if (holder.nameLabel != null) {
                holder.nameLabel.setText(commuteTime.getName());
            }

            if (holder.addressLabel != null) {
                holder.addressLabel.setText(commuteTime.getAddress());
            }

            if (holder.activeToggle != null) {
                // The toggle is told its row, so onActiveToggled receives the right position.
                holder.activeToggle.setStateIndex(position);
                holder.activeToggle.setChecked(commuteTime.isEnabled());
            }

            bindTimeText(holder, commuteTime);
            bindIcon(holder, commuteTime);

            final boolean selected = selectedPosition == position;
            // Branded apps skip the selection-driven visibility, and the block below binds their
            // detail views on every row.
            if (!branded) {
                bindVisibility(holder, selected);
            }

            if (selected || branded) {
                // binds more data to ui (optional values)
                if (holder.durationValue != null) {
                    holder.durationValue.setText(CommuteTimeFormatter.formatMinutes(commuteTime.getMinutes()));
                }

                if (holder.arrivalTimeContainer != null) {
                    bindSlider(holder, commuteTime);
                }

                if (holder.transportContainer != null) {
                    bindTravelMode(holder, commuteTime.getMode());
                }
            }
        }
    }

    @Override
    public void onActiveToggled(View view, int pos) {
        CommuteTime commTime = commuteTimes.get(pos);
        if (commTime != null) {
            // Flips enabled, then updates the manager's loading state before the time is
            // processed.
            commTime.setEnabled(!commTime.isEnabled());
            timeManager.updateLoadingState();

            timeManager.processCommuteTime(commTime);
        }
    }

    @Override
    public void onAddLocationClick(View view, int gridSize) {
        if (listener != null) {
            listener.onSelected(gridSize);
        }
    }

    private void bindArriveText(CommuteViewHolder holder, CommuteTime sharedModel) {
        if (holder.durationValue != null && sharedModel != null) {
            holder.durationValue.setText(CommuteTimeFormatter.formatMinutes(sharedModel.getMinutes()));
        }
    }

    private void bindSlider(CommuteViewHolder holder, CommuteTime sharedModel) {
        // For DRIVE the arrival slider is shown and the rush-hour label and toggle are hidden; for
        // any other mode it is the reverse. The toggle mirrors the avoidTolls flag.
        final boolean showSlider = sharedModel.getMode() != CommuteType.DRIVE;

        if (holder.arrivalSlider != null) {
            holder.arrivalSlider.setProgress(sharedModel.getGridSize());
        }

        if (holder.rushHourToggle != null) {
            holder.rushHourToggle.setChecked(sharedModel.isAvoidTolls());
        }

        setVisible(holder.arrivalSlider, !showSlider);
        setVisible(holder.rushHourLabel, showSlider);
        setVisible(holder.rushHourToggle, showSlider);
    }

    private void bindTravelMode(CommuteViewHolder sharedModel, CommuteType mode) {
        if (sharedModel != null) {
            RadioButton button = null;
            // A mode with no matching case leaves the radio buttons as they were.
            switch (mode) {
                case DRIVE:
                    button = sharedModel.driveRadio;
                    break;
                case TRANSIT:
                    button = sharedModel.transitRadio;
                    break;
                case BIKE:
                    button = sharedModel.bikeRadio;
                    break;
                case WALK:
                    button = sharedModel.walkRadio;
                    break;
            }
            if (button != null) {
                button.setChecked(true);
            }
        }
    }

    private void bindVisibility(CommuteViewHolder sharedModel, boolean isSelected) {
        if (sharedModel != null) {
            if (sharedModel.activeToggle != null) {
                // The toggle uses INVISIBLE rather than GONE, so it keeps its space while a row is
                // selected or the list is read-only.
                sharedModel.activeToggle.setVisibility(!readOnly && !isSelected ? View.VISIBLE : View.INVISIBLE);
            }
            // Remove is shown on every read-only row, and on the selected row when the list is
            // editable.
            setVisible(sharedModel.removeButton, readOnly || isSelected);

            // sub items are shown only for the selected item
            setVisible(sharedModel.durationContainer, !readOnly && isSelected);
            setVisible(sharedModel.arrivalTimeLabel, !readOnly && isSelected);
            setVisible(sharedModel.arrivalTimeContainer, !readOnly && isSelected);
            setVisible(sharedModel.transportLabel, !readOnly && isSelected);
            setVisible(sharedModel.transportContainer, !readOnly && isSelected);
        }
    }

    private void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private int getIconRes(CommuteType mode) {
        switch (mode) {

            case DRIVE:
                return DrawableRes.ic_commute_car;
            case TRANSIT:
                return DrawableRes.ic_commute_bus;
            case BIKE:
                return DrawableRes.ic_commute_bike;
            case WALK:
                return DrawableRes.ic_commute_walk;
        }
        // -1 marks a mode with no icon; bindIcon then skips setImageResource.
        return -1;
    }

    @Override
    public void onDurationStepped(CommuteViewHolder holder, int position, boolean increase) {
        CommuteTime sharedModel = commuteTimes.get(position);
        if (sharedModel != null) {
            int duration = sharedModel.getMinutes();

            // Steps by five minutes within 5 to 90, and a step that leaves that range is dropped
            // with no change. For example, 90 stepped up gives 95 and returns, while 10 stepped
            // down gives 5 and is kept.
            if (increase) {
                duration += 5;
            } else {
                duration -= 5;
            }

            if (duration > 90 || duration < 5) {
                return;
            }

            sharedModel.setMinutes(duration);
            // Polygons are cleared here, as in the other edit handlers, whenever a setting of the
            // time changes. Only the label and duration text are redrawn; the manager gets the
            // model when the row is deselected in selectItem.
            sharedModel.setPolygons(null);

            bindTimeText(holder, sharedModel);
            bindArriveText(holder, sharedModel);
        }
    }

    @Override
    public void onCommuteTypeChanged(CommuteViewHolder holder, int position, CommuteType commuteType) {
        CommuteTime sharedModel = commuteTimes.get(position);
        if (sharedModel != null) {
            sharedModel.setMode(commuteType);
            sharedModel.setPolygons(null);
            // A mode change resets avoidTolls: false for DRIVE, true for any other mode.
            sharedModel.setAvoidTolls((commuteType != CommuteType.DRIVE));

            bindIcon(holder, sharedModel);
            bindSlider(holder, sharedModel);

            String type;
            // Analytics label for the new mode; DRIVE and any unlisted mode report as drive.
            switch (commuteType) {
                case TRANSIT:
                    type = "transit";
                    break;
                case BIKE:
                    type = "bike";
                    break;
                case WALK:
                    type = "walk";
                    break;

                default:
                    type = "drive";
                    break;
            }

            HsAnalytics.trackCategoryActionLabel("commute time", "edit commute location", type);
        }
    }

    @Override
    public void onDurationChanged(CommuteViewHolder holder, int position, int progress) {
        CommuteTime sharedModel = commuteTimes.get(position);
        if (sharedModel != null) {
            // Two fixed progress values only set avoidTolls, to true or false, and keep the grid
            // size. Any other value is stored as the grid size and sets avoidTolls to false.
            switch (progress) {
                case -9998:
                    sharedModel.setAvoidTolls(true);
                    break;
                case -9999:
                    sharedModel.setAvoidTolls(false);
                    break;
                default:
                    sharedModel.setGridSize(progress);
                    sharedModel.setAvoidTolls(false);
                    break;
            }

            sharedModel.setPolygons(null);
            bindTimeText(holder, sharedModel);
        }
    }

    @Override
    public void onCommuteClick(View view, int pos) {
        // A row tap selects only in an unbranded, editable list.
        if (!branded && !readOnly) {
            selectItem(pos);
        }
    }
}
