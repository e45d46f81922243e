/*
 * Runs an on-boarding conversation as a chat, where each step is an OnBoardingAction paired with a
 * JSON value that an OnBoardingPresenter evaluates. The presenter calls back through the
 * OnBoardingView methods to post messages, toggle a single progress row, switch steps, ask for
 * permissions or send credentials. The fragment tracks three action/value pairs: current, last,
 * and one waiting on a permission result. It writes them to the saved-state bundle and reads them
 * back after recreation. On the first layout after each onStart, it re-evaluates the current step
 * unless the presenter's action sheet is visible, and it takes account and agent events from the
 * push event bus between onStart and onStop.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.account.AccountState;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.onboarding.OnBoardingPresenter;
import com.aldevex.chat.onboarding.tasks.LoginTask;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.util.PermissionHelper;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatEditText;

import logging.util.Logger;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ChatOnBoardingFragment extends ChatMessageFragment
        implements OnBoardingPresenter.OnBoardingView {


    /**
     * Created only in createDialogView, so it is null before the view exists; onBackPressed,
     * onRequestPermissionsResult, onSaveInstanceState and onViewStateRestored check for that, but
     * the onStart layout listener and onEvent(AgentEvent) do not.
     */
    OnBoardingPresenter actionController;
    /**
     * The step on screen, seeded from the arguments in onCreate, replaced by showAction and
     * overwritten from saved state in onViewStateRestored.
     */
    OnBoardingAction currentAction;
    JsonElement currentValue;

    /**
     * Holds the previous pair, shifted here by showAction when a different action arrives; a
     * button-type last action is evaluated again in the onStart layout listener.
     */
    OnBoardingAction lastAction;
    JsonElement lastValue;

    /**
     * Set by showActionWithOptions before a permission request and handed back to the presenter
     * when the result arrives.
     */
    OnBoardingAction permissionAction;
    JsonElement permissionValue;

    @Override
    protected LinearLayoutManager createLayoutManager(Context context) {
        return new BottomAnchoredLayoutManager(context, true);
    }

    /**
     * Push registration is started without waiting: success records the registration time, an
     * error clears the stored registration, and any other result leaves PushPreferences untouched.
     */
    private void registerDeviceForPush() {
        FcmRegisterDeviceTask.registerDevice(new FcmRegisterDeviceTask.RegisterDeviceCallback() {
            @Override
            public void onResult(FcmRegisterDeviceTask.Result result, String errorMessage) {
                switch (result) {
                    case SUCCESS:
                        PushPreferences.saveDeviceRegistrationTime();
                        break;
                    case ERROR:
                        PushPreferences.clearDeviceRegistration();
                        break;
                }
            }
        });
    }

    /**
     * Builds credentials from the stored username and password and passes them to the presenter
     * with a fresh OnBoardingRequest(true). The pending flag only adds a log line. For example,
     * without the brand flag the value is
     * {"email":"u","password":"p","transient":{"broker-registration-status":true}}.
     */
    private void loginPendingAccount(boolean pending) {
        if (pending) {
            Logger.log("Account status is pending. User will need to manually login");
        }

        String username = BaseApplication.getPreferences().getString("username", "");
        String password = BaseApplication.getPreferences().getString("password", "");

        // Build the credentials for the login request
        JsonObject credentials = new JsonObject();
        credentials.add("email", new JsonPrimitive(String.valueOf(username)));
        // When this brand flag is set, the password is left out entirely, not sent empty.
        if (!BrandConfig.getInstance().getBoolean("mraPasswordNotRequired")) {
            credentials.add("password", new JsonPrimitive(String.valueOf(password)));
        }

        JsonObject transientValues = new JsonObject();
        transientValues.addProperty("broker-registration-status", Boolean.valueOf(true));
        credentials.add("transient", transientValues);

        actionController.onActionEvaluated(new OnBoardingRequest(true), credentials, true);
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "onboarding";
    }

    @Override
    public ChatEditText getInputField() {
        return editText;
    }

    @Override
    public void sendCredentials(String username, String password) {
        // If already logged in, no login runs: the result is OK only when a participant name
        // exists, otherwise CANCELED, and conversations are cleared before finishing.
        if (AccountState.isLoggedIn()) {
            registerDeviceForPush();

            if (chatService.hasCurrentParticipantName()) {
                getActivity().setResult(Activity.RESULT_OK);
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
            ChatService.getInstance().clearConversations();
            getActivity().finish();
            return;
        }

        showProgress();

        // Handle the login task
        new LoginTask(username, password, new LoginTask.LoginCallback() {
            @Override
            public void onLoginComplete(boolean success) {
                // Push registration and removal of the progress row run whether login succeeded or
                // not, and before the null-activity check, so they also run after the fragment has
                // detached.
                registerDeviceForPush();
                resetView();
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    ChatService.getInstance().clearConversations();
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    // The error is posted from the on-boarding participant with a random id, so
                    // repeated failures add separate messages.
                    ChatMessage msg = new ChatMessage(
                            ChatService.getOnBoardingParticipant(),
                            getString(StringResources.error_server_code_2),
                            UUID.randomUUID().toString());
                    // With a zero delay, showTypingMessage adds the progress row at once, and the
                    // posted runnable then swaps that row for the error message.
                    showTypingMessage(msg, 0);
                }
            }
        }).execute();
    }

    @Override
    protected ChatMessageAdapter createAdapter(Context context) {
        return new ChatMessageAdapter(context, conversation, true, this);
    }

    @Override
    public boolean onBackPressed() {
        if (actionController != null) {
            // The presenter decides whether the back press was consumed; the scroll is posted to
            // the view's queue so it runs after the current cancellation has been handled.
            boolean backPressed = actionController.cancelAction(currentAction);

            // Scroll the latest message into view
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToLatestMessage();
                    }
                });
            }

            return backPressed;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Store our action
        if (getArguments().containsKey("nextAction")) {
            currentAction = (OnBoardingAction) getArguments().getParcelable("nextAction");
        } else {
            currentAction = new OnBoardingRequest();
        }

        // Store the values
        if (getArguments().containsKey("nextValue")) {
            String rawJson = getArguments().getString("nextValue");
            // The value is JSON text parsed with Gson, so malformed text throws during onCreate.
            currentValue = new JsonParser().parse(rawJson);
        } else {
            currentValue = new JsonObject();
        }

        // lastValue starts as an empty object so onSaveInstanceState can call toString on it
        // before any showAction; lastAction stays null until then.
        lastValue = new JsonObject();
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = super.createDialogView(inflater, parent, savedInstanceState);

        if (rootView != null) {
            actionController = new OnBoardingPresenter(rootView, getActivity(), this, this);

            // Get the button container reference and show
            View buttonContainer = rootView.findViewById(ViewIds.chat_button_container);
            if (buttonContainer != null) buttonContainer.setVisibility(View.VISIBLE);

            // Drop the bottom bar and input action
            contactBar.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);

            // Show the button container
            actionController.showButtonContainer();
        }

        return rootView;
    }

    @Override
    public boolean isAttached() {
        return getView() != null;
    }

    public void onEvent(final AccountEvent event) {
        // Only event type 2 is handled: result 1 logs in the stored account, passing isHandled as
        // the pending flag, and any other result finishes the activity as CANCELED.
        switch(event.getEventType()) {
            case 2:
                if (event.getResult() == 1) {
                    loginPendingAccount(event.isHandled());
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The saved pair is forwarded for every request code and whatever the grant results, so
        // the presenter sees both granted and denied outcomes.
        if (actionController != null) {
            actionController.handleAction(permissionAction, permissionValue);
        }
    }

    @Override
    protected void addPropertyDraftMessage() {
        // Do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store the action sheet visibility
        if (actionController != null) {
            // Visibility is stored only once the presenter exists; the saved pairs below are
            // written either way.
            savedInstanceState.putInt("actionSheetVisibility", actionController.getActionSheetVisibility());
        }

        // Reset and store the current and last actions
        resetButtons(currentAction);
        savedInstanceState.putParcelable("currentAction", currentAction);

        resetButtons(lastAction);
        savedInstanceState.putParcelable("lastAction", lastAction);

        // Store the current values
        savedInstanceState.putString("currentValue", currentValue.toString());
        savedInstanceState.putString("lastValue", lastValue.toString());

        // The permission pair is written only when set, so a restore without it keeps the
        // in-memory fields.
        if (permissionAction != null) {
            savedInstanceState.putParcelable("permissionAction", permissionAction);
        }

        if (permissionValue != null) {
            savedInstanceState.putString("permissionValue", permissionValue.toString());
        }

        if (actionController != null) {
            actionController.saveState(savedInstanceState);
        }
    }

    void resetButtons(OnBoardingAction action) {
        if (action == null || action.getType() != OnBoardingAction.ActionType.BUTTON) {
            return;
        }

        // Any action whose type is BUTTON is assumed to be an OnBoardingButtons; a null button
        // list is skipped.
        List<ChatButton> chatButtons = ((OnBoardingButtons)action).getButtons();
        if (chatButtons != null) {
            for (ChatButton button : chatButtons) {
                button.clearButton();
            }
        }
    }

    @Override
    public void submitInput(CharSequence input, boolean showInMessageList) {
        editText.setText("");

        // The message goes to both the conversation and the adapter so the two stay in step;
        // showInMessageList does not change that.
        ChatMessage message = new ChatMessage(
                chatService.getCurrentParticipant(),
                input.toString(),
                "", null, new Date(), null);

        conversation.addMessage(message);
        messagesAdapter.addMessage(message);
        scrollToLatestMessage();
    }

    @Override
    public void showMessage(final ChatMessage message, int wait) {
        // The view check happens only when posting; the runnable itself runs after wait
        // milliseconds on the message list's queue.
        if (getView() == null) return;

        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                addMessageToChat(message);
                conversation.addMessage(message);
            }
        }, wait);
    }

    @Override
    public void showTypingMessage(final ChatMessage message, int wait) {
        if (getView() == null) return;

        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                addMessageToChat(message);
                conversation.addMessage(message);
            }
        }, wait);

        // The progress row is shown at once and stays during the delay until addMessageToChat
        // replaces it.
        showProgress();
    }

    void addMessageToChat(ChatMessage message) {
        // Replace the progress indicator if it is showing
        if (messagesAdapter.containsMessage(ChatProgressMessage.getInstance())) {
            messagesAdapter.replaceMessage(ChatProgressMessage.getInstance(), message);
        } else {
            messagesAdapter.addMessage(message);
        }
    }

    @Override
    public void resetView() {
        messagesAdapter.removeMessage(ChatProgressMessage.getInstance());
    }

    @Override
    public void showAction(OnBoardingAction newAction, JsonElement newValue) {
        // Only a different action shifts current into last; the same action with a new value is
        // ignored, value included. For example, A then B gives last=A, current=B, and B again
        // changes nothing.
        if (!newAction.equals(currentAction)) {
            lastAction = currentAction;
            lastValue = currentValue;
            currentAction = newAction;
            currentValue = newValue;
        }
    }

    @Override
    public void showProgress() {
        // The guard keeps at most one progress row in the list.
        if (!messagesAdapter.containsMessage(ChatProgressMessage.getInstance())) {
            messagesAdapter.addMessage(ChatProgressMessage.getInstance());
        }
    }

    @Override
    public void showActionWithOptions(OnBoardingAction permissionAction, JsonElement value, String...options) {
        this.permissionAction = permissionAction;
        this.permissionValue = value;

        // The options are requested as permissions with request code 0 and the contacts rationale
        // string; the answer comes back through onRequestPermissionsResult.
        PermissionHelper.requestPermissions(this,
                getResourceString(StringResources.permission_on_boarding_contacts),
                0,
                options);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Each key is read only if present, so missing entries leave the values set in onCreate or
        // earlier.
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey("lastAction")) {
            lastAction = savedInstanceState.getParcelable("lastAction");
        }

        if (savedInstanceState.containsKey("currentAction")) {
            currentAction = savedInstanceState.getParcelable("currentAction");
        }

        if (savedInstanceState.containsKey("currentValue")) {
            currentValue = new JsonParser().parse(savedInstanceState.getString("currentValue"));
        }

        if (savedInstanceState.containsKey("lastValue")) {
            lastValue = new JsonParser().parse(savedInstanceState.getString("lastValue"));
        }

        if (savedInstanceState.containsKey("permissionAction")) {
            permissionAction = savedInstanceState.getParcelable("permissionAction");
        }

        if (savedInstanceState.containsKey("permissionValue")) {
            permissionValue = new JsonParser().parse(savedInstanceState.getString("permissionValue"));
        }

        // Handle manual restore of action sheet
        if (actionController != null) {
            actionController.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events are delivered only while started.
        PushEventBus.registerOnBus(ChatOnBoardingFragment.this);

        messageList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener fires on the next layout and removes itself at the end even when
                // the sheet is visible, so each onStart evaluates at most once.
                if (actionController.getActionSheetVisibility() != View.VISIBLE) {
                    try {
                        if (currentAction != null) {
                            // Refresh the last action
                            if (lastAction != null && lastAction.getType() == OnBoardingAction.ActionType.BUTTON) {
                                actionController.onActionEvaluated(lastAction, lastValue, false);
                            }

                            // A button-type last action is evaluated again first, so its step is
                            // shown before the current one is evaluated.
                            currentAction.evaluate(currentValue, actionController);
                        }
                    } catch (ChatPermissionException e) {
                        // When evaluation needs a permission, the presenter is handed the current
                        // pair directly with the flag set to true.
                        actionController.onActionEvaluated(currentAction, currentValue, true);
                    }
                    scrollToLatestMessage();
                }
                messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        PushEventBus.unregister(this);
    }

    public void onEvent(AgentEvent event) {
        // Only BRANDED events run the presenter's pending action; other agent event types are
        // ignored.
        if (event.getType() == AgentEvent.Type.BRANDED) {
            actionController.runPendingAction();
        }
    }

    /**
     * Creates a new on-boarding fragment for the given conversation.
     */
    public static ChatOnBoardingFragment newInstance(
            ChatConversation conversation,
            boolean showRecentContacts,
            OnBoardingAction action,
            String value) {

        ChatOnBoardingFragment chatContainer = new ChatOnBoardingFragment();

        // A null conversation is replaced by an empty one, so the arguments always carry a
        // conversation.
        if (conversation == null) {
            conversation = new ChatConversation();
        }

        // Create our arguments
        Bundle arguments = new Bundle();
        arguments.putParcelable("conversations", conversation);
        arguments.putBoolean("showRecentContacts", showRecentContacts);

        // Action and value are optional; when absent, onCreate falls back to a fresh
        // OnBoardingRequest and an empty JSON object, and a given value must be parseable JSON
        // text.
        if (action != null) {
            arguments.putParcelable("nextAction", action);
        }

        if (value != null) {
            arguments.putString("nextValue", value);
        }

        chatContainer.setArguments(arguments);
        return chatContainer;
    }
}
