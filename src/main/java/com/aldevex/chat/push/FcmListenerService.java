/*
 * Receives Firebase Cloud Messaging pushes and turns chat pushes into status bar notifications or
 * in-app events. Intercom pushes go to the Intercom client, verification-token pushes confirm a
 * recent device registration, and other data is handled only while logged in. Each conversation's
 * message lines are stored through PushPreferences under its id, so every notification re-reads
 * the full list and shows its last five lines. The notification id is the conversation id's
 * hashCode, and on Nougat and later a group summary with id 500 is also posted.
 * MessageBroadcastReceiver uses getReplyText, cancelNotification and showQuietNotification to
 * finish inline replies.
 */
package com.aldevex.chat.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.IntercomStringResourceIds;
import com.aldevex.StringResourceIds;
import com.aldevex.StringResources;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.account.AccountState;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.events.PushEventBus;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Date;
import java.util.Map;
import timber.log.Timber;

/**
 * FirebaseMessagingService implementation for receiving push notifications.
 * This service receives push messages broadcast from the application servers.
 * It is responsible for creating the notification in the system status bar
 * and raising push event messages to listeners.
 *
 * See {@link MessageBroadcastReceiver} for handling of reply actions from
 * the notification shade.
 */
public class FcmListenerService extends FirebaseMessagingService {
    private static final String GROUP_KEY = "key_notificationBundleId";
    private static final String CHAT_CHANNEL_ID = "homespotter_chat";

    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    private void handleDataMessage(RemoteMessage message, Map<String, String> data) {
        Timber.d("Push notification was received: Any subscribers registered? " + PushEventBus.isRegistered(ChatConversationEvent.class));
        boolean foreground = PushEventBus.hasPushHandlers();
        String conversationId = data.get("conversation");
        // A notification is shown only when no push handlers are registered, the push names a
        // conversation, and that conversation differs from the stored current one (empty by
        // default). For example, with the app in the background, current conversation "a" and a
        // push for "b", a notification is shown. In every other case an event is posted so that
        // in-app listeners refresh instead.
        if (!foreground && conversationId != null && !PushPreferences.getCurrentConversationId().equals(conversationId)) {
            FcmListenerService.showNotification(this, conversationId, data.get("message"), false);
        } else {
            PushEventBus.post(new ChatConversationEvent(true, false, true));
        }
    }

    private static PendingIntent createContentIntent(Context context, String id) {
        Class<?> activityClass = BaseApplication.isTablet() ?
                ChatContainerTabletActivity.class : ChatContainerActivity.class;
        Intent intent = new Intent(context, activityClass);
        intent.putExtras(ChatContainerActivity.createArguments(id, true));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        // The request code keeps one PendingIntent per conversation, because FLAG_UPDATE_CURRENT
        // would otherwise overwrite another conversation's extras. A null id, as used for the
        // group summary, gets code 500.
        int requestCode = id != null ? id.hashCode() : 500;
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createReplyIntent(Context context, String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = MessageBroadcastReceiver.buildReplyIntent(context, id);
            intent.putExtras(ChatContainerActivity.createArguments(id, true));
            // FLAG_MUTABLE lets the system add the RemoteInput reply text to this intent. The +999
            // offset moves this request code away from the conversation's content intent code.
            return PendingIntent.getBroadcast(context, id.hashCode() + 999, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return null;
    }

    /**
     * Re-posts the stored lines for the conversation without adding an empty line and without
     * posting a conversations-changed event.
     */
    static void showQuietNotification(Context context, String id) {
        FcmListenerService.showNotification(context, id, "", true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Timber.d("Firebase message received from " + remoteMessage.getFrom() + ", data = " + data);
        // Intercom pushes are checked first. Any remaining payload marked with the intercom_sdk
        // receiver is dropped below.
        if (intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(getApplication(), data);
        } else {
            if (data.containsKey("receiver") && "intercom_sdk".equals(data.get("receiver"))) {
                return; // bail on intercom push notifications
            }

            if (data.containsKey("verification-token")) {
                // A verification token is honoured only within five minutes of the saved
                // registration time. If verification errors or returns false, the registration is
                // cleared, which unregisters the device and wipes the stored notification lines.
                if (PushPreferences.isDeviceRegistrationRecent()) {
                    String verificationToken = data.get("verification-token");
                    OperationResult<Boolean> result = ChatApiClient.createForm().verifyAddress(verificationToken);
                    if (result.hasError() || !result.getValue()) {
                        PushPreferences.clearDeviceRegistration();
                    }
                }
            } else if (!data.isEmpty()) {
                // Empty payloads are ignored, and data pushes received while logged out are
                // ignored as well.
                if (AccountState.isLoggedIn()) {
                    handleDataMessage(remoteMessage, data);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Each refreshed token is registered again, and the callback only logs the result.
        FcmRegisterDeviceTask.register(token, new FcmRegisterDeviceTask.RegisterDeviceCallback() {
            @Override
            public void onResult(FcmRegisterDeviceTask.Result result, String token) {
                Timber.d("New FCM token registered result: " + result.toString());
            }
        });
    }

    static void cancelNotification(Context context, String id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // This id matches the one used when posting in showNotification. cancelNotificationFor
        // then removes the stored lines and cancels the summary with id 500 once no conversation
        // has lines left.
        notificationManager.cancel(id.hashCode());
        PushPreferences.cancelNotificationFor(context, id);
    }

    private static String buildNewMessagesTitle(String[] notifications) {
        Resources resources = BaseApplication.getAppResources();
        // The plural form and the count come from the stored line count. For example, three lines
        // select the plural form with the number 3.
        return resources.getQuantityString(StringResourceIds.new_messages, notifications.length, notifications.length);
    }

    private static void showNotification(Context context, String id, String message, boolean quiet) {
        // This is read before the new message is stored, so the summary gets a content intent only
        // if some conversation already had pending lines.
        boolean current = PushPreferences.hasCurrentNotifications();
        PendingIntent contentIntent = createContentIntent(context, id);
        if (contentIntent == null)
            return;

        String newMessagesTitle;
        if (!quiet) {
            PushPreferences.addNotification(id, message);
        }
        // The lines are read after addNotification, so they already include the incoming message.
        String[] notifications = PushPreferences.getNotifications(id);
        newMessagesTitle = FcmListenerService.buildNewMessagesTitle(notifications);

        createNotificationChannel(context);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        NotificationCompat.InboxStyle inboxStyle = buildInboxStyle(notifications);
        // Below Nougat createReplyIntent returns null, so no reply action is built.
        NotificationCompat.Action replyAction = buildReplyAction("Reply", createReplyIntent(context, id));
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // group notification
            notificationBuilder = new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                    .setColor(ContextCompat.getColor(context, ColorResources.primary_color))
                    .setSmallIcon(DrawableRes.logo_notification)
                    .setStyle(inboxStyle)
                    .setContentTitle(newMessagesTitle)
                    .setContentIntent(current ? createContentIntent(context, null) : null)
                    .setAutoCancel(true)
                    .setGroup(FcmListenerService.GROUP_KEY);
            // The summary uses the fixed id 500, which all conversations share. Posting it again
            // just updates it.
            notificationManagerCompat.notify(500, notificationBuilder.build());

            // individual notification
            notificationBuilder = new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                    .setColor(ContextCompat.getColor(context, ColorResources.primary_color))
                    .setSmallIcon(DrawableRes.logo_notification)
                    .setContentTitle(newMessagesTitle)
                    .setSubText(message)
                    .setContentIntent(contentIntent)
                    .setStyle(inboxStyle)
                    .setGroup(FcmListenerService.GROUP_KEY)
                    .setNumber(5)
                    .setWhen(new Date().getTime());
            // The reply action is attached only to the individual notification, never to the
            // summary.
            if (replyAction != null)
                notificationBuilder.addAction(replyAction);
        } else {
            // pre-Nougat
            notificationBuilder = new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                .setSmallIcon(DrawableRes.logo_notification)
                .setContentTitle(newMessagesTitle)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setStyle(inboxStyle)
                .setSubText(message)
                .setNumber(5)
                .setWhen(new Date().getTime());
        }

        // The sound URI points at a packaged resource of this app, built from the android.resource
        // scheme, the package name and the resource id.
        Uri sound = Uri.parse(String.format("%s://%s/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), IntercomStringResourceIds.home_spotter_tone));
        notificationBuilder.setSound(sound);

        Notification notification = notificationBuilder.build();
        // These flags are set on the built Notification because they are raw Notification fields.
        notification.flags |= (Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL);
        // Because the id is the conversation's hashCode, each new message replaces that
        // conversation's earlier notification instead of adding another one.
        notificationManagerCompat.notify(id.hashCode(), notification);

        // Quiet re-posts skip this step, since no new message arrived.
        if (!quiet)
            ChatService.getInstance().postConversationsChanged();
    }

    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(CHAT_CHANNEL_ID);
                // The channel is created only when it does not exist yet, so later calls leave the
                // existing channel unchanged.
                if (channel == null) {
                    channel = new NotificationChannel(CHAT_CHANNEL_ID, context.getString(StringResources.chat_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    private static NotificationCompat.InboxStyle buildInboxStyle(String[] messages) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // only the last five messages are listed
        int startIndex = messages.length > 5 ? messages.length - 5 : 0;
        for (int i = startIndex; i < messages.length; i++) {
            inboxStyle.addLine(messages[i]);
        }
        return inboxStyle;
    }

    private static NotificationCompat.Action buildReplyAction(String actionTitle, PendingIntent replyIntent) {
        if (replyIntent != null) {
            // KEY_REPLY is the same key that getReplyText reads, so the typed reply is stored and
            // retrieved under one name.
            RemoteInput remoteInput = new RemoteInput.Builder(MessageBroadcastReceiver.KEY_REPLY)
                    .setLabel(actionTitle)
                    .build();
            NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(DrawableRes.icv_create_white_24dp, actionTitle, replyIntent);
            builder.addRemoteInput(remoteInput);
            return builder.build();
        }
        return null;
    }

    static CharSequence getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        // The result is null when the intent carries no RemoteInput results.
        // MessageBroadcastReceiver treats that as an empty reply and shows its error.
        if (remoteInput != null)
            return remoteInput.getCharSequence(MessageBroadcastReceiver.KEY_REPLY);
        return null;
    }


}
