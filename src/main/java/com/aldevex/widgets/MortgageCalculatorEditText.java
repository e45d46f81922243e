/*
 * Turns an editable text field into a currency or percentage input with range limits. setEntryType
 * attaches at most one of two text watchers; each watcher reparses whatever was typed or pasted,
 * keeps the number only when it lies within the configured minimum and maximum, and reports value,
 * formatted text and a caret position to the ValueChangeListener. The currency watcher rewrites
 * the field itself, while the percentage watcher leaves showing the text to the listener.
 * lastValue and lastFormattedValue are the shared state: watchers compare incoming text with
 * lastFormattedValue to skip their own output, setEntryType converts between kinds through
 * propertyPrice, and the save and restore pair carries them across recreation. setPropertyPrice
 * derives the currency bounds from the percentage bounds, so the percentage bounds must be set
 * before it.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldevex.util.MortgageCalculator;
import timber.log.Timber;

public class MortgageCalculatorEditText extends AppCompatEditText {
    /**
     * Term gets no watcher in setEntryType and no branch in setTextWithoutWatcher, so text in that
     * mode is neither parsed nor reformatted.
     */
    public enum EntryType {Currency, Percentage, Term}

    /**
     * Chooses which of the three percent formats formatValue applies; currency formatting ignores
     * it.
     */
    public enum DecimalPlaces {ONE, TWO, THREE}

    // What type of input this being used for
    EntryType entryType;
    // The last value entered
    double lastValue;
    // The last formatted string
    String lastFormattedValue;
    // The maximum currency amount allowed
    double maxAmount;
    // The minimum currency amount allowed
    double minAmount;
    // The maximum percentage allowed
    double maxPercentage;
    // The minimum percentage allowed
    double minPercentage;
    // Property price used to calculate the currency/percentage conversion
    double propertyPrice;
    // Listener for value changes
    ValueChangeListener changeListener;

    /**
     * A restored bundle without the decimalPlaces key keeps this default.
     */
    private DecimalPlaces decimalPlaces = DecimalPlaces.TWO;

    private TextWatcher currencyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Both bounds at zero, as before setPropertyPrice or with a price of zero, turns the
            // watcher off so the raw text stays as typed.
            if (minAmount == 0 && maxAmount == 0) return;
            // Text equal to lastFormattedValue is this widget's own output, so skipping it
            // prevents a reformat from triggering another reformat.
            if (!charSequence.toString().equals(lastFormattedValue)) {
                // Remember whether the cursor was at the end of the text
                int selectionEnd = getSelectionEnd();
                // Decides below whether the caret is sent to the end of the rewritten text or
                // placed near its old spot.
                boolean selectionAtEnd = selectionEnd == charSequence.length();

                // A leading zero after the currency sign is handled like unformatted input
                if ((charSequence.toString().matches("^\\p{Sc}[0-9]{1,3}(,[0-9]{3})*") ||
                        charSequence.toString().matches("^\\p{Sc}[0-9]+")) &&
                        !charSequence.toString().matches("^\\p{Sc}0.+")) {
                    // We've got a valid currency amount, so let's check for validity and
                    // unformat the string
                    CharSequence workingString = charSequence.toString();
                    // Reached for a currency sign followed by grouped digits like $1,250,000 or
                    // plain digits like $1250000, but not a leading zero like $05; parseCurrency
                    // drops $ and commas, so $1,250,000 yields 1250000.
                    double testValue = parseCurrency(workingString.toString());
                    // An out-of-range value leaves lastValue and lastFormattedValue unchanged, so
                    // the rewrite below restores the previous amount and the keystroke is
                    // rejected.
                    if (testValue >= minAmount && testValue <= maxAmount) {
                        lastFormattedValue = MortgageCalculator.currencyFormat.format(testValue);
                        lastValue = testValue;
                    }

                } else {
                    // We've got a paste, so let's strip out the currency symbols and
                    // whitespace
                    CharSequence workingString = charSequence.toString().replaceFirst("^0+(?!$)", "").replaceAll("[^\\d]", "");

                    // Leading zeros are dropped only when they start the text, then every
                    // non-digit goes, so 0250 becomes 250 while $05 keeps 05, which parses as 5;
                    // the lookahead keeps a lone 0. A digit string too long for an int parses as
                    // -1 and fails the range test unless minAmount is negative.
                    if (workingString.length() > 0) {
                        // The $ prefix only matches what parseCurrency strips; the shown text
                        // comes from currencyFormat.
                        StringBuilder currency = new StringBuilder("$");
                        currency.append(workingString);

                        // Test the value
                        double testValue = parseCurrency(currency.toString());
                        if (testValue >= minAmount && testValue <= maxAmount) {
                            lastValue = testValue;
                            lastFormattedValue = MortgageCalculator.currencyFormat.format(lastValue);
                        }
                    } else {
                        // Text with no digits, such as an emptied field, resets to zero without
                        // the range check.
                        lastValue = 0;
                        lastFormattedValue = "$0";
                    }
                }

                // Detaching the watcher around setText keeps this rewrite from re-entering the
                // method.
                setTextWithoutWatcher(lastFormattedValue, false);

                // The caret position is only computed for the listener, not applied here.
                if (changeListener != null) {
                    int newSelection;
                    // A mid-text caret on a nonzero value is clamped into the new text and moved
                    // right past separators to a digit; otherwise it goes to the end.
                    if (!selectionAtEnd && lastValue != 0) {
                        if (lastValue != 0) {
                            // Keep on incrementing the selection pointer until we reach a digit
                            newSelection = getText().length();
                            // Clamps to the new, possibly shorter text: when $1,000 becomes $100
                            // with the caret at 6, the length 4 is not above 6, so the caret
                            // becomes 3, which is a digit.
                            if (newSelection > selectionEnd) newSelection = selectionEnd;
                            else newSelection = newSelection - 1;
                            char selected = getText().charAt(newSelection);
                            Timber.d("Selection: " + selected + " at " + newSelection);

                            // Stepping right skips commas and the sign; running off the end stops
                            // at the text length.
                            while (!Character.isDigit(selected)) {
                                newSelection++;
                                if (newSelection >= getText().length()) {
                                    newSelection = getText().length();
                                    break;
                                }
                                selected = lastFormattedValue.charAt(newSelection);
                                Timber.d("Selection: " + selected + " at " + newSelection);
                            }
                        } else {
                            newSelection = selectionEnd;
                        }
                    } else {
                        newSelection = getText().length();
                    }

                    // forced is false for typed edits; notifyChangeListener passes true.
                    changeListener.onValueChanged(entryType, lastValue, lastFormattedValue, newSelection, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Parses text such as 4.5% and reports it, but never calls setText; the listener receives the
     * formatted string and the caret to apply.
     */
    private TextWatcher percentageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (minPercentage == 0 && maxPercentage == 0) return;
            if (!charSequence.toString().equals(lastFormattedValue)) {
                int selectionEnd = getSelectionEnd();

                if (charSequence.toString().matches("^[0-9]+(\\.[0-9]{0,3})?%$") && !charSequence.toString().matches("^0[0-9].*")) {
                    // We've got a valid percentage, so let's check for validity and
                    // unformat the string
                    CharSequence workingString = charSequence.toString();
                    // Reached for digits with at most three decimals and a trailing %, such as
                    // 6.375%, excluding a zero followed by a digit like 05%; parsePercentage
                    // strips %, so 6.375% yields 6.375.
                    double testValue = parsePercentage(workingString.toString());
                    // Out of range keeps the previous value, so the listener is handed the last
                    // accepted string again.
                    if (testValue >= minPercentage && testValue <= maxPercentage) {
                        lastFormattedValue = formatValue(testValue);
                        lastValue = testValue;
                    }

                } else {
                    // We've got a paste, so let's strip out the percentage symbols and
                    // whitespace
                    CharSequence workingString = charSequence.toString().replaceFirst("^0+(?!$)", "").replaceAll("[^\\d\\.]", "");

                    // With two decimal points, fall back to the last formatted value
                    if (workingString.toString().indexOf(".") != workingString.toString().lastIndexOf(".")) {
                        // The digits and point of the last accepted string replace the unparseable
                        // input, for example 1.2.3.
                        workingString = lastFormattedValue.toString().replaceAll("[^\\d\\.]", "");
                    }

                    if (workingString.length() > 0) {
                        StringBuilder pct = new StringBuilder(workingString.toString());

                        // If we have .00, turn this into 0.00
                        if (pct.length() > 0 && pct.charAt(0) == '.') {
                            // Gives .5 a leading digit, making it 0.5.
                            pct.insert(0, "0");
                        }

                        int periodCharacter = pct.indexOf(".");

                        // Make sure we don't have more than 3 digits after the decimal place
                        while (periodCharacter >= 0 && pct.length() - periodCharacter > 4) {
                            // Trims from the end until at most three digits follow the point:
                            // 7.12345 loses two digits and becomes 7.123.
                            pct.deleteCharAt(pct.length() - 1);
                        }

                        pct.append("%");

                        // Test the value
                        double testValue = parsePercentage(pct.toString());
                        if (testValue >= minPercentage && testValue <= maxPercentage) {
                            lastValue = testValue;
                            lastFormattedValue = formatValue(lastValue);
                        }
                    } else {
                        // Input with neither digits nor a point resets to zero without the range
                        // check.
                        lastValue = 0;
                        lastFormattedValue = "0.0%";
                    }
                }

                if (changeListener != null) {
                    // The old caret is clamped into the new string: a caret at 6 with 4.5% becomes
                    // 4, and a negative caret becomes 0 on the next line.
                    if (selectionEnd < 0 || lastFormattedValue.length() < selectionEnd)
                        selectionEnd = Math.min(selectionEnd, lastFormattedValue.length());
                    if (selectionEnd < 0) selectionEnd = 0;
                    changeListener.onValueChanged(entryType, lastValue, lastFormattedValue, selectionEnd, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public MortgageCalculatorEditText(Context context) {
        super(context);
        setupFocusListener();
    }

    public MortgageCalculatorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFocusListener();
    }

    /**
     * The listener field is read at each focus change, so setChangeListener may be called after
     * construction.
     */
    private void setupFocusListener() {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (changeListener != null) {
                    changeListener.onFocusChanged(b);
                }
            }
        });
    }

    /**
     * Returns early only when the exact current Editable object is passed, not an equal string.
     * force keeps whichever watcher is attached so it sees the new text; otherwise the active
     * watcher is detached around setText, and with Term or no entry type nothing is set.
     */
    public void setTextWithoutWatcher(CharSequence newText, boolean force) {
        if (newText == getText()) return;
        if (force) {
            setText(newText);
        } else {
            if (getEntryType() == MortgageCalculatorEditText.EntryType.Currency) {
                removeTextChangedListener(currencyWatcher);
                setText(newText);
                addTextChangedListener(currencyWatcher);
            } else if (getEntryType() == MortgageCalculatorEditText.EntryType.Percentage) {
                removeTextChangedListener(percentageWatcher);
                setText(newText);
                addTextChangedListener(percentageWatcher);
            }
        }
    }

    /**
     * Reports the stored value with caret 0 and forced true, for callers that changed state
     * without typing.
     */
    public void notifyChangeListener() {
        if (changeListener != null) {
            changeListener.onValueChanged(entryType, lastValue, lastFormattedValue, 0, true);
        }
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public double getPropertyPrice() {
        return propertyPrice;
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);

        // The default action runs first; only Done is relayed to the listener.
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            if (changeListener != null) changeListener.onDone();
        }
    }

    @Override
    public boolean onKeyPreIme(int i, KeyEvent keyEvent) {
        // The back key is consumed before the input method sees it: the press is swallowed, and on
        // release the keyboard is hidden and the listener gets onDismiss then onDone.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() != KeyEvent.ACTION_UP) return true;
            // Get rid of the keyboard
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
            if (changeListener != null) {
                changeListener.onDismiss();
                changeListener.onDone();
            }
            return true;
        }

        return super.onKeyPreIme(i, keyEvent);
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcel) {
        Bundle b;
        Parcelable supportRestore = parcel;

        // Only the Bundle written by onSaveInstanceState restores fields; any other parcel goes to
        // the parent as is, and a Bundle's nested instanceState is what the parent receives.
        if (parcel instanceof Bundle) {
            b = (Bundle) parcel;
            supportRestore = b.getParcelable("instanceState");

            this.entryType = (EntryType) b.getSerializable("entryType");
            this.lastValue = b.getDouble("lastValue");
            this.lastFormattedValue = b.getString("lastFormattedValue");
            this.maxAmount = b.getDouble("maxCurrency");
            this.minAmount = b.getDouble("minCurrency");
            this.maxPercentage = b.getDouble("maxPercentage");
            this.minPercentage = b.getDouble("minPercentage");
            this.propertyPrice = b.getDouble("propertyPrice");

            if (b.containsKey("decimalPlaces")) {
                this.decimalPlaces = DecimalPlaces.valueOf(b.getString("decimalPlaces"));
            }
        }

        super.onRestoreInstanceState(supportRestore);

        // Shows the restored text before a watcher is reattached for the restored type.
        refreshText();
        // Re-attach the text watcher for the restored entry type
        if (this.entryType != null) {
            // entryType already equals the restored value, so setEntryType does no conversion and
            // only reattaches the matching watcher.
            setEntryType(entryType);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        // Every field goes under the key onRestoreInstanceState reads; maxAmount and minAmount are
        // stored as maxCurrency and minCurrency.
        Parcelable supportSave = super.onSaveInstanceState();

        b.putParcelable("instanceState", supportSave);
        b.putSerializable("entryType", entryType);
        b.putDouble("lastValue", lastValue);
        b.putString("lastFormattedValue", lastFormattedValue);
        b.putDouble("maxCurrency", maxAmount);
        b.putDouble("minCurrency", minAmount);
        b.putDouble("maxPercentage", maxPercentage);
        b.putDouble("minPercentage", minPercentage);
        b.putDouble("propertyPrice", propertyPrice);

        if (this.decimalPlaces != null) {
            b.putString("decimalPlaces", this.decimalPlaces.name());
        }

        return b;
    }

    public void setChangeListener(ValueChangeListener l) {
        this.changeListener = l;
    }

    public void setDecimalPlaces(DecimalPlaces decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * Detaches both watchers, then attaches the one for the new type. The converted text goes into
     * lastFormattedValue but is not shown until refreshText or a watcher rewrite.
     */
    public void setEntryType(EntryType entryType) {
        removeTextChangedListener(currencyWatcher);
        removeTextChangedListener(percentageWatcher);

        lastFormattedValue = getText().toString();

        // Switching from another type converts through propertyPrice: 5% of 300000 becomes 15000
        // for Currency, and $15,000 of 300000 becomes 5 for Percentage. The first call, with no
        // type yet, keeps the current text.
        if (this.entryType != null && !entryType.equals(this.entryType)) {
            // We've changed the entry type, so let's adjust our actual values now
            switch (entryType) {
                case Currency:
                    lastValue = (parsePercentage(lastFormattedValue) * propertyPrice) / 100;
                    lastFormattedValue = formatCurrency(lastValue);
                    break;
                case Percentage:
                    lastValue = (parseCurrency(lastFormattedValue) / propertyPrice) * 100;
                    lastFormattedValue = formatValue(lastValue);
                    break;
            }
        }

        this.entryType = entryType;
        switch (entryType) {
            case Currency:
                addTextChangedListener(currencyWatcher);
                break;
            case Percentage:
                addTextChangedListener(percentageWatcher);
                break;
        }
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setMaxPercentage(double maxPercentage) {
        this.maxPercentage = maxPercentage;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public void setMinPercentage(double minPercentage) {
        this.minPercentage = minPercentage;
    }

    /**
     * Currency bounds become percentages of the price, so maxPercentage 80 with a price of 250000
     * gives maxAmount 200000; later percentage setters do not update them.
     */
    public void setPropertyPrice(double propertyPrice) {
        this.propertyPrice = propertyPrice;
        this.maxAmount = (maxPercentage * this.propertyPrice) / 100;
        this.minAmount = (minPercentage * this.propertyPrice) / 100;
    }

    public void refreshText() {
        // An attached watcher ignores this text because it equals lastFormattedValue.
        setText(lastFormattedValue);
    }

    /**
     * The shown amount is the one the user fixed: the cursor is put after it, so further typing
     * continues it.
     */
    public void markLocked() {
        // Placing the caret at the text length puts it after the last character.
        if (getText() != null) {
            setSelection(getText().length());
        }
    }

    private String formatCurrency(double value) {
        // Negative values give null, as in formatValue.
        if (value >= 0) {
            return MortgageCalculator.currencyFormat.format(value);
        } else return null;
    }

    public String formatValue(double value) {
        // Null results for a negative value or unset decimalPlaces.
        if (value >= 0 && decimalPlaces != null) {
            switch (decimalPlaces) {
                case ONE:
                    return MortgageCalculator.percentFormatOneDecimal.format(value);
                case TWO:
                    return MortgageCalculator.percentFormatTwoDecimals.format(value);
                case THREE:
                    return MortgageCalculator.percentFormatThreeDecimals.format(value);
            }
        }

        return null;
    }

    /**
     * Strips only $ and commas, so another currency sign or a decimal point makes parsing fail
     * with -1; an empty remainder counts as 0, and the result is a whole number.
     */
    protected int parseCurrency(String data) {
        String workingString = data;
        workingString = workingString.replaceAll("[$,]", "");
        int dataValue;
        try {
            dataValue = Integer.parseInt(workingString.length() == 0 ? "0" : workingString.toString());
        } catch (Exception e) {
            dataValue = -1;
        }
        return dataValue;
    }

    /**
     * Strips only %; empty text counts as 0 and unparseable text gives -1, which any non-negative
     * minimum rejects.
     */
    protected double parsePercentage(String data) {
        String workingString = data;
        workingString = workingString.replaceAll("[%]", "");
        double dataValue;
        try {
            dataValue = Double.parseDouble(workingString.length() == 0 ? "0" : workingString.toString());
        } catch (Exception e) {
            dataValue = -1;
        }
        return dataValue;
    }

    public static interface ValueChangeListener {
        /**
         * newSelection is a caret index meant for formattedValue; forced is true only from
         * notifyChangeListener.
         */
        public void onValueChanged(EntryType type, double value, String formattedValue, int newSelection, boolean forced);
        public void onFocusChanged(boolean entering);
        public void onDone();
        public void onDismiss();
    }
}
