/*
 * Builds the open-house card on the listing details screen: a table of scheduled open-house dates
 * and times, a horizontal strip of the next ten days, or both behind two tabs. initFromJson reads
 * the two section titles and the open-house entries. createView picks a layout based on which
 * titles are non-empty and fills it in. Taps are posted on PushEventBus as DateRangeEvent (the
 * Save button on a row) or OpenHouseDateEvent (a day cell). writeToParcel and the Parcel
 * constructor carry the titles, the locked flag and the entries in one fixed order.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.events.DateRangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.models.OpenHouseData;
import com.aldevex.search.HomeAnnotation;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OpenHouseWidget extends ListingDetailsWidget {
    /**
     * Title of the open-house table section; it also becomes the widget title whenever it is
     * present.
     */
    String openHousesTitle;
    /**
     * Title of the date-strip section; it becomes the widget title only when openHousesTitle is
     * null.
     */
    String scheduleTitle;

    /**
     * Holds only entries that have both a date and a time; it stays null until initFromJson sees
     * "open_house_values".
     */
    List<OpenHouseData> openHouses;

    /**
     * True when any JSON entry is marked locked; it adds a legend row under the table.
     */
    boolean hasLockedDate;

    public OpenHouseWidget(JsonObject json, HomeAnnotation homeAnnotation) {
        super(json, homeAnnotation);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.OpenHouse;
    }

    @Override
    public boolean hasContent() {
        // Either title being non-null counts as content, even an empty string, while createView
        // tests the titles with isEmpty.
        if(openHousesTitle != null || scheduleTitle != null) {
            return true;
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(openHousesTitle);
        dest.writeString(scheduleTitle);
        dest.writeByte(hasLockedDate ? (byte)1 : (byte)0);

        // A null list is written as count 0, so the reader always finds a count followed by
        // exactly that many parcelables.
        int openHousesSize = (openHouses != null)? openHouses.size() : 0;
        dest.writeInt(openHousesSize);
        if(openHouses != null) {
            for (OpenHouseData data : openHouses) {
                dest.writeParcelable(data, flags);
            }
        }
    }

    protected OpenHouseWidget(Parcel in) {
        super(in);

        this.openHousesTitle = in.readString();
        this.scheduleTitle = in.readString();
        this.hasLockedDate = in.readByte() == 1;

        // After unparceling, openHouses is never null.
        this.openHouses = new ArrayList<>();
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            // Entries are read back with OpenHouseData's class loader, in the same order
            // writeToParcel wrote them.
            OpenHouseData data = in.readParcelable(OpenHouseData.class.getClassLoader());
            openHouses.add(data);
        }
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation homeAnnotation) {
        this.openHousesTitle = getJsonString(json, "open_house_title");
        this.scheduleTitle = getJsonString(json, "schedule_title");

        // open_house_title takes priority over schedule_title for the shared title field; if both
        // are null, title keeps its existing value.
        if(openHousesTitle != null) {
            this.title = openHousesTitle;
        } else if(scheduleTitle != null) {
            this.title = scheduleTitle;
        }

        if(json.has("open_house_values")) {
            this.openHouses = new ArrayList<>();
            JsonArray openHousesArray = json.get("open_house_values").getAsJsonArray();
            for(int i = 0; i < openHousesArray.size(); i++) {
                JsonObject openHouseJson = openHousesArray.get(i).getAsJsonObject();

                String date = getJsonString(openHouseJson, "date");
                String time = getJsonString(openHouseJson, "time");

                // A missing "locked" key means unlocked.
                boolean lockedOpenHouse = openHouseJson.has("locked") && openHouseJson.get("locked").getAsBoolean();
                // Entries lacking a date or a time are left out of the list.
                if(date != null && time != null) {
                    openHouses.add(new OpenHouseData(date, time, lockedOpenHouse));
                }

                // OR-accumulates across the array, so a single locked entry sets the flag,
                // including one left out for a missing date or time.
                hasLockedDate |= lockedOpenHouse;
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        int layoutId;
        // The tabbed layout is used only when both titles are non-empty; with one or neither, the
        // single-section layout is inflated.
        if(TextUtils.isEmpty(openHousesTitle) || TextUtils.isEmpty(scheduleTitle)) {
            layoutId = LayoutRes.view_detail_widget_open_houses;
        } else {
            layoutId = LayoutRes.view_detail_widget_open_house_tabbed;
        }

        final View view = inflater.inflate(layoutId, null, false);

        final TextView widgetTitleTv = (TextView) view.findViewById(ViewIds.widget_title);
        if(widgetTitleTv != null) {
            applyTitle(widgetTitleTv);
        }

//paging layout
        final ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(ViewIds.open_houses_view_flipper);
        // Null when the inflated layout has no flipper, in which case the fades and tab buttons
        // are not set up.
        if(viewFlipper != null) {
            // 280 ms cross-fades.
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(280);
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(280);
            viewFlipper.setInAnimation(fadeIn);
            viewFlipper.setOutAnimation(fadeOut);

            final TextView openHousesButton = (TextView) view.findViewById(ViewIds.btn_open_houses);
            final TextView whenToSeeButton = (TextView) view.findViewById(ViewIds.btn_when_to_see);
            if(openHousesButton != null && whenToSeeButton != null) {
                openHousesButton.setText(openHousesTitle);
                // The open-houses tab starts selected.
                openHousesButton.setSelected(true);
                openHousesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the already-selected tab does nothing; otherwise the selection
                        // swaps and the flipper advances one page, so with two pages every switch
                        // shows the other one.
                        if(!v.isSelected()) {
                            openHousesButton.setSelected(true);
                            whenToSeeButton.setSelected(false);
                            viewFlipper.showNext();
                        }
                    }
                });

                whenToSeeButton.setText(scheduleTitle);
                whenToSeeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!v.isSelected()) {
                            openHousesButton.setSelected(false);
                            whenToSeeButton.setSelected(true);
                            viewFlipper.showNext();
                        }
                    }
                });
            }
        }

//select date layout
        if(!TextUtils.isEmpty(scheduleTitle)) {
            // In the tabbed case (open-house title also non-empty) this container is hidden;
            // otherwise it is shown.
            View selectDateContainer = view.findViewById(ViewIds.select_date_container);
            if(selectDateContainer != null) {
                //if showing tabbed
                selectDateContainer.setVisibility(!TextUtils.isEmpty(openHousesTitle) ? View.GONE : View.VISIBLE);
            }

            RecyclerView dateRecyclerView = (RecyclerView) view.findViewById(ViewIds.date_recycler_view);
            if(dateRecyclerView != null) {
                final int padding = BaseApplication.getAppResources().getDimensionPixelOffset(DimenRes.normal_padding);
                // A horizontal list of DateAdapter cells; the decoration below adds normal_padding
                // to the right of every item.
                dateRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
                dateRecyclerView.setAdapter(new DateAdapter());
                dateRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        outRect.right += padding;
                    }
                });
            }
        }

//open houses table layout
        if(!TextUtils.isEmpty(openHousesTitle)) {
            ViewGroup tableContainer = (ViewGroup) view.findViewById(ViewIds.table_container);
            if(tableContainer != null) {
                tableContainer.setVisibility(View.VISIBLE);
                // With the non-tabbed layout, openHouses is non-null only if the JSON had
                // "open_house_values"; without that key no rows are added.
                if(openHouses != null) {
                    for(OpenHouseData oh : openHouses) {
                        tableContainer.addView(createDateRow(tableContainer.getContext(), oh));
                    }
                }

                // The legend explaining the lock icon is appended after all the rows, and only
                // when some entry was locked.
                if(hasLockedDate) {
                    final TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    final TextView legendView = new TextView(tableContainer.getContext());
                    legendView.setText(StringResources.details_open_house_broker_legend_text);
                    legendView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(inflater.getContext(), DrawableRes.icv_details_open_house_broker_lock), null, null, null);
                    legendView.setCompoundDrawablePadding(tableContainer.getContext().getResources().getDimensionPixelSize(DimenRes.x_small_padding));
                    legendView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.x_small_text_size));
                    legendView.setTextColor(ContextCompat.getColor(tableContainer.getContext(), ColorResources.default_text_light_color));
                    CalligraphyUtils.applyFontToTextView(legendView, Typeface.DEFAULT);

                    tableContainer.addView(legendView, lp);
                }
            }
        }

        return view;
    }

    /**
     * Builds one table row with three cells: the date with an icon (a locked variant for locked
     * entries), the time, and a Save button. All three share tableRowLP, so each cell is
     * vertically centered with largePadding on its right.
     */
    private View createDateRow(Context context, final OpenHouseData data) {
        final int smallPadding = (int) context.getResources().getDimension(DimenRes.small_padding);
    final int largePadding = (int) context.getResources().getDimension(DimenRes.large_padding);
    final float textSize = context.getResources().getDimensionPixelSize(DimenRes.details_widget_text_size);

    TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.bottomMargin = smallPadding;

    TableRow row = new TableRow(context);
        row.setLayoutParams(tlp);
        row.setMinimumHeight(context.getResources().getDimensionPixelSize(DimenRes.details_open_houses_min_row_height));

    TableRow.LayoutParams tableRowLP = new TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT);
        tableRowLP.gravity = Gravity.CENTER_VERTICAL;
        tableRowLP.rightMargin = largePadding;

    Drawable icon = AppCompatResources.getDrawable(context, data.isLocked() ? DrawableRes.ic_details_open_house_locked : DrawableRes.icv_details_open_house);

        //date
    TextView dateTv = new TextView(context);
        // The click handler below treats first as the date and second as the time range.
        dateTv.setText(data.first);
        dateTv.setTextColor(Color.WHITE);
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        dateTv.setCompoundDrawablePadding(smallPadding);
        dateTv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        CalligraphyUtils.applyFontToTextView(dateTv, Typeface.DEFAULT_BOLD);

    //time
    TextView timeTv = new TextView(context);
        timeTv.setText(data.second);
        timeTv.setTextColor(Color.WHITE);
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        CalligraphyUtils.applyFontToTextView(timeTv, Typeface.DEFAULT);

    //save button
    TextView addBtn = new TextView(context);
        addBtn.setBackgroundResource(DrawableRes.bg_themed_button);
        addBtn.setPadding(smallPadding, smallPadding / 2, smallPadding, smallPadding / 2);
        addBtn.setText(StringResources.save);
        addBtn.setTextColor(Color.WHITE);
        addBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        addBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String time = data.second;
            // The time must be a start and an end joined by " - ". For example, "1:00PM - 3PM"
            // splits into "1:00PM" and "3PM". A string without that separator gives one part and
            // falls through to the error toast.
            String[] arr = time.split(" - ");
            if(arr.length >= 2) {

                try {
                    Date startDate = parseOpenHouseTime(data.first, arr[0]);
                    Date endDate = parseOpenHouseTime(data.first, arr[1]);

                    // Returning here means the toast below runs only for a missing separator or a
                    // ParseException.
                    PushEventBus.post(new DateRangeEvent(startDate, endDate));
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            //error occurred
            Toast.makeText(view.getContext(), "Unknown error occurred. Please try again", Toast.LENGTH_LONG).show();
        }
    });
        CalligraphyUtils.applyFontToTextView(addBtn, Typeface.DEFAULT);

        row.addView(dateTv, tableRowLP);
        row.addView(timeTv, tableRowLP);
        row.addView(addBtn, tableRowLP);

        return row;
}

    /**
     * Combines the date text and one clock time into a single string, parses it with the pattern
     * "EEE MMM dd h:mma" in the device locale, and then sets the year to the current one.
     */
    private Date parseOpenHouseTime(String openHouseDate, String time) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd h:mma", Locale.getDefault());
        // A bare hour such as "3PM" has no minutes, which the pattern requires. Length 3 means a
        // one-digit hour, so "3PM" becomes "3:00PM" and "11AM" becomes "11:00AM".
        if(time.matches("^\\d{1,2}[A|P]M")) {
            int timeLength = time.length();
            int hourLength = (timeLength == 3) ? 1 : 2;

            String hour = time.substring(0, hourLength);
            String minutes = "00";
            String amPm = time.substring(timeLength - 2, timeLength);
            time = hour + ":" + minutes + amPm;
        }

        Date parsedDate = sdf.parse(openHouseDate + " " + time);

        //set year of scheduled date to current year
        Calendar cal = Calendar.getInstance();
        // The pattern has no year field, so SimpleDateFormat leaves the parsed year at 1970; it is
        // replaced with the current year here.
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTime(parsedDate);
        cal.set(Calendar.YEAR, currentYear);
        return cal.getTime();
    }

    public static final Creator CREATOR = new Creator() {
        public OpenHouseWidget createFromParcel(Parcel parcel) {
            return new OpenHouseWidget(parcel);
        }

        public OpenHouseWidget[] newArray(int size) {
            return new OpenHouseWidget[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Supplies ten consecutive days starting today, fixed when the adapter is built; position 0 is
     * drawn as an "ASAP" cell instead of a day.
     */
    class DateAdapter extends RecyclerView.Adapter<DateViewHolder> {
        SimpleDateFormat dayFormat;
        SimpleDateFormat dayNumFormat;
        SimpleDateFormat monthFormat;

        List<Date> dates;

        public DateAdapter() {
            dayFormat = new SimpleDateFormat("EE", Locale.getDefault());
            dayNumFormat = new SimpleDateFormat("dd", Locale.getDefault());
            monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());

            dates = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            for(int i = 0; i < 10; i++) {
                // Calendar.getTime returns a new Date on each call, so every entry is a separate
                // day, one after the previous.
                dates.add(cal.getTime());
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

        }

        @Override
        public void onBindViewHolder(DateViewHolder holder, int position) {
            Date date = dates.get(position);

            Context context = holder.itemView.getContext();

            final int primaryColor = ContextCompat.getColor(context, ColorResources.primary_color);

            // Position 0 gets a distinct background, a lightning-bolt icon, primary-color text, a
            // hidden day number, no divider and a month label that is always shown.
            int res = (position == 0) ? DrawableRes.bg_single_button : DrawableRes.bg_themed_button;
            Drawable background = ContextCompat.getDrawable(context, res);
            holder.dateContainer.setBackground(background);

            Drawable icon = null;
            if(position == 0) {
                icon = AppCompatResources.getDrawable(context, DrawableRes.icv_lightning_bolt);
            }
            // The icon is tinted by hand only below Lollipop.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && icon != null) {
                icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }

            holder.dayText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            holder.dayText.setText(position == 0 ? "ASAP" : dayFormat.format(date));

            int textColor = position != 0 ? Color.WHITE : primaryColor;
            holder.dayText.setTextColor(textColor);

            holder.dayNumber.setText(position == 0 ? "" : dayNumFormat.format(date));
            // INVISIBLE rather than GONE keeps the space of the empty number in the cell.
            holder.dayNumber.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

            holder.monthText.setText(monthFormat.format(date));

            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            if(position == 0) {
                holder.monthText.setVisibility(View.VISIBLE);
            } else {
                //only show month text if month changes
                Calendar cal = Calendar.getInstance();

                // Compares this entry's month with the previous entry's month. For example, if
                // entry 3 is the last day of a month, entry 4 is the only one of the two that
                // shows its month name.
                cal.setTime(dates.get(position - 1));
                int previousMonth = cal.get(Calendar.MONTH);

                cal.setTime(date);
                int currentMonth = cal.get(Calendar.MONTH);

                holder.monthText.setVisibility(previousMonth != currentMonth ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }

        @Override
        public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent.
            View dateView = View.inflate(parent.getContext(), LayoutRes.list_details_select_date, null);
            return new DateViewHolder(dateView);
        }
    }

    /**
     * Looks up the cell views once; a tap posts the adapter position, where 0 is the ASAP cell and
     * 1 to 9 are the days after today.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        View dateContainer;
        View divider;
        TextView dayText;
        TextView dayNumber;
        TextView monthText;

        public DateViewHolder(View itemView) {
            super(itemView);

            dateContainer = itemView.findViewById(ViewIds.date_container);
            divider = itemView.findViewById(ViewIds.divider);
            dayText = (TextView) itemView.findViewById(ViewIds.day_text_view);
            dayNumber = (TextView) itemView.findViewById(ViewIds.day_number_view);
            monthText = (TextView) itemView.findViewById(ViewIds.month_text_view);

            dateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's position at the moment of the click,
                    // not the position at bind time.
                    PushEventBus.post(new OpenHouseDateEvent(getAdapterPosition()));
                }
            });
        }
    }

}
