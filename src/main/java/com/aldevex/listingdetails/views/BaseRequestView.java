/*
 * Builds a vertical request form from a list of widget Bundles by turning each bundle's widgetType
 * into a title, centered text, HTML text, submit button or input row, and adding it to a target
 * container. Input rows get a url parameter, validation settings, keyboard flags and a prefilled
 * value. The prefill comes from the listing annotation or from shared preferences. Tapping a
 * submit button hands the container to the subclass's submitForm. collectFormValues validates
 * every row and gathers param-value pairs. saveFormPreferences stores them under a
 * "requestFormPreference_" prefix, which getPreFilledValue reads back for the next form and
 * clearFormPreferences wipes.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressTextView;
import com.aldevex.widgets.SlideLinearLayout;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply submitForm, the action run by every submit button this class builds.
 */
abstract class BaseRequestView extends SlideLinearLayout {

    public BaseRequestView(Context context) {
        this(context, null, 0);
    }

    public BaseRequestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Form elements stack top to bottom in the order they are added.
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Adds views in list order; a null list adds nothing, and so does a bundle of unknown type
     * that has no urlParameter.
     */
    void addBundleViews(ViewGroup target, List<Bundle> containerList, HomeAnnotation homeAnnotation)    {
        if (containerList == null) return;
        for(Bundle container : containerList)   {
            addFormElement(target, container, homeAnnotation);
        }
    }

    /**
     * widgetType is matched case-insensitively, and the informational types need a non-empty
     * displayName. The isFirst argument is true while target still has no children, which lets the
     * first view drop its top margin.
     */
    void addFormElement(ViewGroup target, Bundle widget, HomeAnnotation homeAnnotation)    {
        Context context = target.getContext();

        String category = widget.getString("widgetType");
        String displayName = widget.getString("displayName", "");
        String urlParam = widget.getString("urlParameter");
        String groupName = widget.getString("groupName");

        //Simple add-on view types
        if ("title".equalsIgnoreCase(category) &&
                !TextUtils.isEmpty(displayName)) {
            target.addView(createTitleView(context, displayName, groupName, (target.getChildCount() == 0)));
            return;
        } else if ("centeredText".equalsIgnoreCase(category) &&
                !TextUtils.isEmpty(displayName)) {
            // Unlike the other informational branches this one does not return, so a centered-text
            // bundle that also carries a urlParameter falls through and gets an input row as well.
            target.addView(createCenteredTextView(context, displayName, (target.getChildCount() == 0)));
        } else if ("html".equalsIgnoreCase(category) &&
                !TextUtils.isEmpty(displayName)) {
            target.addView(createHtmlView(context, displayName, (target.getChildCount() == 0)));
            return;
        } else if ("submitButton".equalsIgnoreCase(category)) {
            target.addView(createSubmitButton(context, target, displayName, urlParam, homeAnnotation));
            return;
        }

        //Anything with a urlParam or otherwise needing input is added below here.
        //All other widget types are purely informational and have been added to target already.
        //If its not in the list of purely-informational items, but doesn't have a urlParam
        //we don't know what to do with it, so just drop it.
        if ((urlParam != null) || "toggleGroup".equalsIgnoreCase(category)) {

            //How does this element prefill?
            String prefillCategory = widget.getString("preFillPrefName");
            // Only bundles with a urlParameter, or of type toggleGroup, reach this point; a
            // toggleGroup may have a null urlParam.
            String prefill = null;
            // LISTING_INFO uses the annotation's interest message only when an annotation is
            // present; without one, getPreFilledValue is used and returns just a saved value for
            // that category.
            if (homeAnnotation != null &&
                    "LISTING_INFO".equals(prefillCategory)) {
                prefill = homeAnnotation.getInterestMessage();
            } else {
                prefill = getPreFilledValue(urlParam, prefillCategory);
            }
            String errorText = widget.getString("errorText");
            String hint = widget.getString("placeholderText", "");

            View newView;
            // Date and time share FormDateField, where the time flag swaps the day list for three
            // parts of the day. Multiline gets three lines, and any other type, such as plain
            // text, falls to a one-line field.
            if ("toggleGroup".equalsIgnoreCase(category)) {
                newView = new FormToggleGroupField(context, errorText, groupName);
            } else if ("date".equalsIgnoreCase(category) ||
                    "time".equalsIgnoreCase(category)) {
                newView = createDateField(
                        context, displayName, errorText, "time".equalsIgnoreCase(category));
            } else if ("multiline".equalsIgnoreCase(category)) {
                newView = createUserInputField(context, hint, errorText, prefill, 3);
            } else if ("checkbox".equalsIgnoreCase(category)) {
                newView = createCheckboxField(context, displayName);
            } else {
                newView = createUserInputField(context, hint, errorText, prefill, 1);
            }

            if (newView != null)    {
                // Only FormRowView rows receive a param, validation and keyboard flags; any other
                // view is added as built.
                if (newView instanceof FormRowView) {
                    FormRowView formElement = (FormRowView)newView;
                    formElement.setUrlParam(urlParam);
                    if (urlParam != null) {
                        // The id comes only from the param's hash and the container id, so the
                        // same field in the same container gets the same id each time the form is
                        // built.
                        formElement.setId(urlParam.hashCode() + target.getId());
                    }

                    //Any validation routines?
                    String routine = widget.getString("validationRoutine");
                    // Bundle.getInt and getBoolean return 0 and false for absent keys, so a widget
                    // without them gets minimum length 0 and no required value.
                    int minLength = widget.getInt("minValueLength");
                    boolean requireValue = widget.getBoolean("requireValue");
                    formElement.setValidation(routine, minLength, requireValue);

                    //Modify the input flags if needed
                    String iType = widget.getString("inputType");
                    String autocorrect = widget.getString("autoCorrectType");
                    String autocap = widget.getString("capType");
                    // The flags are ORed onto the row's current input type rather than replacing
                    // it; see computeInputType.
                    int inputType = computeInputType(formElement.getInputType(), iType, autocorrect, autocap);
                    formElement.setInputType(inputType);

                    //Any custom return key action?
                    String keyAction = widget.getString("returnKeyType");
                    int imeOptions = computeImeOptions(formElement.getImeOptions(), keyAction);
                    formElement.setImeOptions(imeOptions);
                }

                target.addView(newView);
            }
        }
    }

    /**
     * HTML links become clickable spans, and a tap posts a WidgetActionEvent carrying the href
     * instead of opening it here. LinkMovementMethod is what lets taps reach those spans.
     */
    View createHtmlView(Context context, String textWithHtml, boolean isFirst) {
        TextView newView = new TextView(context);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(DimenRes.normal_padding);

        newView.setLayoutParams(layoutParams);
        newView.setText(ViewUtils.linkifyHtml(textWithHtml, new LinkSpan.LinkClickListener() {
            @Override
            public void onLinkClick(String href) {
                //Fire this href as an action
                PushEventBus.post(new WidgetActionEvent(new Action(href)));
            }
        }));
        newView.setMovementMethod(LinkMovementMethod.getInstance());
        newView.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_color));
        newView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(DimenRes.small_text_size));
        newView.setGravity(Gravity.START);
        CalligraphyUtils.applyFontToTextView(newView, Typeface.DEFAULT);
        return newView;
    }

    /**
     * Uses large padding above and below, with the top margin dropped when this is the first
     * child, and large text centered both ways.
     */
    View createCenteredTextView(Context context, String text, boolean isFirst)    {
        int marginResource = DimenRes.large_padding;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin =
                (isFirst) ? 0 : getResources().getDimensionPixelSize(marginResource);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(marginResource);

        TextView centeredText = new TextView(context);
        centeredText.setLayoutParams(layoutParams);
        centeredText.setText(text);
        centeredText.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_color));
        centeredText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(DimenRes.large_text_size));
        centeredText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        CalligraphyUtils.applyFontToTextView(centeredText, Typeface.DEFAULT);

        return centeredText;
    }

    /**
     * Bold small text with normal padding above, unless it is first, and only an extra-small gap
     * below, which keeps it close to the field that follows.
     */
    View createTitleView(Context context, String title, String groupName, boolean isFirst)  {
        int marginResource = DimenRes.normal_padding;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin =
                (isFirst) ? 0 : getResources().getDimensionPixelSize(marginResource);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(DimenRes.x_small_padding);

        TextView titleText = new TextView(context);
        titleText.setLayoutParams(layoutParams);
        titleText.setText(title);
        titleText.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_color));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(DimenRes.small_text_size));
        CalligraphyUtils.applyFontToTextView(titleText, Typeface.DEFAULT_BOLD);

        return titleText;
    }

    /**
     * lines sets the field's height in text rows. Prefill is applied only when non-empty, so an
     * empty prefill leaves the hint showing.
     */
    View createUserInputField(Context context, String hint, String errorText, String prefill, int lines)  {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(DimenRes.small_padding);
        FormUserInputField inputField = new FormUserInputField(context);
        inputField.setLayoutParams(layoutParams);
        inputField.setHint(hint);
        inputField.setLines(lines);
        inputField.setErrorText(errorText);

        if (!TextUtils.isEmpty(prefill))   {
            inputField.setText(prefill);
        }
        return inputField;
    }

    /**
     * The caller passes the widget's displayName, so it becomes the checkbox label.
     */
    View createCheckboxField(Context context, String hint)  {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(DimenRes.small_padding);
        FormCheckboxField checkboxField = new FormCheckboxField(context);
        checkboxField.setLayoutParams(layoutParams);
        checkboxField.setText(hint);
        return checkboxField;
    }

    /**
     * The field shows displayName until an option is picked. Each tap builds a new popup, so the
     * day list is recomputed from the current date every time.
     */
    FormDateField createDateField(Context context, String displayName, String errorText, boolean isTime)  {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(DimenRes.small_padding);
        FormDateField dateField = new FormDateField(context);
        dateField.setLayoutParams(layoutParams);
        dateField.setText(displayName);
        dateField.setErrorText(errorText);
        dateField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                createDatePopupMenu(dateField, isTime).show();
            }
        });
        return dateField;
    }

    PopupMenu createDatePopupMenu(final FormDateField dateField, final boolean isTime)   {
        final PopupMenu popup;
        // The PopupMenu constructor that takes a gravity exists from API 19; older devices use the
        // default anchoring.
        if (Build.VERSION.SDK_INT >= 19) {
            popup = new PopupMenu(getContext(), dateField, Gravity.END);
        } else {
            popup = new PopupMenu(getContext(), dateField);
        }
        Menu menu = popup.getMenu();
        menu.clear();

        String dateOption;
        String[] daysSet;
        if (isTime)    {
            //TODO: Should these be better customized?
            daysSet = new String[] {"Morning", "Midday", "Evening"};
        } else {
            // Ten consecutive days starting today: the first item is today and the tenth is nine
            // days later, each formatted as full weekday, short month and day number in the device
            // locale.
            daysSet = new String[10];
            Calendar today = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
            for(int i = 0; i < 10; i++)    {
                dateOption = format.format(today.getTime());
                daysSet[i] = dateOption;
                // Adding to DAY_OF_YEAR lets Calendar roll over month and year boundaries.
                today.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        //One menu item per option
        for(int i = 0; i < daysSet.length; i++)    {
            // Each item's id is its index in daysSet.
            menu.add(Menu.FIRST, i, Menu.FIRST, daysSet[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The selection is handled by onDateOptionSelected, which also dismisses the
                // popup.
                onDateOptionSelected(popup, dateField, item);
                return false;
            }
        });

        return popup;
    }

    /**
     * Copies the chosen menu title into the field and marks it as chosen, so the field no longer
     * holds only its display name.
     */
    void onDateOptionSelected(PopupMenu menu, final FormDateField dateField, MenuItem item)  {
        //Do we need to differentiate between a prefill and a user selection? (color?)
        dateField.setText(item.getTitle());
        dateField.setOptionHasBeenSelected(true);
        menu.dismiss();
    }

    /**
     * Removes only the first bundle whose urlParameter matches, ignoring case. urlParam must not
     * be null, and bundles without a urlParameter never match.
     */
    static void removeBundleByUrlParam(List<Bundle> bundles, String urlParam)    {
        for(Iterator<Bundle> iterator = bundles.iterator(); iterator.hasNext(); ) {
            Bundle value = iterator.next();
            if (urlParam.equalsIgnoreCase(value.getString("urlParameter"))) {
                iterator.remove();
                //Only remove one...
                break;
            }
        }
    }

    abstract void submitForm(final ViewGroup parent, final ProgressTextView submitView, String webTarget, HomeAnnotation homeAnnotation);

    /**
     * webTarget is the submit widget's urlParameter. parent is the container holding the form rows
     * and is passed on so that submitForm can read them.
     */
    View createSubmitButton(Context context, final ViewGroup parent, String title,
                            final String webTarget, final HomeAnnotation homeAnnotation)   {
        int buttonPadding = getResources().getDimensionPixelSize(DimenRes.normal_padding);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = buttonPadding;
        layoutParams.bottomMargin = buttonPadding;

        final ProgressTextView submitView = new ProgressTextView(context);
        submitView.setLayoutParams(layoutParams);
        submitView.setBackgroundResource(DrawableRes.bg_themed_button);
        submitView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        submitView.setText(title);
        submitView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        submitView.setTextSizeValue(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(DimenRes.details_widget_text_size));

        submitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm(parent, submitView, webTarget, homeAnnotation);
            }
        });
        return submitView;
    }

    /**
     * Handles three independent sections: type, autocorrect and capitalization, each ORing or
     * clearing bits on currentFlags. For example, "email", null and "words" give TEXT plus
     * EMAIL_ADDRESS with autocorrect cleared and CAP_WORDS set. An unrecognized type string adds
     * no class bits.
     */
    static int computeInputType(int currentFlags, String inputType, String autocorrect, String autocap)   {
        //type
        if ((inputType == null) || (inputType.equalsIgnoreCase("default")))   {
            currentFlags = currentFlags | InputType.TYPE_CLASS_TEXT;
        } else if (inputType.equalsIgnoreCase("email")) {
            currentFlags = currentFlags | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (inputType.equalsIgnoreCase("number")) {
            currentFlags = currentFlags | InputType.TYPE_CLASS_NUMBER;
        } else if (inputType.equalsIgnoreCase("name")) {
            currentFlags = currentFlags | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        } else if (inputType.equalsIgnoreCase("password")) {
            currentFlags = currentFlags | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (inputType.equalsIgnoreCase("phone")) {
            currentFlags = currentFlags | InputType.TYPE_CLASS_PHONE;
        }
        //autocorrect
        if ((autocorrect == null) || (autocorrect.equalsIgnoreCase("no"))) {
            // A null or "no" value clears autocorrect, "yes" sets it, and any other value leaves
            // the flag as it was.
            currentFlags = currentFlags & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else if (autocorrect.equalsIgnoreCase("yes")) {
            currentFlags = currentFlags | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
        //capType
        if ((autocap == null) || (autocap.equalsIgnoreCase("none"))) {
            // A null or "none" value clears every capitalization flag; any value other than words
            // or sentences leaves them unchanged.
            currentFlags = currentFlags & ~InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            currentFlags = currentFlags & ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            currentFlags = currentFlags & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if (autocap.equalsIgnoreCase("words")) {
            currentFlags = currentFlags | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else if (autocap.equalsIgnoreCase("sentences")) {
            currentFlags = currentFlags | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        return currentFlags;
    }

    /**
     * A null or "next" key action adds IME_ACTION_NEXT and "done" adds IME_ACTION_DONE; any other
     * value returns currentFlags untouched.
     */
    int computeImeOptions(int currentFlags, String keyAction)   {
        //return key type (ime option)
        if ((keyAction == null) || (keyAction.equalsIgnoreCase("next")))   {
            currentFlags = currentFlags | EditorInfo.IME_ACTION_NEXT;
        } else if (keyAction.equalsIgnoreCase("done")) {
            currentFlags = currentFlags | EditorInfo.IME_ACTION_DONE;
        }
        return currentFlags;
    }

    /**
     * Uses the same format as the date popup, so an offset of 0 gives the first option's label and
     * 9 gives the last; a negative offset goes back in time.
     */
    static String formatDayOffset(int daysInFutureFromToday)  {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        today.add(Calendar.DAY_OF_YEAR, daysInFutureFromToday);
        return format.format(today.getTime());
    }

    /**
     * Lookup order: the value saved for this urlParam wins when it is non-empty, then the profile
     * value named by prefillCategory, and otherwise null.
     */
    String getPreFilledValue(String urlParam, String prefillCategory)  {
        SharedPreferences sp = BaseApplication.getPreferences();
        // This key prefix is shared with saveFormPreferences and clearFormPreferences. A null
        // urlParam simply concatenates to "requestFormPreference_null".
        String value = sp.getString("requestFormPreference_" + urlParam, null);
        if (!TextUtils.isEmpty(value)) {
            return value;
        } else if ("firstName".equalsIgnoreCase(prefillCategory)) {
            return sp.getString("firstName", null);
        } else if ("lastName".equalsIgnoreCase(prefillCategory)) {
            return sp.getString("lastName", null);
        } else if ("email".equalsIgnoreCase(prefillCategory)) {
            return sp.getString("email", null);
        } else if ("phone".equalsIgnoreCase(prefillCategory)) {
            return sp.getString("requestPhone", null);
        }
        //listing info is handled by the caller.
        return null;
    }

    /**
     * Looks only at direct children that are FormRowView. It returns the param-value map when
     * every row is valid and null when any row fails. With no rows it returns an empty map.
     */
    Map<String, String> collectFormValues(ViewGroup parent)   {
        int childCount = parent.getChildCount();
        Map<String, String> values = new HashMap<>();
        boolean allValid = true;
        for(int i = 0; i < childCount; i++) {
            View childView = parent.getChildAt(i);
            if (childView == null) continue;
            if (!(childView instanceof FormRowView)) continue;
            FormRowView formRowView = (FormRowView)childView;
            boolean isValid = formRowView.isValid();
            if (isValid) {
                Pair<String, String> jsonPair = formRowView.getUrlParamAndValue();
                if (jsonPair != null) {
                    // HashMap.put means a later row with the same param overwrites an earlier one.
                    values.put(jsonPair.first, jsonPair.second);
                }
            }
            //Update the error state of every item
            //Do this here in this round since we're going through the whole list anyway.
            formRowView.setHasError(!isValid);

            // Every row is still visited after a failure, so each one gets its error state updated
            // in the same pass.
            allValid &= isValid;
        }
        return (allValid) ? values : null;
    }

    /**
     * Writes each collected value under the shared prefix so getPreFilledValue offers it on later
     * forms.
     */
    void saveFormPreferences(Map<String, String> values)    {
        SharedPreferences sp = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = sp.edit();

        //Save all values that should be prefilled on *every* form
        for(Map.Entry<String, String> entry : values.entrySet())   {
            String key = entry.getKey();
            String value = entry.getValue();
            //If this key has a stored preference and its not valid, remove it.
            if (!TextUtils.isEmpty(value)) {
                // When a value is null or empty its key is removed, so getPreFilledValue falls
                // back to the prefill category.
                editor.putString("requestFormPreference_" + key, value);
            } else {
                editor.remove("requestFormPreference_" + key);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Matching keys are gathered first and then removed through a single editor, because the map
     * from getAll must not be modified.
     */
    public static void clearFormPreferences()   {
        //Clear all previously saved preference values
        Map<String, ?> preferencesMap = BaseApplication.getPreferences().getAll();
        List<String> prefPrunes = new ArrayList<String>();
        for(Map.Entry<String, ?> entry : preferencesMap.entrySet())   {
            String key = entry.getKey();
            if ((key != null) && key.startsWith("requestFormPreference_"))    {
                prefPrunes.add(key);
            }
        }

        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        int pruneLen = prefPrunes.size();
        for(int i = 0; i < pruneLen; i++)    {
            editor.remove(prefPrunes.get(i));
        }
        editor.apply();
    }
}
