package com.aldevex.chat.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldevex.chat.tasks.ReplyTask;

/**
 * Handles broadcasts generated from push message reply actions.
 * A user that is running Android 7+ can reply to a push notification directly
 * from the system notification bar without having to be in the application.
 * This class is responsible for receiving those responses and sending them
 * to the server.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {
    // Key for the string that's delivered in the action's intent.
    static final String KEY_REPLY = "key_inlineReply";
    /**
     * The action string lets onReceive ignore any broadcast that did not come from
     * buildReplyIntent.
     */
    private static final String KEY_REPLY_ACTION = "key_replyAction";
    private static final String KEY_CONVERSATION_ID = "key_conversationId";

    public static Intent buildReplyIntent(Context context, String id) {
        Intent intent = new Intent(context, MessageBroadcastReceiver.class);
        // Lets the reply broadcast reach the app even when it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(KEY_REPLY_ACTION);
        intent.putExtra(KEY_CONVERSATION_ID, id);
        return intent;
    }

    /**
     * After a failure, the toast explains the problem and the notification is re-shown quietly, so
     * the conversation stays reachable from the shade.
     */
    void showReplyError(Context context, String id) {
        Toast.makeText(context, "An error occurred. Please try replying from app", Toast.LENGTH_LONG).show();
        if (id != null) FcmListenerService.showQuietNotification(context, id);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (KEY_REPLY_ACTION.equals(intent.getAction())) {
            // The reply text is cast to String, and the notification is cancelled only after the
            // server accepts the reply.
            CharSequence reply = FcmListenerService.getReplyText(intent);
            String message = reply != null ? reply.toString() : null;
            final String conversationId = intent.getStringExtra(KEY_CONVERSATION_ID);
            // An empty reply or a missing conversation id is treated as a failure. The id passed
            // to showReplyError may then be null.
            if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(message)) {
                // Keeps the broadcast, and so the process, alive until the reply is done.
                final PendingResult pendingResult = goAsync();
                new ReplyTask(conversationId, new ReplyTask.ReplyTaskCallback() {
                    @Override
                    public void onFailure() {
                        showReplyError(context, conversationId);
                        pendingResult.finish();
                    }

                    @Override
                    public void onSuccess() {
                        FcmListenerService.cancelNotification(context, conversationId);
                        pendingResult.finish();
                    }
                }).execute(message);
            } else {
                showReplyError(context, conversationId);
            }
        }
    }
}
