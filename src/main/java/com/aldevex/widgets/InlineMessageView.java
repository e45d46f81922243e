/*
 * Provides an inline composer for sending one chat message into an existing conversation, starting
 * hidden. startRecipientLookup fetches a recipient id from the server on a background task; the
 * result becomes the conversation id, and the view appears only if that conversation loads. Typing
 * shows the send button, and a tap locks the controls and runs a MessageSendTask. onMessageSent
 * then either switches to the sent state and tells the StatusListener, or unlocks the controls and
 * shows a toast. Detaching from the window cancels both tasks.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.tasks.MessageSendTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InlineMessageView
extends LinearLayout
implements ActionEditText.ImeListener, MessageSendTask.MessageSendListener {
    /**
     * Stored by showConversation, even when it returns false, and read again by sendMessage on
     * every send to reload the conversation.
     */
    String conversationId;
    /**
     * Set together by setAnalyticsInfo; an event is tracked only when category and action are both
     * non-empty, while the label may be empty or null.
     */
    String analyticsCategory;
    String analyticsAction;
    String analyticsLabel;
    /**
     * Optional; when non-null it is attached to each outgoing message as a ChatProperty.
     */
    HomeAnnotation homeAnnotation;
    ActionEditText messageInput;
    ProgressTextView sendButton;
    /**
     * Both tasks are kept in fields so onDetachedFromWindow can cancel whichever is still running.
     */
    MessageSendTask sendTask;
    RecipientIdTask recipientTask;
    /**
     * Receives onSendComplete from the send path; the recipient lookup instead uses the listener
     * passed to startRecipientLookup.
     */
    StatusListener statusListener;

    public InlineMessageView(Context context) {
        this(context, null);
    }

    public InlineMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InlineMessageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.init(context);
    }

    /**
     * Must run before any other method, since the rest dereference sendButton and messageInput
     * without null checks; the success view is optional and looked up later by setSentState.
     */
    void init(Context context) {
        LinearLayout.inflate(context, LayoutRes.view_inline_message, this);
        this.sendButton = (ProgressTextView)this.findViewById(ViewIds.btn_send_message);
        this.messageInput = (ActionEditText)this.findViewById(ViewIds.message_input);
        if (this.sendButton == null || this.messageInput == null) {
            throw new IllegalStateException("InlineMessageView must include both a send button with an id of 'btn_send_message', a message input view with an id of 'message_input' and an optional success message view with an id of 'success_message'");
        }
        this.sendButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                InlineMessageView.this.beginSending();
            }
        });
        this.messageInput.setImeListener(this);
        this.messageInput.addTextChangedListener(new TextWatcher(){

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is VISIBLE only while there is text, so deleting the last character
                // gives length 0 and hides it (GONE).
                InlineMessageView.this.sendButton.setVisibility(s != null && s.length() > 0 ? 0 : 8);
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        // The view stays GONE until showConversation finds a conversation.
        this.setVisibility(8);
    }

    /**
     * The button and input are disabled before the send starts so further taps cannot start a
     * second send; onSendFailed re-enables them, and success hides them through setSentState.
     */
    void beginSending() {
        this.sendButton.showLoading(true, "Sending");
        this.sendButton.setClickable(false);
        this.messageInput.setEnabled(false);
        this.sendMessage();
    }

    /**
     * The sender is the current chat participant and the body is the input's current text; the
     * conversation is loaded again from conversationId on every call.
     */
    void sendMessage() {
        ChatConversation conversation = ChatService.loadConversation(this.conversationId);
        ChatMessage chatMessage = new ChatMessage(ChatService.getInstance().getCurrentParticipant(), this.messageInput.getText().toString(), "");
        if (this.homeAnnotation != null) {
            chatMessage.setProperty(new ChatProperty(this.homeAnnotation));
        }
        this.sendTask = new MessageSendTask(conversation, this);
        this.sendTask.execute(new ChatMessage[]{chatMessage});
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling with interrupt set stops pending work, and AsyncTask then skips
        // onPostExecute, so no callback touches this view after it leaves the window.
        super.onDetachedFromWindow();
        TaskUtils.cancelIfRunning(this.recipientTask, true);
        TaskUtils.cancelIfRunning(this.sendTask, true);
    }

    public void setHint(String hint) {
        this.messageInput.setHint(hint);
    }

    public void setHomeAnnotationToAttach(HomeAnnotation homeAnnotation) {
        this.homeAnnotation = homeAnnotation;
    }

    /**
     * The name goes into the hint text, for example "Agent" gives "Send Agent a text message...".
     */
    public void setSendToHint(String agentName) {
        String hint = String.format(Locale.getDefault(), "Send %s a text message...", agentName);
        this.messageInput.setHint(hint);
    }

    /**
     * true shows the success view if the layout has one and hides the input and button; false does
     * the reverse and shows the button even when the input is empty.
     */
    public void setSentState(boolean isSent) {
        View successView = this.findViewById(ViewIds.success_message);
        if (successView != null) {
            successView.setVisibility(isSent ? 0 : 8);
        }
        this.messageInput.setVisibility(isSent ? 8 : 0);
        this.sendButton.setVisibility(isSent ? 8 : 0);
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    void onMessageSent() {
        // Clearing the text also fires the text watcher, which hides the send button before
        // setSentState hides it too.
        this.messageInput.setText("");
        this.setSentState(true);
        if (this.statusListener != null) {
            this.statusListener.onSendComplete(true);
        }
    }

    /**
     * Restores the controls changed by beginSending so the user can retry, then shows a long
     * toast.
     */
    void onSendFailed(Exception ex) {
        this.sendButton.setIsLoading(false);
        this.sendButton.setClickable(true);
        this.messageInput.setEnabled(true);
        Toast.makeText(this.getContext(), "There was a problem sending the message. Please try again.", 1).show();
    }

    @Override
    public void onMessageSent(boolean successful, ChatMessage message, ChatConversation conversation) {
        if (successful) {
            this.onMessageSent();
        } else {
            this.onSendFailed(new Exception("Unknown error while sending message"));
        }
        if (!TextUtils.isEmpty(this.analyticsCategory) && !TextUtils.isEmpty(this.analyticsAction)) {
            HsAnalytics.trackCategoryActionLabel(this.analyticsCategory, this.analyticsAction, this.analyticsLabel);
        }
    }

    @Override
    public void onImeBackPressed(View v) {
        // Moves focus from the input to this container when the keyboard's back key is pressed.
        this.requestFocus();
    }

    /**
     * Runs only when the brand flag "mraEnableChat" is true; otherwise nothing happens and the
     * listener is never called.
     */
    public void startRecipientLookup(String hsAgentId, String mlsAgentId, StatusListener listener) {
        if (BrandConfig.getInstance().getBoolean("mraEnableChat")) {
            this.recipientTask = new RecipientIdTask(listener);
            this.recipientTask.execute(new String[]{hsAgentId, mlsAgentId});
        }
    }

    /**
     * Returns true and makes the view VISIBLE only when the id is non-empty and ChatService loads
     * a conversation for it; on false, the visibility is left as it was.
     */
    public boolean showConversation(String conversationId) {
        this.conversationId = conversationId;
        if (ChatService.loadConversation(conversationId) != null && !TextUtils.isEmpty(conversationId)) {
            this.setVisibility(0);
            return true;
        }
        return false;
    }

    public void setAnalyticsInfo(String category, String action, String label) {
        this.analyticsCategory = category;
        this.analyticsAction = action;
        this.analyticsLabel = label;
    }

    /**
     * Resolves the chat recipient id off the main thread; onPostExecute uses that id as the
     * conversation id.
     */
    private class RecipientIdTask
    extends AsyncTask<String, Void, String> {
        StatusListener statusListener;

        public RecipientIdTask(StatusListener statusListener) {
            this.statusListener = statusListener;
        }

        protected String doInBackground(String ... params) {
            try {
                String hsAgentId = params[0];
                String mlsAgentId = params[1];
                String shortCode = BrandConfig.getInstance().getString("mraCustomerShortCode");
                // The request is skipped only when there is no hs id and either the mls id or the
                // short code is missing; for example, an empty hs id with mls "123" and an empty
                // short code returns null.
                if (TextUtils.isEmpty(hsAgentId) && (TextUtils.isEmpty(mlsAgentId) || TextUtils.isEmpty(shortCode))) {
                    return null;
                }
                // The short code is a path segment and both agent ids are query parameters, giving
                // BASE/agent/chat_recipient_id/CODE?hs_agent_id=A&mls_agent_id=B.
                String url = BaseApplication.getBaseMraUrl() + "/agent/chat_recipient_id/" + shortCode;
                url = url + "?hs_agent_id=" + hsAgentId;
                url = url + "&mls_agent_id=" + mlsAgentId;
                BaseHttpService httpService = BaseHttpService.createForm();
                InputStream responseStream = httpService.get(url);
                return this.parseRecipientId(responseStream);
            }
            catch (IOException | AldeVexException | JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Returns null for a null stream or a missing or JSON-null "chat_recipient_id"; otherwise
         * returns that field as a string.
         */
        String parseRecipientId(InputStream responseStream) throws JSONException {
            if (responseStream != null) {
                String response = HttpUtils.readStream(responseStream);
                JSONObject responseJson = new JSONObject(response);
                if (!responseJson.isNull("chat_recipient_id")) {
                    return responseJson.optString("chat_recipient_id", null);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread; a null result makes showConversation return false, and the
         * listener receives that outcome.
         */
        protected void onPostExecute(String result) {
            boolean showConvoResult = InlineMessageView.this.showConversation(result);
            if (this.statusListener != null) {
                this.statusListener.onRecipientResolved(showConvoResult);
            }
        }
    }

    /**
     * The host's callbacks for the end of a send and for the end of a recipient lookup.
     */
    public static interface StatusListener {
        public void onSendComplete(boolean success);

        public void onRecipientResolved(boolean available);
    }

}
