/*
 * Shows one chat conversation in a dialog fragment, with a RecyclerView of messages, a contact bar
 * for picking recipients, an input field and an optional agent-branding bar. ConversationLoadTask
 * does the loading, and its onConversationLoaded callback replaces the adapter's messages,
 * positions the list and refreshes the header. Scroll-to-top paging, push events and participant
 * changes each start a new load. Sending goes through submitInput, which checks participants,
 * sometimes through a verification dialog, before prepareAndSendMessage and postMessage hand the
 * message to MessageSendTask; send results return as ChatConversationEvents handled in
 * onEventMainThread. The conversation field is shared state that many callbacks replace, and the
 * event subscription and sync scheduler are registered in onResume and released in onPause.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ChatSyncScheduler;
import com.aldevex.chat.ContactsHelper;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.adapters.ChatMessageViewHolder;
import com.aldevex.chat.adapters.ContactsListAdapter;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.ContactVerifyTask;
import com.aldevex.chat.tasks.ConversationLoadTask;
import com.aldevex.chat.tasks.MarkReadTask;
import com.aldevex.chat.tasks.MessageSendTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.TextLabel;
import com.aldevex.models.Agent;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.AgentTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.viewmodel.AskForReviewPreferences;
import com.aldevex.widgets.ChatContactBar;
import com.aldevex.widgets.ChatEditText;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import timber.log.Timber;

/**
 * Implements several listener interfaces, so the contact bar, input field, load task, message rows
 * and verification dialog all call back into this one fragment, which keeps the current
 * conversation and the adapter in step.
 */
public class ChatMessageFragment extends BaseDialogFragment
        implements ChatContactBar.ContactBarListener, ChatEditText.ChatEditTextListener,
        ConversationLoadTask.ConversationLoadListener, ChatMessageViewHolder.MessageClickListener,
        ContactVerificationFragment.VerificationListener {
    /**
     * Also returned by getDialogTag as the tag this dialog is shown under.
     */
    public static final String TAG = ChatMessageFragment.class.getSimpleName();
    /**
     * Most recently started load task. Most callers start a new load only when
     * TaskUtils.cancelIfRunning on it with false returns false; loadConversationForParticipants
     * instead calls it with true and then always starts a new load.
     */
    protected ConversationLoadTask conversationLoadTask;
    /**
     * Current conversation. The recent-contacts list, participant changes, message sending and
     * onConversationLoaded all replace or change it, so callbacks read this field when they run
     * rather than keeping their own reference.
     */
    protected ChatConversation conversation;
    /**
     * Backs the message list; getMessageCount reads its item count, which is also the count passed
     * to each new ConversationLoadTask.
     */
    protected ChatMessageAdapter messagesAdapter;
    protected View rootView;
    /**
     * Slid up and down by translationY in animateNewMessageIndicator; tapping it scrolls to the
     * newest message.
     */
    protected View newMessageIndicator;
    /**
     * Its top margin is animated by animateAgentInfoContainer. findViewById can leave it null, and
     * both animateAgentInfoContainer and showAgentInfo check for that.
     */
    protected View agentInfoContainer;
    protected ListView autocompleteList;
    protected RecyclerView messageList;
    protected ChatContactBar contactBar;
    /**
     * True when the fragment was opened to share the app. It is read from the arguments only on a
     * fresh creation and cleared once a message is saved successfully.
     */
    protected boolean shareThisApp;
    protected ChatService chatService;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed on every scroll-state change and after loads. When it equals the last index,
     * layout changes keep the list pinned to the newest message.
     */
    protected int lastVisiblePosition;
    protected ChatEditText editText;
    protected AgentTask agentLookupTask;
    protected ContactVerifyTask contactVerifyTask;
    /**
     * Read from the arguments in onCreate. When true, a conversation without an id skips the
     * editable new-message header in updateHeaderBar.
     */
    protected boolean fromLdp;

    /**
     * Shortcut for newInstanceWithOptions with fromLdp and isShareThisApp both false.
     */
    public static ChatMessageFragment newInstance(ChatConversation conversation, boolean showRecentContacts) {
        return newInstanceWithOptions(conversation, showRecentContacts, false, false);
    }

    /**
     * Returns 0 before the adapter exists, so scrollToLatestMessage, the paging check and the load
     * tasks can call it at any point in the lifecycle.
     */
    protected int getMessageCount() {
        if (messagesAdapter != null) {
            return messagesAdapter.getItemCount();
        } else {
            return 0;
        }
    }

    /**
     * Passes scrollToBottom false, so the automatic scroll-to-newest overrides in
     * BottomAnchoredLayoutManager do nothing here; a subclass can override this factory to change
     * that.
     */
    protected LinearLayoutManager createLayoutManager(Context c) {
        return new BottomAnchoredLayoutManager(c, false);
    }

    @Override
    public int getDefaultThemeId() {
        return ViewIds.chat_message_container;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return StringResources.chat_title;
    }
    
    /**
     * Clearing the service's home annotation on cancel keeps a later chat from building a property
     * draft from it in addPropertyDraftMessage or loadConversationForParticipants.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ChatService.getInstance().setHomeAnnotation(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the ChatService singleton that the rest of the fragment uses through this field.
        chatService = ChatService.getInstance();
        BaseApplication.getApp();
        Bundle args = getArguments();

        // Only fromLdp is read here; the conversation and the other options are read in
        // createDialogView.
        if (args != null) {
            fromLdp = args.getBoolean("fromLdp");
        }
    }

    /**
     * An authentication failure with an attached activity sends the user to onboarding. Any other
     * error, or an authentication failure while detached, hides the input and list behind the
     * error view. That branch uses rootView, editText and messageList, so it depends on
     * createDialogView having already run.
     */
    @Override
    public void onError(Exception ex) {
        if (ex instanceof ChatAuthenticationException && getActivity() != null) {
            ChatService.startOnboarding(getActivity(), (ChatAuthenticationException) ex, true);
        } else {
            rootView.findViewById(ViewIds.error_view).setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            messageList.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only deep-link annotation events. A null annotation shows an unavailable-property
     * dialog. Otherwise the listing details activity opens with the annotation and its details
     * JSON URL, using request code 51.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AnnotationEvent event) {
        if (event.getType() == AnnotationEvent.Type.DeepLink) {
            if (event.getAnnotation() == null) {
                showMessageDialog("Property Unavailable",
                        "We're sorry. We cannot show you more details on this property at this time.", false);
            } else if (getActivity() != null) {
                HomeAnnotation ha = event.getAnnotation();
                Intent i = new Intent(getActivity(), ListingDetailsActivity.class);
                i.putExtra("com.aldevex.URL", ha.getDetailsJsonUrl());
                i.putExtra("com.aldevex.ANNOTATION", ha);
                startActivityForResult(i, 51);
            }
        }
    }

    @Override
    public void onPause() {
        // Reverses onResume: it cancels the agent lookup, unsubscribes from push events, sets an
        // empty current conversation id in PushPreferences and stops periodic sync.
        super.onPause();
        TaskUtils.cancelIfRunning(agentLookupTask, true);
        PushPreferences.unregisterEventSubscription(this, false);
        PushPreferences.setCurrentConversationId("");
        ChatSyncScheduler.getInstance().stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the open conversation's id with PushPreferences only when a conversation exists.
        // The sync scheduler is then started, this conversation's notification cancelled and push
        // events subscribed; onPause undoes each of these steps.
        if (conversation != null) {
            PushPreferences.setCurrentConversationId(conversation.getId());
        }
        ChatSyncScheduler.getInstance().start();
        PushPreferences.cancelConversationNotification(getActivity(), conversation);
        PushPreferences.registerEventSubscription(this, false);
    }

    /**
     * A null conversation is replaced by an empty placeholder conversation, so createDialogView
     * always reads a non-null one from the arguments. All four options travel in the arguments
     * bundle, which Android keeps when it re-creates the fragment.
     */
    public static ChatMessageFragment newInstanceWithOptions(ChatConversation conversation, boolean showRecentContacts,
            boolean fromLdp, boolean isShareThisApp) {
        ChatMessageFragment frag = new ChatMessageFragment();
        if (conversation == null) {
            conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(true);
        }

        Bundle args = new Bundle();
        args.putParcelable("conversations", conversation);
        args.putBoolean("showRecentContacts", showRecentContacts);
        args.putBoolean("fromLdp", fromLdp);
        args.putBoolean("isShareThisApp", isShareThisApp);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Picks one of three header states and posts the matching TextLabel on PushEventBus. The
     * editable contact bar is used in share mode, or for a conversation without an id that is not
     * fromLdp, unless hasModeChanged. Otherwise, when the mode changed, or the conversation is
     * real with more than one participant and at least one message, two participants get a named
     * title and more get a group label with a disabled bar. A conversation that matches neither
     * case leaves the bar and header untouched.
     */
    private void updateHeaderBar(ChatConversation conversation, boolean hasModeChanged) {
        // Returns early when detached, since getString and the posted labels need an attached
        // fragment.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (!hasModeChanged && ((shareThisApp) || (conversation.getId() == null && !fromLdp))) {
            contactBar.setVisibility(View.VISIBLE);
            contactBar.showEnabled();

            // In share mode the title depends on whether the user has the agent role; outside
            // share mode the new-message title is used.
            int shareTitleResId = AgentBranding.isAgentRole() ? StringResources.share_app_desc_title_agent
                    : StringResources.share_this_app_title;
            TextLabel emptyLabel = new TextLabel(!shareThisApp ? StringResources.new_message : shareTitleResId);

            PushEventBus.post(emptyLabel);
        } else if (hasModeChanged || (!conversation.isPlaceholderConversation()
                && conversation.getParticipants().size() > 1 && conversation.getMessages().size() > 0)) {
            // Exactly two participants give a named title, built from the with string and the
            // conversation title relative to the current participant, and the contact bar is
            // hidden.
            if (conversation.getParticipants().size() == 2) {
                contactBar.setVisibility(View.GONE);
                String titleText = String.format("%s %s", getString(StringResources.with),
                        this.conversation.getConversationTitle(chatService.getCurrentParticipant()));
                SpannableString spannableTitle = new SpannableString(titleText);
                // Italicizes characters 0 to 4 of the title. For example, if the with string has
                // three letters, the span covers those letters and the space that follows them.
                spannableTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                TextLabel header = new TextLabel(
                        ChatMessageFragment.this.getString(StringResources.chat_title), spannableTitle, false);
                PushEventBus.post(header);
            } else {
                // Groups of three or more keep the contact bar visible but disabled, and the
                // header shows the group-chat label.
                contactBar.setVisibility(View.VISIBLE);
                contactBar.showDisabled();
                TextLabel groupLabel = new TextLabel(StringResources.group_chat, false);

                PushEventBus.post(groupLabel);
            }
        }
    }

    private void loadAgentBranding(String brandedAgentId) {
        // Cancels any earlier lookup, so only the newest agent result fills the bar. The bar is
        // filled and slid open only when neither the brand config flag mraDisableIdx nor the
        // agent's own flag disables it; a failed lookup shows a toast.
        TaskUtils.cancelIfRunning(agentLookupTask, true);
        agentLookupTask = new AgentTask(new AgentTask.AgentListener() {
            @Override
            public void onLoaded(final Agent agent) {
                if (!BrandConfig.getInstance().getBoolean("mraDisableIdx") && !agent.isIdxDisabled()) {
                    showAgentInfo(agent);
                    animateAgentInfoContainer(true);
                }
            }

            @Override
            public void onFailure() {
                Toast.makeText(getActivity(), "ERROR FINDING AGENT", Toast.LENGTH_SHORT).show();
            }
        });
        agentLookupTask.execute(brandedAgentId);
    }

    /**
     * Animates the container's top margin over 425 ms, from its current value to 0 when opening or
     * to the offset dimension when closing. Visibility is set at the start of an opening and at
     * the end of a closing, so the bar stays visible during the whole motion either way. During an
     * opening, each frame also scrolls the message list by the negative of the current margin.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void animateAgentInfoContainer(boolean open) {
        if (agentInfoContainer != null) {
            final int finalMargin = open
                    ? 0
                    : getResources().getDimensionPixelSize(DimenRes.set_agent_info_offset_margin_height);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) agentInfoContainer.getLayoutParams();
            int startMargin = params.topMargin;

            ValueAnimator va = ValueAnimator.ofInt(startMargin, finalMargin);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated value into the shared layout params and
                    // requests layout, because changing the params object alone does not redraw
                    // the view.
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    params.topMargin = value;
                    agentInfoContainer.requestLayout();
                    if (messageList != null && open) {
                        messageList.scrollBy(0, -value);
                        messageList.requestLayout();
                    }
                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (open) {
                        agentInfoContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!open) {
                        agentInfoContainer.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            va.setDuration(425);
            va.start();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ChatConversationEvent messageEvent) {
        Timber.d("ChatMessageEvent was received in ChatMessageFragment");
        if (!messageEvent.isImmediate()) {
            ChatSyncScheduler.getInstance().stop();
            ChatSyncScheduler.getInstance().start();
        }
        if (!messageEvent.isUpdate() && messageEvent.isSilent() && !messageEvent.isImmediate()) {
            return;
        }

        // Placeholder conversations are left as they are.
        if (conversation != null && conversation.isPlaceholderConversation()) {
            return;
        }

        if (messageEvent.isImmediate() || messageEvent.isUpdate()) {
            Timber.d("ChatMessageEvent is an update");
            if (conversation != null && !TextUtils.isEmpty(conversation.getId())) {
                // A reload is scheduled only when cancelIfRunning returns false for the current
                // load; immediate events load at once and others after 1000 ms. The task is
                // created inside the runnable, so it uses the message count at the time it runs,
                // not the count when the event arrived.
                if (!TaskUtils.cancelIfRunning(conversationLoadTask, false)) {
                    int delay = messageEvent.isImmediate() ? 0 : 1000;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            conversationLoadTask = new ConversationLoadTask(getMessageCount(), true, false, ChatMessageFragment.this);
                            conversationLoadTask.execute(conversation);
                        }
                    }, delay);
                }

            }
        } else if (shareThisApp && messageEvent.getMessage() != null
                && messageEvent.getConversation().getRecipients().size() > 1 && messageEvent.isSuccess()) {
            // Reached only in share mode, for a successful event with a message and more than one
            // recipient. The result extra loadConversationList is returned to the calling
            // activity.
            if (getActivity() != null) {
                // The app was shared with a group; return to the conversation list
                Intent createMessageIntent = new Intent();
                createMessageIntent.putExtra("loadConversationList", true);
                getActivity().setResult(Activity.RESULT_OK, createMessageIntent);
                getActivity().finish();
            }
        } else {
            // Every remaining event, failures included, goes to onMessageSaved with the event's
            // success flag.
            onMessageSaved(messageEvent.isSuccess(), messageEvent.getMessage());
        }
    }

    private void fetchAgentInfoPlaceholder() {
        // Called from createDialogView in share mode; all it does is pre-fill the share message.
        prefillShareMessage();
    }

    @Override
    public void filterMessages(final String query) {
        // Posted to the list's message queue, so the header is added after any pending layout
        // pass. The header carries the query text, and the list jumps to position 0 to show it;
        // onVerificationComplete uses this to show a verifying-names header.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (messagesAdapter != null) {
                    messagesAdapter.addHeader(query);
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(0);
                    }
                }
            }
        });
    }

    @Override
    public void resetAdapter() {
        // Removes the header added by filterMessages; it does nothing before the adapter exists.
        if (messagesAdapter != null) {
            messagesAdapter.removeHeader();
        }
    }

    private void clearPendingPropertyDraft() {
        // Drops the pending property draft from the conversation and saves the change through the
        // chat service. The adapter's last item is then removed as the draft bubble, and only when
        // the adapter holds at least one item.
        if (conversation != null && conversation.hasPendingPropertyDraft()) {
            conversation.removePendingPropertyDraft();
            chatService.updateConversation(conversation);
            //remove any share draft bubbles if they exist in the adapter
            if (getMessageCount() > 0) {
                messagesAdapter.removeMessageAt(getMessageCount() - 1);
            }
        }
    }

    protected void addPropertyDraftMessage() {
        // Appends a draft message built from the service's home annotation when there is one.
        // createDialogView calls this before it creates the adapter from the same conversation.
        if (conversation != null) {
            HomeAnnotation ha = chatService.getHomeAnnotation();
            if (ha != null) {
                conversation.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentParticipant(), ha));
            }
        }
    }

    /**
     * Overridable factory; the adapter is built from the current conversation and reports message
     * clicks back to this fragment.
     */
    protected ChatMessageAdapter createAdapter(Context context) {
        return new ChatMessageAdapter(context, conversation, this);
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, reads the conversation and options, wires the list, scrolling,
        // input, indicator, autocomplete and contact bar, and then starts the first load. The
        // conversation is always re-read from the arguments, so it relies on
        // newInstanceWithOptions having stored a non-null one. shareThisApp and showRecentContacts
        // are read only when savedInstanceState is null; on re-creation shareThisApp keeps false
        // and showRecentContacts keeps true.
        rootView = inflater.inflate(LayoutRes.fragment_chat_message, container, false);
        Bundle args = getArguments();
        Context ctx = getActivity();
        // Default used when the fragment is restored from saved state.
        boolean showRecentContacts = true;

        if (args != null) {
            conversation = args.getParcelable("conversations");
            if (savedInstanceState == null) {
                shareThisApp = args.getBoolean("isShareThisApp");
                showRecentContacts = args.getBoolean("showRecentContacts");
            }
        }

        // Runs before createAdapter, so the conversation handed to the adapter already holds any
        // property draft.
        addPropertyDraftMessage();

        messagesAdapter = createAdapter(ctx);

        if (rootView != null) {
            layoutManager = createLayoutManager(ctx);

            // With a pending draft the list stacks from the end, so the draft at the bottom is the
            // part in view.
            if (conversation.hasPendingPropertyDraft()) {
                layoutManager.setStackFromEnd(true);
            }

            messageList = (RecyclerView) rootView.findViewById(ViewIds.chat_message_list_view);
            messageList.setHasFixedSize(true);
            messageList.setItemAnimator(new DefaultItemAnimator());
            messageList.setLayoutManager(layoutManager);
            messageList.setAdapter(messagesAdapter);
            messageList.addOnScrollListener(
                    new RecyclerView.OnScrollListener() {
                        // Previous scroll state. Going from dragging to settling marks a fling,
                        // and a fling hides the keyboard.
                        private int scrollState;

                        @Override
                        public void onScrollStateChanged(RecyclerView v, int state) {
                            // Recorded on every state change, so the layout-change listener can
                            // tell whether the user was looking at the newest message.
                            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                            if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING
                                    && state == RecyclerView.SCROLL_STATE_SETTLING) {
                                KeyboardUtils.hideKeyboard(v);
                            }

                            scrollState = state;
                        }

                        @Override
                        public void onScrolled(RecyclerView v, int x, int y) {
                            // Once the last message is fully visible, the new-message indicator
                            // slides away.
                            if (layoutManager.findLastCompletelyVisibleItemPosition() == getMessageCount() - 1) {
                                animateNewMessageIndicator(false);
                            }

                            // Paging: an older page is requested when fewer messages are loaded
                            // than the conversation's total, item 0 is the first visible, and
                            // cancelIfRunning returns false. For example, 20 loaded of 50 total
                            // with item 0 visible starts a load. The top child's pixel offset goes
                            // with the request, or 0 when there is no child.
                            if (getMessageCount() < conversation.getTotalMessages() && layoutManager
                                    .findFirstVisibleItemPosition() < 1 && !TaskUtils.cancelIfRunning(conversationLoadTask, false)) {
                                View top = v.getChildAt(0);
                                int topPosition = top == null ? 0 : top.getTop();
                                conversationLoadTask = new ConversationLoadTask(getMessageCount(), topPosition, 1, ChatMessageFragment.this);
                                conversationLoadTask.execute(conversation);
                            }
                        }
                    });
            messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
                    // When the input is visible and the last recorded position was the newest
                    // message, any layout change, such as a resize, scrolls back to the bottom.
                    if (editText.getVisibility() == View.VISIBLE && lastVisiblePosition == getMessageCount() - 1) {
                        scrollToLatestMessage();
                    }
                }
            });

            // Fills the recent-contacts list before the input and contact bar are wired.
            setupRecentContacts(ctx, rootView);

            editText = (ChatEditText) rootView.findViewById(ViewIds.chat_edit_text);

            if (editText != null) {
                editText.setChatEditTextListener(this);
                if (conversation != null) {
                    // Remove mode follows whether a property draft is pending; submitInput turns
                    // it off after a send.
                    editText.setRemoveMode(conversation.hasPendingPropertyDraft());
                }
            }

            newMessageIndicator = rootView.findViewById(ViewIds.new_message_indicator);
            newMessageIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (messageList != null) {
                        scrollToLatestMessage();
                    }
                }
            });

            autocompleteList = (ListView) rootView.findViewById(ViewIds.autocomplete_contacts_list);

            if (autocompleteList != null) {
                autocompleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // A tapped suggestion is added like a participant picked in the contact
                        // bar, and the selection is tracked for analytics.
                        ChatParticipant p = (ChatParticipant) adapterView.getAdapter().getItem(position);
                        if (p != null) {
                            onParticipantAdded(p);
                        }
                        HsAnalytics.trackCategoryActionLabel("chat", "select contact", "from autocomplete list");
                    }
                });
            }

            contactBar = (ChatContactBar) rootView.findViewById(ViewIds.chat_contact_bar);

            contactBar.setContactBarListener(this);
            // Runs only after contactBar is assigned, because updateConversationUi and
            // updateHeaderBar both use it.
            updateConversationUi(conversation);

            // The contact bar's input gets focus only for a conversation without an id, and only
            // when recent contacts are shown.
            if (showRecentContacts && conversation != null && conversation.getId() == null) {
                contactBar.focusEditText();
            }

            // Alert-dialog placeholders always show the contact bar, whatever updateHeaderBar
            // decided.
            if (isAlertDialog() && conversation.isPlaceholderConversation()) {
                contactBar.setVisibility(View.VISIBLE);
            }


            // On re-creation no load is started; the log only reports how many messages the
            // restored conversation holds.
            if (savedInstanceState != null && conversation != null) {
                Timber.d("Restoring state and conversation has " + conversation.getMessages().size() + " messages");
            } else if (conversation != null && !conversation.isPlaceholderConversation() && !conversation.getParticipants().contains(ChatService.getOnBoardingParticipant())) {
                // On a fresh start, a non-placeholder conversation that does not include the
                // onboarding participant is loaded only when it has an id or more than one
                // participant. This load runs on the thread-pool executor, while the other loads
                // use execute.
                if (conversation.getId() != null || conversation.getParticipants().size() > 1) {
                    conversationLoadTask = new ConversationLoadTask(getMessageCount(), false, true, this);
                    conversationLoadTask.setNewConversation(false);
                    conversationLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conversation);
                }
            }

            agentInfoContainer = rootView.findViewById(ViewIds.chat_message_agent_info_container);

            // Share mode pre-fills the input with the share message once the views exist.
            if (shareThisApp) {
                fetchAgentInfoPlaceholder();
            }
        }

        return rootView;
    }

    private void setupRecentContacts(final Context context, View rView) {
        // Lists the service's conversations relative to the current participant. Picking one
        // replaces the conversation, builds a new adapter for it and refreshes the contact bar and
        // header, without starting a load task.
        ListView list = (ListView) rView.findViewById(ViewIds.recent_contacts_list_view);
        final ContactsListAdapter adapter = new ContactsListAdapter(context,
                        chatService.getCurrentParticipant(),
                        chatService.getConversations());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                conversation = (ChatConversation) adapter.getItem(position);
                messagesAdapter = createAdapter(context);
                messageList.setAdapter(messagesAdapter);
                updateConversationUi(conversation);
            }
        });
    }

    protected void setShareDescriptionVisible(boolean visible) {
        if (rootView != null) {
            View descriptionView = rootView.findViewById(ViewIds.share_this_app_description);

            if (descriptionView != null) {
                // GONE rather than INVISIBLE, so a hidden description takes no space; a layout
                // without the view is ignored.
                descriptionView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void prefillShareMessage() {
        // Shows the share description only while no messages are loaded.
        setShareDescriptionVisible(getMessageCount() == 0);

        if (editText != null && getActivity() != null) {
            // The name comes from the fullName preference, falling back to the current
            // participant's full name. The agency name falls back to a string resource when the
            // brand config has none, and both fill the share template.
            String fullName = BaseApplication.getPreferences().getString("fullName", chatService.getCurrentParticipant().getFullName());

            if (fullName != null) {
                Resources resources = getActivity().getResources();
                String shareString = resources.getString(StringResources.share_app_pre_fill_message);
                String agencyName = BrandConfig.getInstance().getString("AgencyName");
                if (agencyName == null) {
                    agencyName = getString(StringResources.homespotter);
                }

                editText.setText(String.format(shareString, fullName, agencyName));
            }
        }
    }

    protected void animateNewMessageIndicator(boolean visible) {
        if (newMessageIndicator != null) {
            // Showing moves the indicator up by its own height and hiding moves it down by the
            // same amount; a 48 px indicator gets -48 or 48. getHeight is 0 before layout, so
            // calls made that early do not move it.
            float translation = newMessageIndicator.getHeight() * (visible ? -1 : 1);
            newMessageIndicator.animate().translationY(translation);
        }
    }

    protected void scrollToLatestMessage() {
        // Does nothing for an empty list, which keeps -1 from being passed as a position.
        if (getMessageCount() > 0) {
            messageList.smoothScrollToPosition(getMessageCount() - 1);
        }
    }

    @Override
    public void submitInput(CharSequence text, boolean checkParticipants) {
        // Send flow: commit any contact typed in the bar, then validate participants. A first
        // message sent with checkParticipants verifies recipients and returns, and verification
        // later calls back with checkParticipants false. Otherwise the input is cleared, empty
        // messages without a draft are dropped, the draft is used up, the message is posted, and a
        // placeholder conversation becomes a real one.
        boolean contactFromEditBar = contactBar.submitEditText();

        if (contactFromEditBar) {
            Timber.d("Adding participant from contact from bar");
        }

        if (!validateParticipants()) {
            return;
        }

        // Only the first message, where there is no last message, is checked. Any unverified
        // recipient opens the verification dialog. If all are verified and cancelIfRunning returns
        // false, onVerificationComplete runs with verified false, which starts the server check.
        if (checkParticipants && conversation.getLastMessage() == null) {
            // Check participants
            List<ChatParticipant> recipients = new ArrayList<>(conversation.getRecipients());
            boolean areRecipientsUnverified = false;

            for (ChatParticipant p : recipients) {
                if (!p.isVerified()) {
                    areRecipientsUnverified = true;
                    break;
                }
            }

            if (areRecipientsUnverified) {
                FragmentNavigator.showDialog(getFragmentManager(), ContactVerificationFragment.newInstance(recipients, this));
            } else if (!TaskUtils.cancelIfRunning(contactVerifyTask, false)) {
                onVerificationComplete(recipients, false);
            }
            return;
        } else {
            // Sends that skip the check hide the share description.
            setShareDescriptionVisible(false);
        }

        // The input is cleared before the empty check, so even an empty submit clears it.
        editText.setText("");

        ChatProperty property = conversation.getPendingPropertyDraft();

        // A pending property draft is enough to send, even with empty text.
        if (property == null && (text == null || TextUtils.isEmpty(text.toString()))) {
            Timber.e("Message was empty, not sending it to the server.");
            return;
        }

        // The draft bubble is taken as the conversation's last message and removed from both the
        // conversation and the adapter before the real message is added. The property is marked
        // inactive and the share is tracked for analytics.
        if (property != null) {
            property.setActive(false);
            ChatMessage propertyDraftMessage = conversation.getLastMessage();
            conversation.removeMessage(propertyDraftMessage);
            messagesAdapter.removeMessage(propertyDraftMessage);
            HsAnalytics.trackWithAnnotation("chat", "share property", null, null, null,
                    chatService.getHomeAnnotation());
            HsAnalytics.trackSegmentEvent(SegmentEvent.createForListing("Connect LDP Shared",
                    chatService.getHomeAnnotation(), "shared_via", "chat"));
        }

        Date oldDate = new Date(Calendar.getInstance().getTimeInMillis() - 1000L);
        //send message 1 second in the past in order to maintain chronological order when
        //sending draft and a message one right after the other
        ChatMessage message = new ChatMessage(chatService.getCurrentParticipant(), text.toString(), "",
                property, oldDate, null);

        // Share-mode messages are flagged as app shares and tracked by role.
        if (shareThisApp) {
            message.setIsShareAppMessage(true);

            String whoStr = AgentBranding.isAgentRole() ? "agent sharing" : "consumer sharing";
            HsAnalytics.trackCategoryActionLabel("menu", "send share this app", whoStr + " - chat");
            HsAnalytics.trackSegmentEvent(SegmentEvent.createForListing("Connect App Shared",
                    chatService.getHomeAnnotation(), "shared_via", "chat"));
        }

        // The message is posted before the placeholder is converted and before it is added
        // locally.
        prepareAndSendMessage(message);

        boolean wasPlaceholderConversation = false;
        // The first send from a placeholder makes it a real conversation: the flag is cleared and
        // the placeholder participant is removed from its participant set.
        if (conversation.isPlaceholderConversation()) {
            wasPlaceholderConversation = true;
            conversation.setIsPlaceHolderConversation(false);
            Set<ChatParticipant> p = conversation.getParticipants();
            if (p != null) {
                p.remove(ChatParticipant.getPlaceholderParticipant());
            }
        }

        // The local copy is added to the conversation, saved through the service and shown right
        // away; onMessageSaved later refreshes its status from the send result.
        conversation.addMessage(message);
        chatService.updateConversation(conversation);
        messagesAdapter.addMessage(message);
        scrollToLatestMessage();
        editText.setRemoveMode(false);
        // After the conversion the contact bar becomes read-only with the final participants. The
        // header is redrawn with hasModeChanged true, which forces the two-person or group branch.
        if (wasPlaceholderConversation) {
            contactBar.setParticipants(conversation.getParticipants(), chatService.getCurrentParticipant());
            contactBar.setReadOnlyMode(true);
            updateHeaderBar(conversation, true);
        }
    }

    protected void prepareAndSendMessage(final ChatMessage message) {
        // The initial status state is 5 for group conversations and 0 otherwise; the outgoing
        // message is marked read before it is posted.
        boolean isGroup = conversation.isGroupConversation();
        int initialState = isGroup ? 5 : 0;
        message.setStatusState(initialState);
        message.setHasBeenRead(true);
        postMessage(conversation, message);
    }

    @Override
    public void onConversationLoaded(ChatConversation loadedConversation, int currentPosition, int newPosition, boolean isUpdate) {
        // Replaces the adapter's content with the loaded messages and then positions the list.
        // Unread messages are marked read in the background; when that finishes, the service
        // refreshes conversation counts and a ChatConversationEvent built with true is posted on
        // the bus.
        Timber.d("Has unread messages? " + loadedConversation.hasUnreadMessages() + " (" + loadedConversation.getUnreadMessageCount() + ")");
        if (loadedConversation.hasUnreadMessages()) {
            new MarkReadTask(new MarkReadTask.MarkReadListener() {
                @Override
                public void onMarkedRead(ChatConversation conversation) {
                    // Refresh unread counts
                    ChatService.getInstance().postConversationsChanged();
                    ChatConversationEvent eventMessage = new ChatConversationEvent(true, conversation);
                    PushEventBus.post(eventMessage);
                }
            }).execute(loadedConversation);
        }

        setShareDescriptionVisible(false);

        messagesAdapter.clearMessages();
        messagesAdapter.addMessages(loadedConversation.getMessages());
        final int totalMessages = getMessageCount();

        if (newPosition <= 1) {
            //set the last viewable position to the one just above the end
            //used in listening for last message updates
            lastVisiblePosition = totalMessages - 1;
        }
        // Counts back from the end: with 30 messages, newPosition 0 gives 29 and newPosition 10
        // gives 20.
        int loadPosition = totalMessages - (newPosition == 0 ? 1 : newPosition);
        // Update loads return here, so the header, branding lookup and conversation field stay as
        // they were.
        if (isUpdate) {
            int numVisibleItems = newPosition - 1;
            //if new item is visible scroll to it, otherwise show unread indicator
            if (numVisibleItems == layoutManager.findLastVisibleItemPosition()) {
                scrollToLatestMessage();
            } else if (layoutManager.findLastVisibleItemPosition() < totalMessages - 1) {
                animateNewMessageIndicator(true);
            }
            return;
        } else {
            // Other loads scroll to loadPosition. The offset is the adapter's item height when
            // newPosition is above 1, otherwise the absolute value of currentPosition.
            layoutManager.scrollToPositionWithOffset(loadPosition, Math.abs(newPosition > 1
                    ? messagesAdapter.getItemHeight() : currentPosition));
        }

        if (!loadedConversation.isPlaceholderConversation()) {
            updateHeaderBar(loadedConversation, false);
        }

        // Branding is looked up only for conversations with a branded agent id, when the user is
        // not an agent and the app is not already branded.
        if (loadedConversation.hasBrandedAgentId() && !AgentBranding.isAgentRole() && !AgentBranding.isAppBranded()) {
            loadAgentBranding(loadedConversation.getBrandedAgentId());
        }

        // The loaded conversation becomes current only at the end of a non-update load.
        this.conversation = loadedConversation;
    }

    // Updates the UI once a sent message has been saved
    protected void onMessageSaved(boolean saved, ChatMessage message) {
        // A successful save ends share mode, so later headers and events follow the normal rules.
        // The header is redrawn and the message's status refreshed whether or not the save worked.
        if (shareThisApp) {
            if (saved) {
                shareThisApp = false;
            }
        }

        // A new conversation takes the id of its saved message's conversation
        if (saved && message != null && conversation != null && conversation.getId() == null) {
            conversation.setId(message.getConversationId());
            chatService.updateConversation(conversation);
        }

        updateHeaderBar(conversation, false);
        messagesAdapter.refreshStatus(message);
    }

    private void postMessage(final ChatConversation conversation, final ChatMessage message) {
        // Sends the message through MessageSendTask. A successful send records a positive action
        // in AskForReviewPreferences, except when the fragment's exact class is
        // ChatOnBoardingFragment; subclasses of that class still record it.
        if (conversation != null && message != null) {
            MessageSendTask task = new MessageSendTask(conversation, new MessageSendTask.MessageSendListener() {
                @Override
                public void onMessageSent(boolean success, ChatMessage message, ChatConversation c) {
                    if (success) {
                        if (ChatMessageFragment.this.getClass() == ChatOnBoardingFragment.class) {
                            return;
                        }
                        if (getContext() != null) {
                            AskForReviewPreferences.setPositiveActionTaken(getContext());
                        }
                    }
                }
            });
            task.execute(message);
        }
    }

    /**
     * ChatContactBar Listener methods for updating the edittext and adapter
     */

    @Override
    public void onParticipantAdded(ChatParticipant participant) {
        // Builds a new conversation from a copy of the current participants plus the added one and
        // keeps the placeholder flag, so the previous conversation object is left as it was. The
        // contact bar is updated, and a conversation with the new set is loaded.
        if (participant != null) {
            boolean isPlaceholder = conversation.isPlaceholderConversation();
            Set<ChatParticipant> p = new HashSet<>(conversation.getParticipants());
            conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(isPlaceholder);
            conversation.setParticipants(p);
            conversation.addParticipant(participant);
            contactBar.addParticipant(participant, chatService.getCurrentParticipant());
            loadConversationForParticipants(conversation.getParticipants());
        }
    }

    @Override
    public void onParticipantRemoved(String participantId) {
        // Finds the participant by id and copies the set without it. It then looks up an existing
        // conversation with the remaining participants, and a placeholder or a failed lookup gets
        // a new conversation with them. loadConversationForParticipants searches again and
        // replaces the conversation once more.
        ChatParticipant removedParticipant = null;
        for (ChatParticipant participant : conversation.getParticipants()) {
            if (participant.getId().equals(participantId)) {
                removedParticipant = participant;
                break;
            }
        }

        Set<ChatParticipant> participants = new HashSet<>();
        participants.addAll(conversation.getParticipants());
        if (removedParticipant != null) {
            participants.remove(removedParticipant);
        }

        boolean isPlaceholder = conversation.isPlaceholderConversation();
        conversation = chatService.findConversationWithParticipants(participants);
        if (isPlaceholder || conversation == null) {
            conversation = new ChatConversation();
            conversation.setParticipants(participants);
            conversation.setIsPlaceHolderConversation(isPlaceholder);
        }
        loadConversationForParticipants(participants);
    }

    protected boolean validateParticipants() {
        // Shows a missing-participants dialog when attached and returns false whenever the
        // conversation lacks valid participants.
        if (!conversation.hasValidParticipants()) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(StringResources.missing_participants_title)
                        .setMessage(StringResources.missing_participants_message)
                        .setNeutralButton(StringResources.ok, null).show();
            }
            return false;
        }

        return true;
    }

    protected void updateConversationUi(ChatConversation c) {
        // The contact bar may still be null before createDialogView assigns it; the header update
        // runs either way.
        if (contactBar != null) {
            contactBar.setParticipants(c.getParticipants(), chatService.getCurrentParticipant());
            contactBar.setReadOnlyMode(c);
        }
        updateHeaderBar(c, false);
    }

    protected void loadConversationForParticipants(Set<ChatParticipant> participants) {
        // Cancels any running load, then empties the adapter and the current conversation.
        // swapAdapter with the same adapter and true discards the existing item views.
        TaskUtils.cancelIfRunning(conversationLoadTask, true);

        messagesAdapter.clearMessages();
        messageList.swapAdapter(messagesAdapter, true);

        conversation.clearMessages();
        ChatConversation c = null;

        // An existing conversation is searched only for non-placeholders that are either outside
        // share mode or have at most two participants; otherwise a new placeholder with these
        // participants is used.
        if ((!shareThisApp || participants.size() <= 2) && !conversation.isPlaceholderConversation()) {
            c = chatService.findConversationWithParticipants(participants);
        }

        if (c != null) {
            this.conversation = c;
        } else {
            this.conversation = ChatConversation.getNewConversationPlaceholder();
            this.conversation.setParticipants(participants);
        }

        // In share mode the description shows only when no existing conversation was found, as the
        // line below notes.
        if (shareThisApp) {
            // Show the share description only when no existing conversation was found.
            setShareDescriptionVisible(c == null);
        }

        HomeAnnotation ha = chatService.getHomeAnnotation();

        if (ha != null) {
            // A home annotation adds a separately built draft message to the conversation and
            // another to the adapter.
            conversation.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentParticipant(), ha));
            messagesAdapter.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentParticipant(), ha));
        }

        // At this point getMessageCount counts only the draft, if one was added, so the load
        // starts from 0 or 1.
        conversationLoadTask = new ConversationLoadTask(getMessageCount(), false, false, this);
        conversationLoadTask.setNewConversation(true);
        conversationLoadTask.execute(conversation);
    }

    /**
     * ChatEditText Listener methods
     */

    @Override
    public void onSearchTextChanged(CharSequence newText) {
        // Searches contacts through ContactsHelper and shows any matches in the autocomplete list.
        // An empty result or empty text hides the list, while a null result leaves it as it is.
        if (!TextUtils.isEmpty(newText)) {
            List<ChatParticipant> participants = ContactsHelper.searchContacts(getActivity(), String.valueOf(newText), false);
            if (participants != null) {
                if (participants.size() > 0) {
                    autocompleteList.setVisibility(View.VISIBLE);
                    autocompleteList.setAdapter(new ParticipantListAdapter(participants));
                } else {
                    autocompleteList.setVisibility(View.GONE);
                }
            }

        } else {
            autocompleteList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onToggleClicked() {
        // The input's toggle removes the pending property draft and its bubble.
        clearPendingPropertyDraft();
    }

    @Override
    public void onAddContactClicked() {
        // Posts an AddContact event carrying the current conversation on PushEventBus.
        ChatContactEvent event = (new ChatContactEvent(null, conversation, ChatContactEvent.EventType.AddContact, null));
        PushEventBus.post(event);
    }

    @Override
    public void onDone() {
        // Moves focus to the root view before hiding the keyboard.
        if (rootView != null) {
            rootView.requestFocus();
            KeyboardUtils.hideKeyboard(rootView);
        }
    }

    /**
     * ChatMessageViewHolder.MessageClickListener
     */

    @Override
    public void onItemClick(View view, int position) {
        // A message in status state 4 is resent, has only its status view refreshed and is posted
        // again. Any other click outside the photo pager toggles the status line. A photo click on
        // a message with a property opens that property through a deep link and shows a loading
        // toast.
        if (messagesAdapter != null && position >= 0) {
            ChatMessage clickedMessage = messagesAdapter.getItem(position);

            if (clickedMessage != null) {
                // A click counts as a photo click when the clicked view is the image pager.
                boolean isPhotoClick = view.getId() == ViewIds.web_image_pager;

                if (clickedMessage.getStatusState() == 4) {
                    clickedMessage.resendMessage();
                    //animate to a status event message instead of refreshing the message
                    messagesAdapter.notifyItemChanged(position, "status_view_only_updates");
                    postMessage(conversation, clickedMessage);
                } else if (!isPhotoClick) {
                    //show the time this way
                    clickedMessage.setShowStatusMessage(!clickedMessage.showStatusMessage());
                    messagesAdapter.notifyItemChanged(position, "status_view_only_updates");
                }

                if (isPhotoClick && clickedMessage.hasProperty() && getActivity() != null) {
                    DeepLink deepLink = DeepLink.fromProperty(clickedMessage.getProperty());
                    DeepLinkHandler.handle(deepLink);
                    Toast.makeText(BaseApplication.getApp(), "Loading property data...", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * AgentBranding Info Bar
     */

    protected void showAgentInfo(final Agent agent) {
        // Fills the bar with the agent's photo, using an empty URL when there is none, and a
        // button titled with the agent's first name, or the default string when the name is empty.
        // Tapping opens a brand prompt and closes the bar; declining reopens the bar, and
        // accepting only records analytics.
        if (agentInfoContainer != null && getActivity() != null) {

            WebImage image = (WebImage) agentInfoContainer.findViewById(ViewIds.chat_message_agent_info_image);

            if (image != null) {
                image.downloadImage(agent.getPhotoUrl() == null ? "" :
                        agent.getPhotoUrl());
            }

            String title = getActivity().getString(StringResources.chat_message_set_as_agent);
            String name = agent.getFirstName();

            if (!TextUtils.isEmpty(name)) {
                title = String.format("Set %s as your agent", name);
            }

            ProgressButton text = (ProgressButton) agentInfoContainer.findViewById(ViewIds.chat_message_agent_info_text);
            if (text != null ) {
                text.setText(title);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrandPromptDialogFragment brandPromptDialog = BrandPromptDialogFragment.newInstance(agent, new BrandPromptDialogFragment.PromptListener() {
                            @Override
                            public void onDeclined() {
                                animateAgentInfoContainer(true);
                            }

                            @Override
                            public void onAccepted() {
                                HsAnalytics.trackWithLabels("agent branding",
                                        "set branded agent from chat",
                                        AgentBranding.describeAgent(agent),
                                        "AgentBrandingViaChat");
                            }
                        });

                        brandPromptDialog.setAlertDialog(true);
                        brandPromptDialog.show(getFragmentManager(), BrandPromptDialogFragment.class.getSimpleName());
                        // The bar starts closing as soon as the prompt is shown, before the user
                        // answers.
                        animateAgentInfoContainer(false);
                    }
                });
            }
        }
    }

    /**
     * Lists the contacts matching the typed text as tappable autocomplete items.
     */
    class ParticipantListAdapter extends BaseAdapter {
        List<ChatParticipant> participants;

        public ParticipantListAdapter(List<ChatParticipant> participants) {
            this.participants = participants;
        }

        @Override
        public int getCount() {
            return participants.size();
        }

        @Override
        public Object getItem(int i) {
            return participants.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handlers fetch the participant with getItem by
            // position instead.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (getActivity() == null) {
                return null;
            }

            View v = convertView;
            // Reuses convertView when one is given and inflates the two-line layout only for new
            // rows.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getActivity());
                v = vi.inflate(LayoutRes.list_generic_item_two_lines, viewGroup, false);
            }

            ChatParticipant p = (ChatParticipant) getItem(i);

            if (p != null) {
                TextView line1 = (TextView) v.findViewById(android.R.id.text1);
                if (line1 != null) {
                    line1.setText(p.getFullName());
                }

                TextView line2 = (TextView) v.findViewById(android.R.id.text2);
                if (line2 != null) {
                    // Email and phone are joined with a space and trimmed, so an empty part leaves
                    // no stray space at either end.
                    line2.setText((p.getEmail() + " " + p.getPhone()).trim());
                }
            }

            return v;
        }
    }

    /**
     * With scrollToBottom true, each measure, insert and update scrolls to the newest message.
     * createLayoutManager passes false, so in this fragment it acts as a plain LinearLayoutManager
     * unless a subclass passes true.
     */
    class BottomAnchoredLayoutManager extends LinearLayoutManager {
        private boolean scrollToBottom = true;

        public BottomAnchoredLayoutManager(Context context, boolean scrollToBottom) {
            super(context);
            this.scrollToBottom = scrollToBottom;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            if (scrollToBottom) {
                scrollToLatestMessage();
            }
        }

        @Override
        public void onItemsAdded(RecyclerView recyclerView, int startPosition, int itemCount) {
            super.onItemsAdded(recyclerView, startPosition, itemCount);
            if (scrollToBottom) {
                scrollToLatestMessage();
            }
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int startPosition, int itemCount) {
            super.onItemsUpdated(recyclerView, startPosition, itemCount);
            if (scrollToBottom) {
                scrollToLatestMessage();
            }
        }
    }

    @Override
    public void onVerificationComplete(List<ChatParticipant> participants, boolean verified) {
        // Called by the verification dialog and from submitInput, and shows the given participants
        // and read-only state in the contact bar. Verified participants are stored on the
        // conversation and the message is submitted again with checkParticipants false, which
        // skips the check. Unverified ones start a server check: a verifying-names header shows at
        // the top while ContactVerifyTask runs, and its answers open a new verification dialog.
        contactBar.setParticipants(new HashSet<>(participants), ChatService.getInstance().getCurrentParticipant());
        contactBar.setReadOnlyMode(conversation);

        if (verified) {
            conversation.updateParticipants(participants);
            submitInput(editText.getMessage(), false);
        } else {
            // Stacking from the end is turned back off in onVerified, unless a property draft
            // still needs it.
            layoutManager.setStackFromEnd(true);
            filterMessages(getResourceString(StringResources.verifying_names));

            contactVerifyTask = new ContactVerifyTask(participants, new ContactVerifyTask.ContactVerifyListener() {
                @Override
                public void onVerified(List<ContactVerification> verifications) {
                    resetAdapter();
                    if (!conversation.hasPendingPropertyDraft()) {
                        layoutManager.setStackFromEnd(false);
                    }
                    ContactVerificationFragment f = ContactVerificationFragment.newInstanceWithServerCheck(participants, verifications, ChatMessageFragment.this);

                    FragmentNavigator.showDialog(getFragmentManager(), f);
                }
            });

            contactVerifyTask.execute();
        }

        // Any verification dialog already open is dismissed at the end; the dialog from onVerified
        // is shown later, when the task finishes.
        ContactVerificationFragment fragment = (ContactVerificationFragment)
                FragmentNavigator.findFragment(getFragmentManager(), ContactVerificationFragment.TAG);

        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "chat";
    }
}
