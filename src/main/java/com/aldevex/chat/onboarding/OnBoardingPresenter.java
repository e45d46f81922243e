/*
 * Drives a chat-style onboarding flow. Each OnBoardingAction is evaluated, and dispatchAction
 * renders it by type as a chat message, a button row, a text field, an action-sheet fragment, a
 * delayed wait or a network request. User answers go through triggerEvent into an event handler,
 * which reports the next action back for dispatch, so control loops between the two until a
 * TERMINATOR hands the stored username and password to the view. Requests run on an
 * OnBoardingRequestTask, and starting one cancels the previous one. On completion the open sheet
 * is dismissed and the next action is evaluated after 350 ms. currentFragmentTag tracks the sheet
 * on screen, and smsNumber, username and password carry values between steps.
 */
package com.aldevex.chat.onboarding;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.AnimationResources;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.auth.dialog.FingerprintHelper;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.on_boarding.models.OnBoardingMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.events.AccountEvent;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ConfirmPhoneNumberFragment;
import com.aldevex.fragments.ForgotPasswordFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.LoginFragment;
import com.aldevex.fragments.MlsAccountFragment;
import com.aldevex.fragments.OnBoardingChooseAuthFragment;
import com.aldevex.fragments.OnBoardingCreateAccountFragment;
import com.aldevex.fragments.OnBoardingLoginFragment;
import com.aldevex.fragments.OnBoardingSelectMlsFragment;
import com.aldevex.fragments.SelectMlsFragment;
import com.aldevex.fragments.VerifyPhoneNumberFragment;
import com.aldevex.models.MLS;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatButtonContainer;
import com.aldevex.widgets.ChatEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both the fallback request callback and the fallback action listener, which is why this
 * is passed wherever a step supplies no callback of its own.
 */
public class OnBoardingPresenter implements OnBoardingRequestTask.OnBoardingCallback, OnBoardingAction.ActionListener
{
    /**
     * Screen contract the presenter drives. The asynchronous paths check isAttached before
     * touching the UI, so results that arrive after detach are dropped.
     */
    public interface OnBoardingView
    {
        void showMessage(ChatMessage message, int delayMs);

        void showAction(OnBoardingAction action, JsonElement currentValue);

        void showActionWithOptions(OnBoardingAction nextAction,
                                   JsonElement currentValue, String... permissions);

        void submitInput(CharSequence text, boolean bypassRequest);

        void sendCredentials(String username, String password);

        void showTypingMessage(ChatMessage message, int delayMs);

        boolean isAttached();

        void resetView();

        ChatEditText getInputField();

        void showProgress();
    }

    /**
     * Delayed runnable for WAIT_FOR_FIRST_LAUNCH_DETAILS. It is non-null only while such a wait is
     * scheduled, and the runnable clears it when it runs.
     */
    Runnable pendingAction;
    /**
     * Host view for sheet fragments. A null container is read as GONE by getActionSheetVisibility,
     * and dispatchAction checks for null before fading the background in.
     */
    FrameLayout actionSheetContainer;
    OnBoardingView view;
    FragmentManager fragmentManager;
    /**
     * Holds the most recent request task of any kind, not only login. sendRequest cancels it
     * before starting a new one.
     */
    OnBoardingRequestTask loginTask;

    /**
     * Receives button labels so that a chosen answer is echoed as the user's own chat input.
     */
    ChatEditText.ChatEditTextListener inputListener;

    /**
     * Set from request payloads in sendRequest and kept across recreation by saveState and
     * restoreState. smsNumber seeds the verify sheet, and username and password go to the view at
     * TERMINATOR.
     */
    String smsNumber;
    String password;
    String username;

    // Tag of the fragment currently shown in the action sheet.
    String currentFragmentTag;
    /**
     * Answer button row. Its view handler also runs every delayed post in this class, and
     * removeCallbacks on it cancels the pending wait.
     */
    ChatButtonContainer buttonContainer;

    /**
     * The button container is looked up in rootView but the sheet container in the activity. The
     * button row starts hidden until a user input finishes or showButtonContainer is called.
     */
    public OnBoardingPresenter(View rootView, FragmentActivity activity,
                               OnBoardingView view,
                               final ChatEditText.ChatEditTextListener inputListener) {
        this.fragmentManager = activity.getSupportFragmentManager();
        this.inputListener = inputListener;
        this.view = view;
        this.buttonContainer = rootView.findViewById(ViewIds.chat_button_container);
        buttonContainer.setVisibility(View.GONE);
        actionSheetContainer = activity.findViewById(ViewIds.action_sheet_container);
    }

    /**
     * Unchecked cast: if a fragment of another type is stored under the tag, the
     * ClassCastException surfaces at the call site. With no fragment manager, null is returned.
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T findFragment(String tag) {
        return fragmentManager != null ? (T) fragmentManager.findFragmentByTag(tag) : null;
    }

    /**
     * Handles a back or cancel request and returns true when it was consumed. A skippable user
     * input is answered with an empty string and the buttons come back; a non-skippable one
     * returns false. Otherwise, if a sheet is visible and tracked, the cancel is logged and the
     * sheet is given the first chance to handle back.
     */
    public boolean cancelAction(OnBoardingAction action) {
        if (action != null && action instanceof OnBoardingUserInput) {
            if (((OnBoardingUserInput)action).isSkippable()) {
                buttonContainer.setVisibility(View.VISIBLE);
                view.getInputField().setVisibility(View.GONE);
                // With a null listener, triggerEvent sends any follow-up request through this
                // presenter. The false flag goes to the handler, and dispatchAction adds an action
                // to the chat only when the flag it receives is true.
                triggerEvent((OnBoardingEventHandler) action, new JsonPrimitive(""),
                        null, false);
                return true;
            }
        } else if (getActionSheetVisibility() == View.VISIBLE && currentFragmentTag != null) {
            // The code only selects the analytics label. An unknown tag stays at -1 and logs
            // nothing. LoginFragment and MlsAccountFragment share the "cancel login" label.
            int actionType = -1;
            switch (currentFragmentTag) {
                case "VerifyPhoneNumberFragment":
                    actionType = 1;
                    break;
                case "ConfirmPhoneNumberFragment":
                    actionType = 0;
                    break;
                case "LoginFragment":
                    actionType = 2;
                    break;
                case "MlsAccountFragment":
                    actionType = 3;
                    break;
                case "SelectMlsFragment":
                    actionType = 4;
                    break;
            }
            switch (actionType) {
                case 0:
                    HsAnalytics.logEvent("onboarding", "cancel phone number");
                    break;
                case 1:
                    HsAnalytics.logEvent("onboarding", "cancel verification code");
                    break;
                case 2:
                case 3:
                    HsAnalytics.logEvent("onboarding", "cancel login");
                    break;
                case 4:
                    HsAnalytics.logEvent("onboarding", "cancel choose mls");
            }
            BaseDialogFragment fragment = findFragment(currentFragmentTag);
            // When onBackPressed returns true, the fragment handles back itself and stays on
            // screen, but the cancel still counts as handled. When there is no fragment or it
            // declines, the sheet is closed and the buttons and view are restored.
            if (fragment == null || !fragment.onBackPressed()) {
                dismissCurrentFragment();
                buttonContainer.showAllChildren();
                view.resetView();
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the tracked sheet, or does nothing when no sheet is tracked. After state has been
     * saved, popping the back stack is not allowed, so the fragment is removed with a state-loss
     * commit instead.
     */
    private void dismissCurrentFragment() {
        if (currentFragmentTag != null) {
            if (fragmentManager.isStateSaved()) {
                Fragment previous = fragmentManager.findFragmentByTag(currentFragmentTag);
                if (previous != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(previous);
                    transaction.commitAllowingStateLoss();
                }
            } else {
                fragmentManager.popBackStack(currentFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // ForgotPassword is added on top of the login sheet, so closing it makes LoginFragment
            // current again and keeps the dimmed background. Any other close clears the tag and
            // fades the background to transparent.
            if ("ForgotPassword".equals(currentFragmentTag)) {
                currentFragmentTag = "LoginFragment";
            } else {
                currentFragmentTag = null;
                animateBackground(false);

            }
        }
    }


    /**
     * Shared completion path, also reached from the per-sheet callbacks after they reset their
     * fragment. The input view is reset unless the next step is another request, and the current
     * sheet is closed. The next action is then evaluated after 350 ms on the button container's
     * handler.
     */
    @Override
    public void onRequestComplete(OnBoardingAction action, JsonElement currentValue,
                  OnBoardingAction nextAction) {
        if (view.isAttached()) {
            if (nextAction == null || !nextAction.getType().equals(OnBoardingAction.ActionType.REQUEST)) {
                view.resetView();
            }
            dismissCurrentFragment();

            // With no next action, a request action is continued with this presenter as listener.
            if (nextAction == null && action != null && action.getType().equals(OnBoardingAction.ActionType.REQUEST)) {
                triggerEvent((OnBoardingEventHandler) action, currentValue, this, false);
            }
            // With no next action nothing is scheduled. A non-request action that has no successor
            // ends the chain here.
            if (nextAction == null) {
                return;
            }
            buttonContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    evaluateAction(nextAction, currentValue);
                }
            }, 350);
        }
    }

    /**
     * Captures sms, email and password from an object payload before sending, so that later steps
     * can reuse them. For example, {"email":"e","password":"p"} sets username to "e" and password
     * to "p" and leaves smsNumber unchanged. Values that are not objects capture nothing.
     */
    public void sendRequest(OnBoardingAction action, JsonElement currentValue,
                     OnBoardingRequestTask.OnBoardingCallback callback) {
        if (currentValue != null && currentValue.isJsonObject()) {
            JsonObject values = currentValue.getAsJsonObject();
            if (values.has("sms")){
                smsNumber = values.get("sms").getAsString();
            }
            if (values.has("email")) {
                username = values.get("email").getAsString();
            }
            if (values.has("password")) {
                password = values.get("password").getAsString();
            }
        }
        // The previous task is cancelled before it is replaced, so loginTask always refers to the
        // latest request.
        if (loginTask != null) {
            loginTask.cancel(true);
        }
        // A null callback falls back to this presenter's onRequestComplete and onRequestFailed.
        if (callback == null) {
            callback = this;
        }
        // Prefixes the agent ids in place on the payload object before the task receives it.
        normalizeAgentKeys(currentValue);
        // The stored username and password go with every request, including ones captured in
        // earlier steps or restored from saved state.
        loginTask = new OnBoardingRequestTask(callback, currentValue, action, username, password);
        loginTask.execute();
        // The progress indicator is shown after execute, and the view's reset on completion or
        // failure takes it away again.
        view.showProgress();
    }

    /**
     * Only a NoNetworkException message is shown to the user. Any other failure passes null, and
     * showErrorMessage replaces null with the generic error_server_code_3 text.
     */
    @Override
    public void onRequestFailed(Exception e, OnBoardingAction action, JsonElement currentValue) {
        if (view.isAttached()) {
            final String message;
            if (e instanceof NoNetworkException) {
                message = e.getMessage();
            } else {
                message = null;
            }
            showErrorWithRetry(action, currentValue, message);
        }
    }

    /**
     * Shows an error bubble with one Retry button built on nextAction. A tap echoes the label and
     * then triggers that button with the original value and no listener. The button row is hidden
     * and revealed after 350 ms, the same delay the error message is given.
     */
    void showErrorWithRetry(final OnBoardingAction nextAction,
                                    final JsonElement currentValue,
                                    String messageText) {
        Resources res = BaseApplication.getAppResources();
        showErrorMessage(messageText);
        List<ChatButton> buttons = new ArrayList<>();
        buttons.add(new ChatButton(res.getString(StringResources.retry), nextAction));
        buttonContainer.setButtons(buttons, new ChatButtonContainer.ButtonClickListener() {
            @Override
            public void onButtonClicked(ChatButton button) {
                buttonContainer.clear(); // Clear the retry button.
                inputListener.submitInput(button.getLabel(), false);
                triggerEvent(button, currentValue, null, true);
            }
        });
        buttonContainer.hideAllChildren();
        buttonContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonContainer.showAllChildren();
            }
        }, 350);
    }

    /**
     * A missing container reads as GONE, so cancelAction then acts as if no sheet were shown.
     */
    public int getActionSheetVisibility() {
        return actionSheetContainer != null ? actionSheetContainer.getVisibility() : View.GONE;
    }

    /**
     * Fades the sheet background between transparent and translucent_black over 300 ms, but only
     * when a background drawable is set. Showing also makes the container visible. Hiding only
     * fades the color and leaves the visibility as it was.
     */
    protected void animateBackground(boolean show) {
        if (actionSheetContainer.getBackground() != null) {
            BaseApplication ctx = BaseApplication.getApp();
            int colorFrom = ContextCompat.getColor(ctx,show ?
                    android.R.color.transparent : ColorResources.translucent_black);
            int colorTo = ContextCompat.getColor(ctx, show ?
                    ColorResources.translucent_black : android.R.color.transparent);
            ValueAnimator colorAnimation = ValueAnimator.ofObject(
                    new ArgbEvaluator(),
                    colorFrom, colorTo);
            colorAnimation.setDuration(300);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // ArgbEvaluator yields each step as a boxed ARGB Integer, which is unboxed
                    // here to set the color.
                    actionSheetContainer.setBackgroundColor(
                            (Integer) animator.getAnimatedValue());
                }
            });
            colorAnimation.start();
        }
        if (show) {
            actionSheetContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fallback listener: it dispatches with a null step listener, so the buttons and messages that
     * follow report their follow-up requests back to this presenter.
     */
    @Override
    public void onActionEvaluated(final OnBoardingAction action, final JsonElement currentValue, boolean dispatch) {
        dispatchAction(action, currentValue, null, dispatch);
    }

    /**
     * The keys must match restoreState. The three fields are stored as they are, and nulls restore
     * as null.
     */
    public void saveState(Bundle bundle) {
        bundle.putString("smsNumber", smsNumber);
        bundle.putString("password", password);
        bundle.putString("username", username);
    }

    public void restoreState(Bundle bundle) {
        smsNumber = bundle.getString("smsNumber");
        password = bundle.getString("password");
        username = bundle.getString("username");
    }

    /**
     * Evaluates the action with this presenter as listener. A ChatPermissionException carries the
     * action and value to resume, and the view shows them together with the permissions required.
     */
    void evaluateAction(OnBoardingAction action, JsonElement currentValue) {
        try {
            action.evaluate(currentValue, this);
        } catch (ChatPermissionException e) {
            view.showActionWithOptions(e.getCurrentAction(), e.getCurrentValue(), e.getPermissions());
        }
    }

    // Prefixes the mls and agent ids and fills in the combined mls-agent value.
    private void normalizeAgentKeys(JsonElement value) {
        // Only the first element of an array-valued "agent" field is changed; any other shape is
        // left alone. For example, [{"mls":"12","agent":"7","mls-agent":""}] becomes mls "mls:12",
        // agent "a:7" and mls-agent "mls:12.a:7".
        if (value != null && value.isJsonObject() && value.getAsJsonObject().has("agent")
                && value.getAsJsonObject().get("agent").isJsonArray()) {
            JsonArray agent = value.getAsJsonObject().get("agent").getAsJsonArray();
            String mlsCode = null;
            String agentId = null;
            if (agent.size() != 0 && agent.get(0).isJsonObject()) {
                JsonObject user = agent.get(0).getAsJsonObject();
                if (user.has("mls")) {
                    JsonElement element = user.get("mls");
                    if (element.isJsonPrimitive()) {
                        mlsCode = element.getAsString();
                        // Values that already carry the prefix are kept as they are, so running
                        // this twice changes nothing.
                        if (!mlsCode.startsWith("mls:")) {
                            mlsCode = String.format("mls:%s", mlsCode);
                            user.add("mls", new JsonPrimitive(mlsCode));
                        }
                    }
                }

                if (user.has("agent")) {
                    JsonElement element = user.get("agent");
                    if (element.isJsonPrimitive()) {
                        agentId = element.getAsString();
                        if (!agentId.startsWith("a:")) {
                            agentId = String.format("a:%s", agentId);
                            user.add("agent", new JsonPrimitive(agentId));
                        }
                    }
                }
                // mls-agent is rebuilt only when that key already exists, is missing either
                // prefix, and both ids were read as primitives. Otherwise it keeps its value.
                if (user.has("mls-agent")) {
                    JsonElement element = user.get("mls-agent");
                    if (element.isJsonPrimitive()) {
                        String mlsAgent = element.getAsString();
                        if ((!mlsAgent.contains("a:") || !mlsAgent.contains("mls:")) &&
                                mlsCode != null && agentId != null) {
                            mlsAgent = String.format("%s.%s", mlsCode, agentId);
                            user.add("mls-agent", new JsonPrimitive(mlsAgent));
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes a user answer to an event handler. A request handler receives the caller's listener
     * directly. Any other handler receives a wrapper: a next request goes to the caller's
     * listener, or to this presenter when there is none, and any other next action is dispatched
     * with the listener passed along. This is how the sheet callbacks end up sending requests with
     * their own result callbacks.
     */
    void triggerEvent(final OnBoardingEventHandler eventHandler, final JsonElement currentValue,
                      final OnBoardingAction.ActionListener listener,
                      final boolean dispatch) {
        try {
            if (eventHandler instanceof OnBoardingRequest) {
                eventHandler.onEvent(currentValue, listener, dispatch);
            } else {
                eventHandler.onEvent(currentValue, new OnBoardingAction.ActionListener() {
                    @Override
                    public void onActionEvaluated(OnBoardingAction nextAction, JsonElement currentValue, boolean dispatch) {
                        if (nextAction instanceof OnBoardingRequest) {
                            if (listener != null) {
                                listener.onActionEvaluated(nextAction, currentValue, dispatch);
                            } else {
                                OnBoardingPresenter.this.onActionEvaluated(nextAction, currentValue, dispatch);
                            }
                        } else {
                            dispatchAction(nextAction, currentValue, listener, dispatch);
                        }
                    }
                }, dispatch);
            }

        } catch (ChatPermissionException ex) {
            // When onboarding must restart, the session error is shown with a Retry button holding
            // a new OnBoardingRequest and an empty object. Any other permission failure offers a
            // Retry that repeats this exact call.
            if (ex.shouldRestartOnBoarding()) {
                Resources res = BaseApplication.getAppResources();
                showErrorWithRetry(new OnBoardingRequest(), new JsonObject(),
                        res.getString(StringResources.on_boarding_session_error_message));
            } else {
                ex.printStackTrace();
                showRetryButton(eventHandler, currentValue, listener, dispatch);
            }
        }
    }

    /**
     * Renders one action according to its type. A true dispatch first adds the action to the chat
     * view, and the given listener is passed on to every follow-up triggered from here.
     */
    void dispatchAction(final OnBoardingAction action, final JsonElement currentValue,
                        final OnBoardingAction.ActionListener listener,
                        boolean dispatch) {
        if (dispatch) {
            view.showAction(action, currentValue);
        }
        switch (action.getType()) {
            case BUTTON:
                // A tap hides the row, echoes the label as the user's answer, then triggers the
                // tapped button with this step's value and listener.
                buttonContainer.setButtonType(0);
                buttonContainer.setButtons(((OnBoardingButtons) action).getButtons(), new ChatButtonContainer.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(ChatButton button) {
                        buttonContainer.hideAllChildren();
                        inputListener.submitInput(button.getLabel(), false);
                        triggerEvent(button, currentValue, listener, true);
                    }
                });
                break;
            // The previous sheet is closed first, which may fade the background out, before the
            // auth chooser fades it back in.
            case CHOOSE_AUTH_TYPE:
                if (view.isAttached()) {
                    dismissCurrentFragment();
                    if (actionSheetContainer != null) {
                        animateBackground(true);
                    }
                    showChooseAuth(action, currentValue);
                }
                break;
            case MESSAGE:
                final OnBoardingMessage message = (OnBoardingMessage) action;
                message.setSentTime(new Date());
                // The typing delay is 400 ms for at most 100 characters and 1000 ms above that,
                // plus 350 ms. For example, a 120-character message waits 1350 ms before its
                // handler is triggered with dispatch true.
                int delayMs = message.getCharacterCount() > 100 ? 1000 : 400;
                delayMs += 350;
                view.showTypingMessage((ChatMessage)action, delayMs);
                buttonContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        triggerEvent((OnBoardingEventHandler) message, currentValue, listener, true);
                    }
                }, delayMs);
                break;
            // BROKER_LOGIN opens a dialog rather than a sheet, so the background is not dimmed for
            // it. Every other sheet type dims it, provided the container exists.
            case ACTION_SHEET:
                dismissCurrentFragment();
                buttonContainer.hideAllChildren();
                final OnBoardingActionSheet sheet = (OnBoardingActionSheet) action;
                if (view.isAttached()) {
                    if (actionSheetContainer != null && sheet.getSheetType() != OnBoardingActionSheet.ActionSheetType.BROKER_LOGIN) {
                        animateBackground(true);
                    }
                    switch (sheet.getSheetType()) {
                        case VERIFY:
                            showVerifyPhoneNumber(action);
                            break;
                        case CONFIRM:
                            showConfirmPhoneNumber(action, currentValue);
                            break;
                        case LOGIN:
                            showLogin(action, currentValue);
                            break;
                        case CHOOSE_MLS:
                            showChooseMls(action);
                            break;
                        case MLS_CREDENTIALS:
                            showMlsCredentials(action, currentValue);
                            break;
                        case BROKER_LOGIN:
                            showBrokerLogin(action, currentValue);
                            break;
                        case CREATE_ACCOUNT:
                            showCreateAccount(action, currentValue);
                            break;
                    }
                }
                break;
            case STACKED_BUTTONS:
                buttonContainer.setButtonType(1);
                buttonContainer.setButtons(((OnBoardingStackedButtons) action).getButtons(), new ChatButtonContainer.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(ChatButton button) {
                        buttonContainer.hideAllChildren();
                        inputListener.submitInput(button.getLabel(), false);
                        triggerEvent(button, currentValue, listener, true);
                    }
                });
                break;
            case USER_INPUT:
                showUserInput(action);
                break;
            // Ends the flow by giving the view the credentials captured in sendRequest, which may
            // have been restored from saved state.
            case TERMINATOR:
                view.sendCredentials(username, password);
                break;
            // A request reached here always uses this presenter as its callback, so the result
            // comes back through onRequestComplete or onRequestFailed.
            case REQUEST:
                sendRequest(action, currentValue, this);
                break;
            // Only one wait is kept, and a new one cancels the runnable already scheduled. After
            // getWaitSeconds (3 gives 3000 ms), or earlier through runPendingAction, it resets the
            // view and triggers the action, but only if the view is still attached.
            case WAIT_FOR_FIRST_LAUNCH_DETAILS:
                view.showProgress();
                if (pendingAction != null) {
                    buttonContainer.removeCallbacks(pendingAction);
                }
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        pendingAction = null;
                        if (view.isAttached()){
                            view.resetView();
                            triggerEvent((OnBoardingEventHandler) action, currentValue, listener, true);
                        }
                    }
                };
                buttonContainer.postDelayed(pendingAction,
                        TimeUnit.SECONDS.toMillis(((OnBoardingWaitForFirstLaunch)action).getWaitSeconds()));
                break;
        }
    }

    /**
     * Runs the wait at once and first removes the scheduled copy so it cannot fire a second time.
     * The runnable sets pendingAction to null itself.
     */
    public void runPendingAction() {
        if (pendingAction != null) {
            buttonContainer.removeCallbacks(pendingAction);
            pendingAction.run();
        }
    }

    /**
     * Closes any open sheet, then posts a message from the onboarding participant with a random
     * id, 350 ms late. Null or empty text falls back to error_server_code_3.
     */
    void showErrorMessage(String messageText) {
        dismissCurrentFragment();
        Resources res = BaseApplication.getAppResources();
        ChatMessage message = new ChatMessage(ChatService.getOnBoardingParticipant(),
                TextUtils.isEmpty(messageText) ? res.getString(StringResources.error_server_code_3) : messageText , UUID.randomUUID().toString(), new Date());
        view.showMessage(message, 350);
    }

    /**
     * Unlike showErrorWithRetry, this Retry button carries no action. A tap repeats triggerEvent
     * with the same handler, value, listener and dispatch flag.
     */
    void showRetryButton(final OnBoardingEventHandler eventHandler,
                         final JsonElement currentValue,
                         final OnBoardingAction.ActionListener listener,
                         final boolean dispatch) {
        Resources res = BaseApplication.getAppResources();
        showErrorMessage(null);
        List<ChatButton> buttons = new ArrayList<>();
        buttons.add(new ChatButton(res.getString(StringResources.retry)));
        buttonContainer.setButtons(buttons, new ChatButtonContainer.ButtonClickListener() {
            @Override
            public void onButtonClicked(ChatButton button) {
                buttonContainer.clear();
                inputListener.submitInput(button.getLabel(), false);
                triggerEvent(eventHandler, currentValue, listener, dispatch);
            }
        });
        buttonContainer.hideAllChildren();
        buttonContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonContainer.showAllChildren();
            }
        }, 350);

    }

    /**
     * Clears the captured credentials and the saved requestPhone, then shows the chooser, reusing
     * a fragment found by its tag. A null auth type triggers again with the current value and
     * dispatch false. A non-null type is sent as a string primitive with dispatch true.
     */
    private void showChooseAuth(final OnBoardingAction action, final JsonElement currentValue) {
        previousCleanup();
        OnBoardingChooseAuthFragment chooseAuthFragment = findFragment(OnBoardingChooseAuthFragment.TAG);
        if (chooseAuthFragment == null) {
            chooseAuthFragment = OnBoardingChooseAuthFragment.newInstance();
        }
        chooseAuthFragment.setListener(new OnBoardingChooseAuthFragment.AuthTypeListener() {
            @Override
            public void onAuthTypeSelected(String authType) {
                if (view.isAttached()) {
                    JsonElement value = currentValue;
                    if(authType != null){
                        value = new JsonPrimitive(authType);
                    }
                    triggerEvent((OnBoardingEventHandler) action,  value,
                            null, authType != null);
                }
            }
        });
        showFragment(chooseAuthFragment, OnBoardingChooseAuthFragment.TAG);
    }

    /**
     * A new fragment is seeded with the smsNumber captured by earlier requests. Both callback
     * paths clear the fragment's loading state. A failure is shown inside the sheet, using the
     * exception's message or problem_confirming_phone_number when there is none.
     */
    private void showVerifyPhoneNumber(final OnBoardingAction action) {
        VerifyPhoneNumberFragment onBoardingVerify = findFragment("VerifyPhoneNumberFragment");
        if (onBoardingVerify == null) {
            onBoardingVerify = VerifyPhoneNumberFragment.newInstance(smsNumber);
        }
        OnBoardingRequestTask.OnBoardingCallback callback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onRequestComplete(OnBoardingAction nextAction, JsonElement currentValue, OnBoardingAction eventAction) {
                VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");
                if (fragment != null) {
                    fragment.hideLoading();
                }
                OnBoardingPresenter.this.onRequestComplete(nextAction, currentValue, eventAction);
            }

            @Override
            public void onRequestFailed(Exception e, OnBoardingAction nextAction, JsonElement currentValue) {
                if (view.isAttached()) {
                    view.resetView();
                    VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");
                    if (fragment != null) {
                        fragment.hideLoading();
                        String message = e != null && !TextUtils.isEmpty(e.getMessage()) ?
                                e.getMessage() : fragment.getString(StringResources.problem_confirming_phone_number);
                        fragment.showError(message);
                    }
                }
            }
        };
        onBoardingVerify.setListener(new VerifyPhoneNumberListener(this, action, callback));
        showFragment(onBoardingVerify, "VerifyPhoneNumberFragment");
    }

    /**
     * Always builds a new login fragment from currentValue instead of reusing one by tag. The
     * login callback resets the fragment's status, goes on to onRequestComplete and logs the
     * login, while a failure is shown in the sheet. The forgot-password link is the only login
     * event handled here.
     */
    void showLogin(final OnBoardingAction action, final JsonElement currentValue) {
        OnBoardingLoginFragment login = OnBoardingLoginFragment.newInstanceFromJson(currentValue);
        OnBoardingRequestTask.OnBoardingCallback loginCallback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onRequestComplete(OnBoardingAction nextAction, JsonElement currentValue,
                          OnBoardingAction eventAction) {
                OnBoardingLoginFragment login = findFragment("LoginFragment");
                if (login != null) {
                    login.resetLoginStatus();
                }
                OnBoardingPresenter.this.onRequestComplete(nextAction, currentValue, eventAction);
                HsAnalytics.logEvent("onboarding", "log in");
            }

            @Override
            public void onRequestFailed(Exception e, OnBoardingAction nextAction, JsonElement currentValue) {
                if (view.isAttached()) {
                    view.resetView();
                    OnBoardingLoginFragment login = findFragment("LoginFragment");
                    if (login != null) {
                        login.resetLoginStatus();
                        login.showError(e.getMessage());
                    }
                }
            }
        };
        login.setListener(new OnBoardingLoginListener(this, action, loginCallback));
        login.setLoginListener(new LoginFragment.LoginListener() {
            @Override
            public void onForgotPassword() {
                if (view.isAttached()) {
                    showForgotPassword();
                }
            }

            @Override
            public void onChatRequired(OnBoardingAction action) {

            }

            @Override
            public void onLoginSuccess() {

            }
        });
        showFragment(login, "LoginFragment");
    }

    /**
     * Reuses an existing ForgotPassword fragment if there is one. showFragmentAt makes it the
     * current tag, and closing it makes LoginFragment current again.
     */
    void showForgotPassword() {
        ForgotPasswordFragment forgotPassword = findFragment("ForgotPassword");
        if (forgotPassword == null) {
            forgotPassword = ForgotPasswordFragment.newInstance(true);
        }
        // Added on top of the login sheet instead of replacing it.
        showFragmentAt(forgotPassword, "ForgotPassword", false);    }

    /**
     * A new fragment is pre-filled from an object value if one is given. Submissions go through
     * ConfirmPhoneNumberListener and ConfirmPhoneNumberCallback to sendRequest with
     * requestCallback. That callback resets the submit state and shows a failure in the sheet,
     * falling back to problem_with_phone_number.
     */
    private void showConfirmPhoneNumber(final OnBoardingAction action,
                                        final JsonElement currentValue) {
        ConfirmPhoneNumberFragment confirmPhoneNumber = findFragment("ConfirmPhoneNumberFragment");
        if (confirmPhoneNumber == null) {
            if (currentValue != null && currentValue.isJsonObject()) {
                confirmPhoneNumber = ConfirmPhoneNumberFragment.fromJson(currentValue.getAsJsonObject());
            } else {
                confirmPhoneNumber = ConfirmPhoneNumberFragment.newInstance();
            }
        }
        OnBoardingRequestTask.OnBoardingCallback requestCallback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onRequestComplete(OnBoardingAction nextAction, JsonElement currentValue, OnBoardingAction eventAction) {
                ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
                if (fragment != null) {
                    fragment.resetSubmit();
                }
                OnBoardingPresenter.this.onRequestComplete(nextAction, currentValue, eventAction);
            }

            @Override
            public void onRequestFailed(Exception e, OnBoardingAction nextAction, JsonElement currentValue) {
                if (view.isAttached()) {
                    view.resetView();
                    ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
                    if (fragment != null) {
                        fragment.resetSubmit();
                        String message = e != null && !TextUtils.isEmpty(e.getMessage()) ?
                                e.getMessage() : fragment.getString(StringResources.problem_with_phone_number);
                        fragment.showError(message);
                    }
                }
            }
        };
        confirmPhoneNumber.setListener(new ConfirmPhoneNumberListener(this, action, requestCallback));
        showFragment(confirmPhoneNumber, ConfirmPhoneNumberFragment.TAG);
    }

    /**
     * Clears any stored credentials before showing the sheet. On submit it records the login,
     * username and password in CredentialStore. On API 23 and above, when fingerprint is
     * available, it enables fingerprint and restores the session. It then triggers the action with
     * an {agent, auth} object.
     */
    void showMlsCredentials(final OnBoardingAction action, final JsonElement currentValue) {
        JsonObject data = null;
        if (currentValue != null && currentValue.isJsonObject()) {
            data = currentValue.getAsJsonObject();
        }
        CredentialStore.clearCredentials();
        MlsAccountFragment fragment = MlsAccountFragment.newInstance(data);
        fragment.setCredentialsListener(new MlsAccountFragment.CredentialsListener() {
            @Override
            public void onCredentials(String agent, String auth) {
                if (view.isAttached()) {
                    final MlsAccountFragment fragment = findFragment("MlsAccountFragment");
                    if (fragment != null) {
                        fragment.hideKeyboard();
                    }
                    CredentialStore.recordLastLogin();
                    CredentialStore.saveUsername(agent);
                    CredentialStore.getInstance().setPassword(auth);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && FingerprintHelper.isFingerprintAvailable()) {
                        CredentialStore.enableFingerprint();
                        CredentialStore.restoreSession();
                    }
                    JsonObject creds = new JsonObject();
                    creds.add("agent", new JsonPrimitive(agent));
                    creds.add("auth", new JsonPrimitive(auth));
                    triggerEvent((OnBoardingEventHandler) action, creds, null, true);
                    HsAnalytics.logEvent("onboarding", "log in mls");
                }
            }
        });
        showFragment(fragment, "MlsAccountFragment");
    }

    /**
     * Shown as a dialog through FragmentNavigator rather than in the sheet container, so
     * currentFragmentTag is not changed and cancelAction does not see it.
     */
    void showBrokerLogin(final OnBoardingAction action, final JsonElement currentValue) {
        AccountDialogFragment fragment = AccountDialogFragment.newInstance(new AccountEvent(2, 0));
        FragmentNavigator.showDialog(fragmentManager, fragment);
    }

    /**
     * Reuses a fragment found by tag. The chosen id is sent as a string primitive, so id 42
     * becomes "42". The analytics event is logged even when the view has detached.
     */
    void showChooseMls(final OnBoardingAction action) {
        OnBoardingSelectMlsFragment chooseMls = findFragment("SelectMlsFragment");
        if (chooseMls == null) {
            chooseMls = OnBoardingSelectMlsFragment.newInstance(true);
        }
        chooseMls.setSelectionListener(new SelectMlsFragment.MlsSelectionListener() {
            @Override
            public void onMlsSelected(MLS mls) {
                OnBoardingSelectMlsFragment fragment = findFragment("SelectMlsFragment");
                if (fragment != null) {
                    fragment.hideKeyboardOnSelect();
                }
                HsAnalytics.logEvent("onboarding", "choose mls", mls.getName());
                if (view.isAttached()) {
                    JsonElement mlsId = new JsonPrimitive(String.valueOf(mls.getId()));
                    triggerEvent((OnBoardingEventHandler) action, mlsId, null, true);
                }
            }
        });
        showFragment(chooseMls, "SelectMlsFragment");
    }

    /**
     * A new fragment is pre-filled from an object value if one is given. Submissions go through
     * CreateAccountListener and CreateAccountCallback to sendRequest with this callback. That
     * callback clears the loading state and shows a failure in the sheet, falling back to
     * problem_with_account_info.
     */
    private void showCreateAccount(final OnBoardingAction action,
                           final JsonElement currentValue) {
        OnBoardingCreateAccountFragment create = findFragment(OnBoardingCreateAccountFragment.TAG);
        if (create == null) {
            if (currentValue != null && currentValue.isJsonObject()) {
                create = OnBoardingCreateAccountFragment.newInstanceFromJson(currentValue.getAsJsonObject());
            } else {
                create = OnBoardingCreateAccountFragment.newInstance();
            }
        }
        OnBoardingRequestTask.OnBoardingCallback callback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onRequestComplete(OnBoardingAction nextAction, JsonElement currentValue, OnBoardingAction eventAction) {
                OnBoardingCreateAccountFragment fragment = findFragment(OnBoardingCreateAccountFragment.TAG);
                if (fragment != null) {
                    fragment.hideLoading();
                }
                OnBoardingPresenter.this.onRequestComplete(nextAction, currentValue, eventAction);
            }

            @Override
            public void onRequestFailed(Exception e, OnBoardingAction nextAction, JsonElement currentValue) {
                if (view.isAttached()) {
                    view.resetView();
                    OnBoardingCreateAccountFragment fragment = findFragment(OnBoardingCreateAccountFragment.TAG);
                    if (fragment != null) {
                        fragment.hideLoading();
                        String message = e != null && !TextUtils.isEmpty(e.getMessage()) ?
                                e.getMessage() : fragment.getString(StringResources.problem_with_account_info);
                        fragment.showError(message);
                    }
                }
            }
        };
        create.setListener(new CreateAccountListener(this, action, callback));
        showFragment(create, OnBoardingCreateAccountFragment.TAG);
    }

    /**
     * Replaces the button row with the text field, configured from the action, and opens the
     * keyboard. On a valid submit, text that passes PhoneUtils.isValidPhoneNumber is formatted and
     * saved as requestPhone, and four digits are logged as a verification code. The view receives
     * the formatted string, while the handler receives the raw text. Invalid text keeps the field
     * open and posts invalid_input.
     */
    void showUserInput(final OnBoardingAction action) {
        final OnBoardingUserInput input = (OnBoardingUserInput)action;
        dismissCurrentFragment();
        buttonContainer.hideAllChildren();
        buttonContainer.setVisibility(View.GONE);
        final ChatEditText editText = view.getInputField();
        editText.setVisibility(View.VISIBLE);
        editText.setKeyboardType(input.getKeyboardType(), input.getKeyboardVariant());
        editText.setValidation(input.getValidation());
        editText.setHint(input.getHint());
        editText.hideToggle();
        editText.setChatEditTextListener(new ChatEditText.ChatEditTextListener() {
            @Override
            public void submitInput(CharSequence text, boolean continueKeyboardFlow) {
                if (editText.isValid()) {
                    String inputString = text.toString();
                    if (PhoneUtils.isValidPhoneNumber(inputString, true)) {
                        inputString = PhoneUtils.formatPhoneNumber(inputString);
                        HsAnalytics.logEvent("onboarding", "submit phone number");
                        SharedPreferences prefs = BaseApplication.getPreferences();
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("requestPhone", inputString);
                        edit.apply();
                    } else if (inputString.length() == 4 && TextUtils.isDigitsOnly(inputString)){
                        HsAnalytics.logEvent("onboarding", "submit verification code");
                    }

                    view.submitInput(inputString, continueKeyboardFlow);
                    buttonContainer.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                    ViewUtils.toggleKeyboardDelayed(editText.getContext(), editText, false, 0);
                    JsonElement next = new JsonPrimitive(text.toString());
                    triggerEvent((OnBoardingEventHandler)action, next, null, true);
                } else {
                    showErrorMessage(editText.getContext().getString(StringResources.invalid_input));
                }
            }

            @Override
            public void onToggleClicked() {

            }
        });
        editText.requestFocus();
        ViewUtils.toggleKeyboardDelayed(editText.getContext(), editText, true, 0);
    }

    /**
     * Forgets the captured username and password and the saved requestPhone, so a new auth choice
     * starts empty. smsNumber is kept.
     */
    private void previousCleanup() {
        username = null;
        password = null;
        SharedPreferences prefs = BaseApplication.getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("requestPhone");
        edit.apply();
    }

    private void showFragment(BaseDialogFragment fragment, String tag) {
        showFragmentAt(fragment, tag, true);
    }

    /**
     * Records the tag as current, then replaces or adds the fragment in the sheet container under
     * that tag. It pushes a back-stack entry with the same name, which dismissCurrentFragment pops
     * inclusively. The state-loss commit allows this to run after state has been saved.
     */
    private void showFragmentAt(BaseDialogFragment fragment, String tag, boolean replace) {
        currentFragmentTag = tag;
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(AnimationResources.fragment_slide_up, AnimationResources.fragment_slide_down,
                AnimationResources.fragment_slide_up, AnimationResources.fragment_slide_down);
        if (replace) {
            ft.replace(ViewIds.action_sheet_container, fragment, tag);
        } else {
            ft.add(ViewIds.action_sheet_container, fragment, tag);
        }
        ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();
    }


    /**
     * Brings back the button row hidden by the constructor or by a user input step.
     */
    public void showButtonContainer() {
        buttonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Public entry that sends an outside action and its value through evaluateAction, using the
     * same permission handling.
     */
    public void handleAction(OnBoardingAction cardAction, JsonElement value) {
        evaluateAction(cardAction, value);
    }
}
