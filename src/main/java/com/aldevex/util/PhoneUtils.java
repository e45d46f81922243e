/*
 * Validates, normalizes and formats North American style phone numbers, and opens the dialer or
 * messaging app through intents. dialPhone and sendSms first call checkPhoneAvailable, which shows
 * an alert and stops when the device has no telephony. They then normalize the number to "+1" plus
 * ten digits, or to a short code, before building the URI. showCallOrTextDialog offers call and
 * text buttons, runs the chosen action, and then tells the optional listener.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {

    /**
     * Called after the dial or SMS attempt, with the number as passed in, not the normalized form.
     */
    public interface CallOrTextListener {
        void onCallChosen(String phoneNumber);
        void onSmsChosen(String phoneNumber);
    }

    public static boolean isValidPhoneNumber(String phoneNumberStr, boolean excludeTollFree) {
        if (phoneNumberStr == null) {
            return false;
        }

        // Only digits count, so "(555) 123-4567" has 10 digits and is valid, while
        // "1-555-123-4567" needs all 11.
        String digits = phoneNumberStr.replaceAll("\\D+", "");
        int numDigits = digits.length();
        // Must have 11 digits when starting with 1, otherwise 10
        boolean validLength = !TextUtils.isEmpty(digits) && digits.startsWith("1") ? numDigits == 11 : numDigits == 10;
        if (validLength) {

            if (excludeTollFree) {
                // Exclude 1-800, 888, 877, 866, 855, 844
                if (digits.matches("1?(800|888|877|866|855|844).*")) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    public static String normalizePhoneNumber(final String phone) {
        String normalizedNumber = phone;
        // Example inputs: "1 (555) 123-4567" becomes "+15551234567", and "12345" stays as that
        // short code. Any other digit count returns the input unchanged, formatting included.
        String stripped = phone.replaceAll("[^0-9]", ""); // strip all non-numbers

        // either a 5 or 6 digit short code, or 10 digits with an optional leading 1
        Pattern pattern = Pattern.compile("^(([0-9]{5,6})|1?([0-9]{3})([0-9]{3})([0-9]{4}))$");
        Matcher m = pattern.matcher(stripped);

        if (m.find()) {
            String shortCode = m.group(2);
            String areaCode = m.group(3);
            String exchange = m.group(4);
            String lineNumber = m.group(5);
            if (shortCode != null) {
                return shortCode;
            }
            if (areaCode != null && exchange != null && lineNumber != null) {
                normalizedNumber = "+1" + areaCode + exchange + lineNumber;
            }
        }
        return normalizedNumber;
    }

    public static boolean isTestAccount(String phone, String email) {
        // Only the exact digit string "1234567890" qualifies, and the email check ignores case.
        return "1234567890".equals(phone) && email.toLowerCase().contains("@mailinator.com");
    }

    /***
     * Checks if handset has telephony.
     *
     * @return true if phone is allowed to connect for calls, else false
     */
    public static boolean hasPhoneService() {
        return ((TelephonyManager) BaseApplication.getAppSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String formatPhoneNumber(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            // Only one leading digit is dropped, so an 11-digit "15551234567" formats as "(555)
            // 123-4567". Other lengths come back as bare digits, and null or empty input is
            // returned as given.
            phone = phone.replaceAll("\\D+", "");
            if (phone.length() > 10) {
                phone = phone.substring(1);
            }
            if (phone.length() == 10) {
                phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, 10);
            }
        }

        return phone;
    }

    public static void sendSms(Context context, String phoneNumber) {
        // Null input does nothing. A missing messaging app is caught and only logged.
        if(context == null || phoneNumber == null) {
            return;
        }

        if (!checkPhoneAvailable(context, false)) {
            return;
        }

        try {
            phoneNumber = normalizePhoneNumber(phoneNumber);
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
            context.startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void dialPhone(Context context, String phoneNumber) {
        if(context == null || phoneNumber == null) {
            return;
        }

        if (!checkPhoneAvailable(context, true)) {
            return;
        }

        phoneNumber = normalizePhoneNumber(phoneNumber);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        context.startActivity(callIntent);
    }

    public static void showCallOrTextDialog(final Context context, final String phoneNumber, final CallOrTextListener listener) {
        // Uses the default title from resources.
        showCallOrTextDialog(context, context.getString(StringResources.call_or_text_title),  phoneNumber, listener);
    }

    public static void showCallOrTextDialog(final Context context, String title, final String phoneNumber, final CallOrTextListener listener) {
        // Nothing is shown for a null context or number, and a null title just leaves the dialog
        // untitled.
        if(context != null && phoneNumber != null) {
            String message = context.getResources().getString(StringResources.call_or_text_messsage);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if(title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message)
                    .setPositiveButton(StringResources.call_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneUtils.dialPhone(context, phoneNumber);
                            if(listener != null) {
                                listener.onCallChosen(phoneNumber);
                            }
                        }
                    })
                    .setNegativeButton(StringResources.sms_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneUtils.sendSms(context, phoneNumber);
                            if(listener != null) {
                                listener.onSmsChosen(phoneNumber);
                            }
                        }
                    });

            builder.show();
        }

    }

    /**
     * Returns false after showing an alert when the device reports no phone type. isCall picks the
     * call or SMS wording.
     */
    static boolean checkPhoneAvailable(Context context, boolean isCall) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            new AlertDialog.Builder(context)
                    .setTitle(StringResources.no_phone_available_title)
                    .setMessage(isCall ? StringResources.no_phone_available_message : StringResources.no_sms_available_message)
                    .setNeutralButton(StringResources.ok, null)
                    .show();
            return false;
        }
        return true;
    }
}
