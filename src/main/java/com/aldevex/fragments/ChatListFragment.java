package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.aldevex.AppConfigResources;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResourceIds;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.DragTouchHelper;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ChatSyncScheduler;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.adapters.ConversationListAdapter;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardUtils;

import java.util.List;
import timber.log.Timber;

public class ChatListFragment extends BaseDialogFragment implements ConversationListAdapter.SelectionListener {

    public static final String TAG = ChatListFragment.class.getSimpleName();

    protected ConversationLoadTask loadTask;
    protected View rootView;
    protected RecyclerView conversationRecyclerView;
    protected ConversationListAdapter conversationAdapter;
    protected boolean hasTemporaryConversation;
    protected boolean isPortrait;
    protected boolean conversationSelected;
    protected boolean requiresServerUpdate = BaseApplication.getAppResources().getBoolean(AppConfigResources.chat_server_enabled);

    /**
     * Creates the chat list fragment.
     *
     * @return ChatListFragment instance
     */
    public static ChatListFragment newInstance(String conversationId) {
        ChatListFragment chatListFragment = new ChatListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", conversationId);
        chatListFragment.setArguments(bundle);
        return chatListFragment;
    }

    private void animateActionButtons(boolean showCancel) {
        final View addBtn = rootView.findViewById(ViewIds.btn_new_conversation);
        final View cancelBtn = rootView.findViewById(ViewIds.btn_delete_cancel);

        if (addBtn == null || cancelBtn == null) { return; }

        // Rotating 225 degrees turns the add icon toward the cancel look before the buttons are
        // swapped at the end; the reverse shows the add button first and rotates back to 0.
        ObjectAnimator anim = ObjectAnimator.ofFloat(addBtn, "rotation",
                showCancel ? 0f : 225f,
                showCancel ? 225f : 0);
        anim.setDuration(300);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!showCancel) {
                    addBtn.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showCancel) {
                    addBtn.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    @Override
    public int getDefaultThemeId() {
        return ViewIds.chat_list_container;
    }

    @Override
    public int getTitleResId() {
        return StringResources.chat_title;
    }

    /**
     * Shows a placeholder item.
     */
    public void clearList() {
        if (conversationAdapter != null) {
            conversationAdapter.addPlaceholder();
            conversationRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Checks if this contains any conversations.
     *
     * @return true if at least one conversation exists, false otherwise
     */
    public boolean hasConversations() {
        return conversationAdapter != null && conversationAdapter.getConversations().size() > 0;
    }

    /**
     * Checks if the conversation list has a selected conversation.
     *
     * @return true if a conversation is selected, false otherwise
     */
    public boolean isSelectionMode() {
        return conversationAdapter != null && conversationAdapter.hasSelectedConversation();
    }

    /**
     * Performs the initial load of the conversation list.
     */
    public void loadConversations() {
        startLoad(false);
    }

    /**
     * Shows or hides the empty list view depending on the state of the conversation list.
     */
    protected void updateEmptyState() {
        // Only the empty case is handled here; a non-empty list keeps its current view state.
        final boolean listEmpty = conversationAdapter.getItemCount() <= 0;
        if (listEmpty) {
            // In landscape the list pane stays visible even with no items, while the empty view is
            // shown only in portrait.
            showList(!isPortrait);
            showEmptyView(isPortrait);
            PushEventBus.post(new ChatListEvent(true, false));
        }
    }

    public void exitSelectionMode() {
        if (conversationAdapter != null) {
            if (conversationAdapter.isPlaceholderShown()) {
                conversationAdapter.removePlaceholder();
                showEmptyView(!hasConversations());
                showList(hasConversations());
            }
        }
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_chat_list, parent, false);

        if (rootView != null) {
            // Empty list
            final View emptyListView = rootView.findViewById(ViewIds.empty_list_view);
            if (emptyListView != null) {
                final TextView title = (TextView) emptyListView.findViewById(ViewIds.empty_list_title);
                final TextView text = (TextView) emptyListView.findViewById(ViewIds.empty_list_text);

                // Use alternate texts when IDX is disabled
                final boolean disableIdx = BrandConfig.getInstance().getBoolean("mraDisableIdx");
                if (disableIdx) {
                    title.setText(StringResources.no_conversations_title_no_idx);
                    text.setText(StringResources.no_conversations_text_no_idx);
                }
            }

            // Error view
            final View retryView = rootView.findViewById(ViewIds.error_retry_view);
            if (retryView != null) {
                retryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskUtils.cancelIfRunning(loadTask, true);

                        loadTask = new ConversationLoadTask(false);
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }

            // Swipe to Refresh
            final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(ViewIds.swipe_refresh_layout);
            if (swipeLayout != null) {
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A manual pull always goes to the server rather than reusing the stored
                        // list.
                        requiresServerUpdate = true;
                        startLoad(true);
                    }
                });
            }

            // Recycler View
            conversationRecyclerView = (RecyclerView) rootView.findViewById(ViewIds.chat_conversation_list_view);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            conversationRecyclerView.setLayoutManager(layoutManager);
            conversationRecyclerView.setAdapter(conversationAdapter);
            conversationRecyclerView.setHasFixedSize(true);

            final DragTouchHelper.SwipeCallback swipeCallback = new DragTouchHelper.SwipeCallback(0,
                    ItemTouchHelper.LEFT,
                    ColorResources.primary_color_dark,
                    DrawableRes.icv_delete_white_24dp,
                    new DragTouchHelper.SwipeCallback.Listener() {
                        @Override
                        public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                            showDeleteUndo(viewHolder);
                        }
                    });
            final ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
            touchHelper.attachToRecyclerView(conversationRecyclerView);

            // Delete cancel button
            FloatingActionButton cancelBtn = (FloatingActionButton) rootView.findViewById(ViewIds.btn_delete_cancel);
            if (cancelBtn != null) {
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (conversationAdapter != null) {
                            conversationAdapter.toggleSelectionMode(false);
                        }
                    }
                });
            }

            // Delete confirm button
            FloatingActionButton confirmBtn = (FloatingActionButton) rootView.findViewById(ViewIds.btn_delete_confirm);
            if (confirmBtn != null) {
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (conversationAdapter != null) {
                            deleteOnServer(conversationAdapter.getSelectedConversations());
                            // Ends selection mode right after the selected items are sent for
                            // deletion, then checks whether the list is now empty.
                            conversationAdapter.toggleSelectionMode(true);
                            updateEmptyState();
                        }
                    }
                });
            }

            // Add Button
            FloatingActionButton addBtn = (FloatingActionButton) rootView.findViewById(ViewIds.btn_new_conversation);
            if (addBtn != null) {
                addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PushEventBus.post(new ChatListEvent(null, false));
                        HsAnalytics.trackCategoryActionLabel("chat", "compose chat", "from conversation list");
                    }
                });
            }

            // Reset the view states if flagged
            if (hasTemporaryConversation) {
                showEmptyView(!hasConversations());
                showErrorView(false);
                showProgress(false);
                showList(hasConversations());
                showAddButton(true);
                setTemporaryConversation(false);
            }

            // Check for pre-existence of conversations
            if (savedInstanceState != null && !hasConversations() && !isAlertDialog()) {
                showEmptyView(true);
                showList(false);
            }

            // Check if reloading cancelled task
            if (savedInstanceState != null && savedInstanceState.getBoolean("loadConversationList", false)) {
                startLoad(false);
            }
        }
        return rootView;
    }

    protected CharSequence formatWhiteText(CharSequence text) {
        // The text is wrapped in a white font tag and parsed as HTML, so markup in the text is
        // interpreted too.
        return Html.fromHtml("<font color=\"#ffffff\">" + text + "</font>");
    }

    /**
     * Sets whether the view states should be reset when the view is created.
     *
     * @param temporaryConversation true will reset the view states, false otherwise
     */
    public void setTemporaryConversation(boolean temporaryConversation) {
        this.hasTemporaryConversation = temporaryConversation;
    }

    /**
     * Marks that a conversation was opened beside the list, so a later load no longer selects the
     * conversation the list was created for.
     */
    public void setConversationOpened(boolean opened) {
        this.conversationSelected = opened;
    }

    /**
     * Sets whether the next load should use the server API to retrieve conversations.
     *
     * @param serverUpdate true will use API, false will attempt to reuse static list
     */
    public void setServerUpdateRequired(boolean serverUpdate) {
        this.requiresServerUpdate = serverUpdate;
    }

    /**
     * Sets the visibility of the empty list view.
     *
     * @param visible true to show view, false to hide
     */
    protected void showEmptyView(boolean visible) {
        if (rootView != null) {
            final View view = rootView.findViewById(ViewIds.empty_list_view);
            if (view != null) {
                // The empty view never appears in landscape, whatever the caller asks for.
                fadeView(view, visible && isPortrait);
            }
        }
    }

    /**
     * Sets the visibility of the error list view.
     *
     * @param visible true to show view, false to hide
     */
    protected void showErrorView(boolean visible) {
        if (rootView != null) {
            final View view = rootView.findViewById(ViewIds.error_retry_view);
            if (view != null) {
                fadeView(view, visible);
            }
        }
    }

    /**
     * Sets the visibility of the swipeable recycler view.
     *
     * @param visible true to show list, false to hide
     */
    public void showList(boolean visible) {
        if (rootView != null) {
            final View view = rootView.findViewById(ViewIds.swipe_refresh_layout);
            if (view != null) {
                fadeView(view, visible);
            }
        }
    }

    /**
     * Sets the visibility of the progress view and stops the refresh indicator.
     *
     * @param visible true to show loading bar, false to hide
     */
    protected void showProgress(boolean visible) {
        if (rootView != null) {
            final View view = rootView.findViewById(android.R.id.progress);
            if (view != null) {
                fadeView(view, visible);
            }

            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(ViewIds.swipe_refresh_layout);
            if (swipeLayout != null) {
                // The pull-to-refresh spinner is stopped on both show and hide, so every load ends
                // any refresh started by the user.
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Toggles the visibility of the add conversation button.
     *
     * @param visible true to show button, false to hide
     */
    protected void showAddButton(boolean visible) {
        if (rootView != null) {
            final FloatingActionButton addBtn = (FloatingActionButton) rootView.findViewById(ViewIds.btn_new_conversation);
            if (addBtn != null) {
                // Hide button when IDX is disabled
                final boolean disableIdx = BrandConfig.getInstance().getBoolean("mraDisableIdx");
                // With IDX disabled the add button stays hidden whatever the caller asks for.
                if (disableIdx) {
                    addBtn.hide();
                    return;
                }

                if (visible) {
                    addBtn.show();
                } else {
                    addBtn.hide();
                }
            }
        }
    }

    /**
     * Notifies the adapter that the conversations changed.
     *
     * @param silent whether the update was requested silently; only logged
     */
    public void refreshAdapter(final boolean silent) {
        Timber.d("updateList(" + silent + ")");

        if (conversationAdapter != null) {
            conversationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getAnalyticsScreenName() != null && getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), getAnalyticsScreenName());
        }
    }

    @Override
    public boolean onBackPressed() {
        if (rootView == null)
            return false;

        View btnConfirmDelete = rootView.findViewById(ViewIds.btn_delete_confirm);
        // The visible confirm button marks selection mode; back leaves that mode and consumes the
        // press instead of closing the screen.
        if (btnConfirmDelete != null && btnConfirmDelete.getVisibility() == View.VISIBLE) {
            onSelectionToggled(false, 0);
            if (conversationAdapter != null) {
                conversationAdapter.toggleSelectionMode(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ChatService.getInstance().setHomeAnnotation(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate() was called: " + (savedInstanceState != null));

        String conversationId = null;
        boolean hasTemporary = false;
        if (savedInstanceState != null) {
            conversationId = savedInstanceState.getString("selectedConversation");
            // A saved list that had items means the stored conversations can be reused; an empty
            // one forces a fresh server fetch.
            requiresServerUpdate = !savedInstanceState.getBoolean("hasConversationList");
            // Always set on restore so createDialogView resets the view states from the restored
            // adapter, independent of whether a placeholder was saved.
            hasTemporaryConversation = true;
            hasTemporary = savedInstanceState.getBoolean("hasTemporaryConversation");

            Timber.d("Requires Server Update? " + requiresServerUpdate);
        }
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The adapter is told to keep a visible selection only in landscape outside an alert
        // dialog, matching the two-pane layout.
        conversationAdapter = new ConversationListAdapter(getActivity(), !isPortrait && !isAlertDialog(), this);
        conversationAdapter.selectConversationById(conversationId);
        conversationAdapter.setPlaceholderShown(hasTemporary);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskUtils.cancelIfRunning(loadTask, true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        exitSelectionMode();
    }

    public void onEventMainThread(final ChatConversationEvent event) {
        Timber.d("ChatMessageEvent: " + event.isConversationChanged() + " " + event.isNewConversation() + " " + event.isDeleted());

        // Ignore changes while a temporary conversation is present
        if (conversationAdapter != null && conversationAdapter.isPlaceholderShown()) {
            return;
        }

        // Reload the list from the server
        if (event.isConversationChanged() && (event.isNewConversation() || event.isDeleted())) {
            requiresServerUpdate = true;

            TaskUtils.cancelIfRunning(loadTask, true);
            loadTask = new ConversationLoadTask(true);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (event.isMessageUpdate()) {
            if (event.isMarkedRead()) {
                // Handle existing threads that were read
                Timber.d("Updating conversation after it was marked as read");
                conversationAdapter.refreshSelected();
            }
            else if (conversationAdapter.isPlaceholderShown()) {
                // Reset list by removing placeholder
                conversationAdapter.removePlaceholder();
                conversationAdapter.notifyDataSetChanged();
            }
            else if (event.getConversation() != null) {
                // Handle existing threads with a new update
                conversationAdapter.refreshSelected();
                // A conversation with a new message is moved in the list and the view is scrolled
                // to the top where it now sits.
                conversationAdapter.notifyConversationMoved(event.getConversation());
                conversationRecyclerView.getLayoutManager().scrollToPosition(0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume so events are only handled while the fragment is
        // in the foreground.
        PushPreferences.unregisterEventSubscription(this, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Close keyboard on every resume
        KeyboardUtils.hideKeyboard(getView());

        PushPreferences.registerEventSubscription(this, true);

        // Clear any posted notifications for the listed conversations
        if (conversationAdapter != null && getActivity() != null) {
            // Notifications are cleared only for conversations currently in the list.
            if (PushPreferences.hasNotifications(conversationAdapter.getConversations())) {
                PushPreferences.cancelNotifications(getActivity(), conversationAdapter.getConversations());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Timber.d("onSaveInstanceState() was called");

        // Save the selected conversation in order to recall on rotation
        ChatConversation selected = conversationAdapter.getSelectedConversation();
        if (selected != null) {
            outState.putString("selectedConversation", selected.getId());
        }
        outState.putBoolean("hasConversationList", conversationAdapter != null && conversationAdapter.getItemCount() > 0);
        outState.putBoolean("hasTemporaryConversation", conversationAdapter != null && conversationAdapter.isPlaceholderShown());

        // Save whether or not the load task was running
        if (!hasConversations()) {
            // Passing false only checks whether the load is running; recording it lets
            // createDialogView restart an interrupted load after recreation.
            outState.putBoolean("loadConversationList", TaskUtils.cancelIfRunning(loadTask, false));
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    public void selectConversation(ChatConversation conversation) {
        if (!isPortrait && conversationAdapter != null) {
            conversationAdapter.setSelectedConversation(conversation);
        }
    }

    public void startLoad(boolean silent) {
        // Any running load is cancelled first, so at most one load task from this method updates
        // the views at a time.
        TaskUtils.cancelIfRunning(loadTask, true);
        loadTask = new ConversationLoadTask(silent);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Occurs when an item selection is toggled.
     *
     * @param isEnabled   true if selection is enabled, false otherwise
     * @param totalSelect the number of selected items, if any
     */
    @Override
    public void onSelectionToggled(boolean isEnabled, int totalSelect) {
        // Store selection state on the list
        if (conversationRecyclerView != null) {
            // The selection state is stored as a Boolean tag on the list view itself.
            conversationRecyclerView.setTag(isEnabled);
        }

        FloatingActionButton confirmBtn = (FloatingActionButton) rootView.findViewById(ViewIds.btn_delete_confirm);
        if (confirmBtn != null) {
            if (isEnabled) {
                confirmBtn.show();
            } else {
                confirmBtn.hide();
            }
        }

        // Animate action buttons
        animateActionButtons(isEnabled);

        // Disable swipe to refresh if in deletion mode
        View swipeLayout = rootView.findViewById(ViewIds.swipe_refresh_layout);
        if (swipeLayout != null) {
            swipeLayout.setEnabled(!isEnabled);
        }

        // Show snack bar if a selection was disabled
        if (!isEnabled && totalSelect > 0) {
            Resources resources = BaseApplication.getAppResources();
            CharSequence text = formatWhiteText(resources.getQuantityString(StringResourceIds.conversation_deleted, totalSelect, totalSelect));
            Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
            updateEmptyState();
        }
    }

    protected void showDeleteUndo(RecyclerView.ViewHolder viewHolder) {
        if (conversationAdapter != null) {
            // Maintain a reference to this resource for use after the snack bar is dismissed
            Resources resources = BaseApplication.getAppResources();

            CharSequence text = formatWhiteText(resources.getText(StringResources.conversation_deleted));
            // Position is read before the item is removed below, so undo can reinsert the
            // conversation at the same index.
            final int position = viewHolder.getAdapterPosition();
            final ChatConversation conversation = conversationAdapter.getConversations().get(position);

            final Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_LONG);
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                    updateEmptyState();
                }

                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);

                    // Delete if timer ended, another snack bar replaced it or it was dismissed
                    if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE ||
                            event == Snackbar.Callback.DISMISS_EVENT_MANUAL || event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                        deleteOnServer(conversation);
                    }
                }
            });

            snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), ColorResources.primary_color));
            snackbar.setAction(StringResources.undo_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove callback so server delete request is not processed
                    snackbar.setCallback((Snackbar.Callback) null);

                    // Put the conversation back into the list
                    if (conversationAdapter != null) {
                        conversationAdapter.insertConversation(conversation, position);
                    }

                    // Notify receivers of the restored conversation
                    notifySelected(conversation);

                    // Scroll to top of list if conversation was removed there
                    if (conversationRecyclerView != null && position == 0) {
                        conversationRecyclerView.scrollToPosition(0);
                    }

                    // Show message that conversation was restored
                    CharSequence text = resources.getText(StringResources.conversation_restored);
                    text = formatWhiteText(text);
                    Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT).show();
                }
            });
            snackbar.show();

            // The item leaves the list immediately while the server delete waits for the snackbar
            // to close, which gives the undo window.
            conversationAdapter.removeConversation(conversation);
        }
    }

    /**
     * Notifies receivers of a conversation refresh.
     *
     * @param selected The currently selected conversation
     */
    protected void notifySelected(ChatConversation selected) {
        final boolean listAvailable = conversationAdapter.getItemCount() > 0;

        if (listAvailable) {
            showList(true);
            showEmptyView(false);
            PushEventBus.post(new ChatListEvent(true, true, selected));
        }
    }

    protected void deleteOnServer(final ChatConversation... conversations) {
        // Nothing is sent for a null or empty selection, and no reload follows.
        if (conversations == null || conversations.length <= 0) {
            return;
        }

        Timber.d("Starting server delete request");

        // Spawn async task to run the server delete operation
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ChatApiClient client = ChatApiClient.createForm();
                client.deleteConversations(conversations);
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                // The reload after a server delete is silent, so the progress bar stays hidden
                // while the list refreshes.
                TaskUtils.cancelIfRunning(loadTask, true);

                loadTask = new ConversationLoadTask(true);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.execute();
    }

    /**
     * Sets the visibility of the specified view.
     *
     * @param view    The subject view
     * @param visible true to show list, false to hide
     */
    private void fadeView(final View view, final boolean visible) {
        // The view is made visible at the start of a fade-in and gone only at the end of a
        // fade-out, so it stays laid out for the whole animation.
        view.animate().alpha(visible ? 1f : 0)
                .setDuration(275)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    protected void handleAuthError(ChatAuthenticationException error) {
        // Ignored once the view is gone, so onboarding is not started from a fragment that is no
        // longer shown.
        if (getView() == null) {
            return;
        }

        // Let the chat service handle the authentication failure
        if (getActivity() != null) {
            ChatService.startOnboarding(getActivity(), error, true);
        }
    }

    class ConversationLoadTask extends AsyncTask<Void, Long, List<ChatConversation>> {
        private boolean silent;
        private Exception loadError;

        public ConversationLoadTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            Timber.d("Requires Server Update (Background)? " + requiresServerUpdate);

            if (!silent) {
                // Delay the progress bar until the async operation takes longer than 250ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only run the delayed task if the load task is still active/cancellable
                        if (TaskUtils.cancelIfRunning(ConversationLoadTask.this, false)) {
                            showEmptyView(false);
                            showErrorView(false);
                            showList(false);
                            showProgress(true);
                        }
                    }
                }, 250);
            }
        }

        @Override
        protected List<ChatConversation> doInBackground(Void... voids) {
            // Request the conversations from the server or reuse the stored list
            if (requiresServerUpdate) {
                ChatApiClient client = ChatApiClient.createForm();
                OperationResult<List<ChatConversation>> conversations = client.getConversationList();

                if (conversations.hasError() || conversations.getValue() == null) {
                    if (conversations.hasError()) {
                        loadError = conversations.getError();
                    }
                    // A null result means failure to onPostExecute, which then hides the list and
                    // shows the retry view; loadError is set only when the result reports an
                    // error, so a null value without an error never triggers onboarding.
                    return null;
                }
                // Cleared only after a successful fetch, so a failed or empty server response
                // leaves the flag set and the next load tries the server again instead of the
                // stored list.
                requiresServerUpdate = false;

                return conversations.getValue();
            }
            else {
                return ChatService.getInstance().getConversations();
            }
        }

        @Override
        protected void onPostExecute(final List<ChatConversation> conversations) {
            // Disable progress spinner
            showProgress(false);

            // Prompt user to enter credentials if the conversation request was denied
            if (loadError != null && loadError instanceof ChatAuthenticationException) {
                handleAuthError((ChatAuthenticationException) loadError);
                return;
            }

            // Select the first item in the list if in landscape, not a dialog and no conversation is selected
            if (conversations != null && shouldSelectFirst(conversations)) {
                // Posted only when nothing is selected, the list is non-empty and the fragment is
                // in landscape outside an alert dialog, so conversations.get(0) cannot hit an
                // empty list.
                PushEventBus.post(new ChatListEvent(true, conversations.size() > 0, conversations.get(0)));
                Timber.d("Selecting first conversation in list after successful load");
            }
            else {
                PushEventBus.post(new ChatListEvent(conversations != null, conversations != null && conversations.size() > 0));
            }

            // Update the list view using a collection of conversations
            if (conversations != null) {
                // Update the view states based on the results
                showErrorView(false);
                showEmptyView(conversations.size() == 0 && !isAlertDialog());
                showList(conversations.size() > 0 || isAlertDialog() || !isPortrait);
                showAddButton(true);

                // Update the backing list
                refreshAdapter(silent);

                // If possible, continue with supposed selection of newly reloaded conversation
                String conversationId = getRequestedConversationId();
                // A silent reload in landscape keeps the existing selection and refreshes it
                // rather than jumping to the requested id.
                if (shouldSelectCurrent()) {
                    conversationAdapter.refreshSelected();
                    ChatSyncScheduler.getInstance().refresh(false);
                    Timber.d("Updating the currently selected conversation in list");
                }
                else if (!TextUtils.isEmpty(conversationId)) {
                    selectAndNotify(ChatService.getInstance().getConversationById(conversationId));
                }
            }
            else {
                // Show error view and hide the list if errors exist
                showList(false);
                showErrorView(true);
            }

            // Clearing the field lets later callers treat the fragment as having no load in
            // progress.
            loadTask = null;
        }

        private String getRequestedConversationId() {
            // Returns null once a conversation has been selected, or when no "conversationId"
            // argument was supplied.
            return !conversationSelected && getArguments() != null && getArguments().containsKey("conversationId")
                    ? getArguments().getString("conversationId") : null;
        }

        private void selectAndNotify(final ChatConversation c) {
            if (c != null) {
                // The second flag reports whether this conversation was already the adapter's
                // selection before selectConversation changes it, so the post must come first.
                PushEventBus.post(new ChatListEvent(c, c.equals(conversationAdapter.getSelectedConversation())));
                selectConversation(c);
                conversationSelected = true;
            }
        }

        // True if the current selection should be retained in the list
        private boolean shouldSelectCurrent() {
            // Only a silent reload keeps the current selection; a visible load falls through to
            // the requested id instead.
            return conversationAdapter.hasSelectedConversation() && silent && !isPortrait;
        }

        // True if the first conversation should be given initial selection
        private boolean shouldSelectFirst(List<ChatConversation> conversations) {
            // Portrait and dialog modes never auto-select, since there is no side pane to show the
            // first conversation.
            return !conversationAdapter.hasSelectedConversation() && conversations != null &&
                    conversations.size() > 0 && !isPortrait && !isAlertDialog();
        }
    }

}
