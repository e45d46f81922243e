package com.aldevex.chat.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.aldevex.BaseApplication;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.tasks.ChatTasks;
import com.aldevex.events.PushEventBus;

import java.util.List;

/**
 * Utility methods for managing push notifications to users.
 */
public class PushPreferences {
    // Keys for SharedPreferences values relating to push notification management
    private static final String PREFERENCE_APP_VERSION_CODE = "lastAppVersion";
    private static final String PREFERENCE_REGISTRATION_ID = "gcmRegistrationId";
    private static final String PREFERENCE_REGISTRATION_TIME = "deviceRegistrationTime";
    private static final String PREFERENCE_TOKEN_SENT_TO_SERVER = "tokenSentToServer";
    private static final String PREFERENCE_CONVERSATION_ID = "currentConversationId";
    private static final String PREFERENCE_NOTIFICATION_PREFIX = "currentNotifications";
    /**
     * Messages are joined with this separator in a single preference per conversation. It must
     * match the literal used in addNotification, and it is used as a regular expression when
     * splitting.
     */
    private static final String PREFERENCE_NOTIFICATION_SEPARATOR = "__!!__";

    public static boolean checkPlayServices(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // A user-recoverable Play Services error shows the resolution dialog but still returns
        // true. Only an unrecoverable error returns false.
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, activity,
                        9000);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Unregisters the listener from push events.
     */
    public static void unregisterEventSubscription(Object listener, boolean countAsPushHandler) {
        PushEventBus.unregisterPush(listener, countAsPushHandler);
    }

    /**
     * Unregistering the device also drops the registration time, which closes the five-minute
     * verification window, and discards all stored notification text.
     */
    public static void clearDeviceRegistration() {
        ChatTasks.unregisterDevice();
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.remove(PREFERENCE_REGISTRATION_TIME);
        editor.apply();
        clearCurrentNotifications();
    }

    public static void resetTokenSentToServer() {
        setTokenSentToServer(false);
    }

    public static boolean isDeviceRegistrationRecent() {
        long time = BaseApplication.getPreferences().getLong(PREFERENCE_REGISTRATION_TIME, 0);
        // This value is in milliseconds, despite the variable name. With no stored time it
        // defaults to 0, so the registration is never recent.
        long elapsedMillis = (System.currentTimeMillis() - time);
        return elapsedMillis < 5 * 60 * 1000;
    }

    public static String getCurrentConversationId() {
        // An empty string, not null, is returned when no conversation is open, so callers can call
        // equals on the result safely.
        return BaseApplication.getPreferences().getString("currentConversationId", "");
    }

    @Deprecated
    private static String getGcmRegistrationId() {
        String registrationId = BaseApplication.getPreferences().getString(PREFERENCE_REGISTRATION_ID, null);
        return registrationId;
    }

    private static int getLastAppVersion() {
        return BaseApplication.getPreferences().getInt(PREFERENCE_APP_VERSION_CODE, Integer.MIN_VALUE);
    }

    @Deprecated
    public static String getValidGcmRegistrationId() {
        String token = getGcmRegistrationId();
        if (token == null || token.isEmpty()) {
            return "";
        }

        // A stored token is treated as invalid after any change of app version code.
        if (getLastAppVersion() != BaseApplication.getVersionCode()) {
            return "";
        }

        return token;
    }

    /**
     * Any key with the notification prefix counts, including one stored under the id "null".
     */
    public static boolean hasCurrentNotifications() {
        SharedPreferences preferences = BaseApplication.getPreferences();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(PREFERENCE_NOTIFICATION_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTokenSentToServer() {
        return BaseApplication.getPreferences().getBoolean(PREFERENCE_TOKEN_SENT_TO_SERVER, false);
    }

    /**
     * Save the version code for this version of the application.
     */
    public static void saveAppVersion() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putInt(PREFERENCE_APP_VERSION_CODE, BaseApplication.getVersionCode());
        editor.apply();
    }

    public static void saveDeviceRegistrationTime() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putLong(PREFERENCE_REGISTRATION_TIME, System.currentTimeMillis());
        editor.apply();
    }

    private static void postNotificationsChanged() {
        PushEventBus.post(new ChatConversationEvent(true, false));
    }

    /**
     * Remove all stored push notifications.
     */
    public static void clearCurrentNotifications() {
        SharedPreferences preferences = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(PREFERENCE_NOTIFICATION_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void registerEventSubscription(Object listener, boolean countAsPushHandler) {
        PushEventBus.registerPush(listener, countAsPushHandler);
    }

    /**
     * Add a new notification to be delivered to the user.
     * This shows up in the grouped card area of the notification.
     * @param id conversation the message is for
     * @param message text to be delivered
     */
    public static void addNotification(String id, String message) {
        SharedPreferences preferences = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The key is the prefix plus the conversation id, giving one entry per conversation.
        String key = PREFERENCE_NOTIFICATION_PREFIX + id;
        String value = preferences.getString(key, "");
        if (!TextUtils.isEmpty(value)) {
            value += "__!!__";
        }
        value += message;
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Set the conversation the user is currently viewing.
     * This is used to decide if the user should see notifications passively for push messages.
     */
    public static void setCurrentConversationId(String id) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putString(PREFERENCE_CONVERSATION_ID, id);
        editor.apply();
    }

    public static String[] getNotifications(String id) {
        String key = PREFERENCE_NOTIFICATION_PREFIX + id;
        String value = BaseApplication.getPreferences().getString(key, null);
        // Splitting drops trailing empty strings. A message that contains the separator becomes
        // several lines.
        if (value != null && !TextUtils.isEmpty(value)) {
            return value.split(PREFERENCE_NOTIFICATION_SEPARATOR);
        }
        return new String[0];
    }

    public static boolean hasNotifications(List<ChatConversation> conversations) {
        for (ChatConversation conversation : conversations) {
            String[] values = getNotifications(conversation.getId());
            if (values != null && values.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel all current push notifications
     * @param context context used to reach the notification service
     * @param conversations conversations whose notifications are cancelled
     */
    public static void cancelNotifications(Context context, List<ChatConversation> conversations) {
        // All stored text is cleared, but only the listed conversations' notifications are removed
        // from the shade. Conversations with a null id are skipped.
        clearCurrentNotifications();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ChatConversation conversation : conversations) {
            if (conversation.getId() != null) {
                notificationManager.cancel(conversation.getId().hashCode());
            }
        }
        postNotificationsChanged();
    }

    /**
     * Cancel a specific push notification for a conversation the user is viewing.
     * @param context context used to reach the notification service
     */
    public static void cancelConversationNotification(Context context, ChatConversation conversation) {
        cancelNotificationFor(context, conversation.getId());
    }

    /**
     * Cancel a still current push notification for a conversation
     * @param context context used to reach the notification service
     */
    public static void cancelNotificationFor(Context context, String id) {
        SharedPreferences preferences = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        String key = PREFERENCE_NOTIFICATION_PREFIX + id;
        // The stored text is removed before the check below, so the group summary goes away once
        // this was the last pending conversation.
        editor.remove(key);
        editor.apply();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (id != null)
            notificationManager.cancel(id.hashCode());
        // drop the group summary once no conversation has pending notifications
        if (!PushPreferences.hasCurrentNotifications())
            notificationManager.cancel(500);
        postNotificationsChanged();
    }

    /**
     * Record whether the device for the user is registered on FCM
     * and the server has a token associated with this user account.
     * Set to false if the token needs to be re-read from FCM
     */
    public static void setTokenSentToServer(boolean sentToServer) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        // False removes the key rather than storing false; reads default to false either way.
        if (sentToServer)
            editor.putBoolean(PREFERENCE_TOKEN_SENT_TO_SERVER, true);
        else
            editor.remove(PREFERENCE_TOKEN_SENT_TO_SERVER);
        editor.apply();
    }

    @Deprecated
    public static void clearLegacyRegistration() {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.remove(PREFERENCE_REGISTRATION_ID);
        // Removing the registration time here also ends any verification window.
        editor.remove(PREFERENCE_REGISTRATION_TIME);
        editor.apply();
    }
}
