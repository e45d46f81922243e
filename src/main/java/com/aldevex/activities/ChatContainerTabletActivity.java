/*
 * Runs the tablet chat screen, with a conversation list pane and a message pane. In landscape both
 * panes stay visible; in portrait, opening a conversation makes the list pane INVISIBLE and shows
 * the back icon, and going back reverses that. Event handlers drive the screen. ChatListEvent
 * opens conversations or shows the empty view, ChatContactEvent steps through the contact dialogs,
 * TextLabel sets the title bar, and MenuButtonEvent hands another menu button back to the caller.
 * The visibility of chatListContainer is the shared state that onBackPressed, the TextLabel
 * handler and restoreChatState read to tell which pane is in front. onPause and onResume blank and
 * then restore the push conversation id.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.TextLabel;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ChatContactDetailsFragment;
import com.aldevex.fragments.ChatContactsListFragment;
import com.aldevex.fragments.ChatListFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.views.NavigationMenuView;
import timber.log.Timber;

public class ChatContainerTabletActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Keyboard helper built around the message container. It stays null when the layout has no
     * such container, which is why onStart and onStop check it before use.
     */
    private KeyboardUtils viewHelper;
    private View chatListContainer;
    private TextView chatMessageTitleView;
    private TextView chatMessageSubtitleView;
    private ImageView navigationIconView;
    /**
     * Push conversation id captured in onPause and written back in onResume.
     */
    private String savedPushChannel;
    private View emptyConversationsView;
    /**
     * True until the first refreshChatListState call that finds the list fragment. That call
     * passes false to startLoad, and every later call passes true.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_chat_container_tablet);

        View messageContainer = findViewById(ViewIds.chat_message_container);

        if (messageContainer != null)
        {
            viewHelper = new KeyboardUtils(this, messageContainer);

            messageContainer.setVisibility(View.VISIBLE);
        }

        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(ViewIds.navigation_menu);

        if (navigationMenu != null)
        {
            navigationMenu.selectButton(NavigationMenuView.MenuButton.Chat);
        }

        chatListContainer = findViewById(ViewIds.chat_list_container);

        if (chatListContainer != null)
            chatListContainer.setVisibility(View.VISIBLE);

        emptyConversationsView = findViewById(ViewIds.empty_conversations_list_view);
        if (emptyConversationsView != null)
        {
            TextView title = (TextView) emptyConversationsView.findViewById(ViewIds.empty_list_title);
            TextView text = (TextView) emptyConversationsView.findViewById(ViewIds.empty_list_text);

            // With the brand flag "mraDisableIdx" set, the empty-list title and text are replaced
            // by their no_idx variants; otherwise the layout's own texts stay.
            if (BrandConfig.getInstance().getBoolean("mraDisableIdx"))
            {
                title.setText(StringResources.no_conversations_title_no_idx);
                text.setText(StringResources.no_conversations_text_no_idx);
            }
        }

        chatMessageTitleView = (TextView) findViewById(ViewIds.chat_message_title);
        chatMessageSubtitleView = (TextView) findViewById(ViewIds.chat_message_subtitle);
        navigationIconView = (ImageView) findViewById(ViewIds.navigation_icon);

        if (navigationIconView != null)
        {
            int titleTextColor = ContextCompat.getColor(this, ColorResources.default_title_text_color);
            // The back arrow is tinted with the title text colour so it matches the title bar.
            Drawable navigationIcon = DrawableUtil.getTintedDrawable(this, DrawableRes.ic_navigation_back, titleTextColor);
            navigationIconView.setImageDrawable(navigationIcon);
            // The icon and the title container share this activity's onClick, which hides the
            // keyboard and then behaves like a back press.
            navigationIconView.setOnClickListener(this);

            //We start off on the conversations list, this view should be hidden
            navigationIconView.setVisibility(View.GONE);
        }

        View titleContainer = findViewById(ViewIds.chat_message_title_container);

        if (titleContainer != null)
        {
            titleContainer.setOnClickListener(this);
        }

        // A fresh start builds the list fragment from the intent. On recreation, restoreChatState
        // only looks up the existing list fragment to rebuild the pane visibility and title.
        if (savedInstanceState != null)
            restoreChatState(savedInstanceState);
        else
            showChatListFromIntent(getIntent());

        //check and add a window inset listener to adjust the top for the status bar on 5.0 and up (API 21)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
                    {
                        // The top inset is added to each header's height and to its top padding.
                        // For example, a 24px inset turns a 56px header into 80px, with its
                        // content pushed 24px down, so the content area keeps its original 56px
                        // below the status bar.
                        int top = insets.getSystemWindowInsetTop();
                        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(ViewIds.navigation_menu);
                        if (navigationMenu != null)
                            navigationMenu.setAgentTopOffset(top);

                        View conversationListHeader = findViewById(ViewIds.conversation_list_header);
                        if (conversationListHeader != null)
                        {
                            ViewGroup.LayoutParams p = conversationListHeader.getLayoutParams();
                            p.height += top;
                            conversationListHeader.setLayoutParams(p);
                            conversationListHeader.setPadding(conversationListHeader.getPaddingLeft(), conversationListHeader.getPaddingTop() + top, conversationListHeader.getPaddingRight(), conversationListHeader.getPaddingBottom());
                        }

                        View messagesHeader = findViewById(ViewIds.conversation_message_header);
                        if (messagesHeader != null)
                        {
                            ViewGroup.LayoutParams p = messagesHeader.getLayoutParams();
                            p.height += top;
                            messagesHeader.setLayoutParams(p);
                            messagesHeader.setPadding(messagesHeader.getPaddingLeft(), messagesHeader.getPaddingTop() + top, messagesHeader.getPaddingRight(), messagesHeader.getPaddingBottom());
                        }

                        View chatMessageTitleBar = findViewById(ViewIds.chat_message_title_bar_container);
                        if (chatMessageTitleBar != null)
                        {
                            ViewGroup.LayoutParams p = chatMessageTitleBar.getLayoutParams();
                            p.height += top;
                            chatMessageTitleBar.setLayoutParams(p);
                            chatMessageTitleBar.setPadding(chatMessageTitleBar.getPaddingLeft(), chatMessageTitleBar.getPaddingTop() + top, chatMessageTitleBar.getPaddingRight(), chatMessageTitleBar.getPaddingBottom());
                        }

                        View divider = findViewById(ViewIds.divider);
                        if (divider != null)
                        {
                            // The divider is moved down by the same inset through its top margin.
                            // This cast requires the divider's parent to be a LinearLayout.
                            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) divider.getLayoutParams();
                            p.topMargin += top;
                            divider.setLayoutParams(p);
                        }

                        // clear this listener so insets aren't re-applied
                        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);

                        return insets;
                    }
                });
        }//end add window inset listener for top margin
    }

    /**
     * Portrait is the switch between the one-pane behaviour, where list and messages replace each
     * other, and the two-pane behaviour.
     */
    private boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void onEvent(MenuButtonEvent event)
    {
        // Any button other than Chat ends this screen and returns the chosen button in the
        // "navigationMenuButton" extra with RESULT_OK. Pressing Chat does nothing, since it is
        // this screen.
        if (event.getButton() != NavigationMenuView.MenuButton.Chat)
        {
            Intent intent = new Intent();
            intent.putExtra("navigationMenuButton", event.getButton());
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Keeps the chat button's unread dot in step with the conversations.
     */
    public void onEventMainThread(ChatService.ChatUpdateEvent event)
    {
        NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(ViewIds.navigation_menu);
        if (navigationMenu != null)
        {
            navigationMenu.updateChatIcon(ChatService.getInstance().hasUnreadMessages());
        }
    }

    public void onEventMainThread(final TextLabel event)
    {
        //If the chat list is currently being seen ignore text label changes.
        if (isPortrait() && chatListContainer.getVisibility() == View.VISIBLE)
        {
            return;
        }

        // When the event carries no text object, both strings come from resource ids instead. A
        // sub id of -1 means no subtitle, even if getSubText returned one. For example, text null,
        // resId set and subResId -1 gives a title only, with the subtitle hidden.
        if (event.hasText())
        {
            CharSequence title = event.getText();
            CharSequence subtitle = event.getSubText();

            if (title == null)
            {
                title = getString(event.getResId());

                if (event.getSubResId() != -1)
                    subtitle = getString(event.getSubResId());
                else
                    subtitle = null;
            }

            setTitleAndSubtitle(title, subtitle);
        }
    }

    /**
     * Both values present sets both and shows the subtitle view; a title alone hides the subtitle;
     * a null title changes nothing at all. Calling it with ("", "") blanks the title and leaves an
     * empty subtitle visible.
     */
    private void setTitleAndSubtitle(CharSequence title, CharSequence subtitle)
    {
        if(title != null && subtitle != null)
        {
            if (chatMessageTitleView != null)
                chatMessageTitleView.setText(title);

            if (chatMessageSubtitleView != null)
            {
                chatMessageSubtitleView.setText(subtitle);
                chatMessageSubtitleView.setVisibility(View.VISIBLE);
            }
        }
        else if(title != null)
        {
            if (chatMessageTitleView != null)
                chatMessageTitleView.setText(title);

            if (chatMessageSubtitleView != null)
                chatMessageSubtitleView.setVisibility(View.GONE);
        }
    }

    private void openConversation(ChatConversation conversation, boolean reset)
    {
        // A reset selection is ignored entirely: no title change, no message pane and no list
        // update.
        if(reset)
            return;

        if(conversation != null)
        {
            // An existing conversation gets the generic chat title. A null conversation means
            // composing a new message, so the "new message" title is used and the keyboard is
            // raised.
            setTitleAndSubtitle(getString(StringResources.chat_title), null);
        }
        else
        {
            setTitleAndSubtitle(getString(StringResources.new_message), null);
            KeyboardUtils.showKeyboard(findViewById(android.R.id.content));
        }

        showConversationMessages(conversation);

        if (isPortrait())
        {
            // INVISIBLE rather than GONE matters: onBackPressed tests for exactly INVISIBLE, and
            // the TextLabel handler tests for VISIBLE.
            chatListContainer.setVisibility(View.INVISIBLE);
            navigationIconView.setVisibility(View.VISIBLE);
        }

        final ChatListFragment listFragment = findChatListFragment();

        // Only a real conversation marks the list as having one opened; a new, unsent message does
        // not.
        if(listFragment != null && conversation != null)
        {
            listFragment.setConversationOpened(true);
        }
    }

    private void showConversationMessages(ChatConversation fromConversation)
    {
        // A new message fragment is built on every call, with a null conversation for a new
        // message.
        final ChatMessageFragment messageFragment = ChatMessageFragment.newInstance(fromConversation, false);

        final ChatListFragment listFragment = findChatListFragment();

        if(listFragment != null)
        {
            // The list mirrors the message pane: it is cleared for a new message, or has the
            // opened conversation selected.
            if (fromConversation == null)
            {
                listFragment.clearList();
            }
            else
            {
                listFragment.selectConversation(fromConversation);
            }
        }

        FragmentNavigator.showDialogWithTransition(getSupportFragmentManager(), messageFragment, new Pair[0]);

        //Only shown for a new or placeholder conversation.
        if ((fromConversation == null || fromConversation.isPlaceholderConversation()) && MessageAnyOneFragment.shouldShow())
        {
            // The extra fragment is added on top of the message pane only for a new or placeholder
            // conversation, and only when its shouldShow() allows it.
            MessageAnyOneFragment messageAnyOneFragment = MessageAnyOneFragment.newInstance();
            FragmentNavigator.addFragment(getSupportFragmentManager(), messageAnyOneFragment);
        }
    }

    private void showChatListFromIntent(Intent intent)
    {
        // The optional "selectedConversation" extra is passed to the list fragment. The id stays
        // null when there are no extras or the key is absent.
        Bundle extras = intent.getExtras();

        String conversationId = null;

        if (extras != null)
        {
            if (extras.containsKey("selectedConversation"))
            {
                conversationId = extras.getString("selectedConversation");
            }
        }

        final ChatListFragment listFragment = ChatListFragment.newInstance(conversationId);
        // Loading is started on the new fragment before it is handed to the fragment manager.
        listFragment.loadConversations();

        FragmentNavigator.showDialogWithTransition(getSupportFragmentManager(), listFragment, new Pair[0]);

        // Only portrait sets the screen title here; in landscape the title is left to whatever the
        // message pane reports.
        if (isPortrait())
        {
            setTitleAndSubtitle(getString(StringResources.chat), null);
        }
    }

    private void showAddContact(ChatParticipant participant)
    {
        // The contact flow runs AddContact, then the contacts dialog, then ContactSelected, then
        // the phone dialog, then PhoneSelected, then this method. Both dialogs are closed before
        // the participant is passed to the open message fragment.
        dismissDialogFragment(ChatContactDetailsFragment.TAG);
        dismissDialogFragment(ChatContactsListFragment.TAG);

        addParticipantToMessages(participant);
    }

    private void showPhoneSelection(ChatParticipant selectedParticipant, ChatConversation conversation)
    {
        ChatContactDetailsFragment contactDetails = ChatContactDetailsFragment.newInstance(selectedParticipant, conversation);
        contactDetails.setAlertDialog(true);
        contactDetails.setDialogTitle("Select a Phone Number...");
        // Showing the dialog under its TAG is what lets dismissDialogFragment find it later.
        contactDetails.show(getSupportFragmentManager(), ChatContactDetailsFragment.TAG);
    }

    private void showContactsList(final ChatConversation conversation)
    {
        ChatContactsListFragment contacts = ChatContactsListFragment.newInstance(conversation);
        contacts.setAlertDialog(true);
        contacts.setDialogTitle("Select a Contact...");
        // Same pattern as the phone dialog: an alert-style dialog shown under its TAG for later
        // lookup and dismissal.
        contacts.show(getSupportFragmentManager(), ChatContactsListFragment.TAG);
    }

    private void dismissDialogFragment(String tag)
    {
        Fragment fragment = FragmentNavigator.findFragment(getSupportFragmentManager(), tag);
        // The instanceof test also covers a missing fragment. A null result or any other fragment
        // type is left alone.
        if(fragment instanceof BaseDialogFragment)
        {
            ((BaseDialogFragment) fragment).dismiss();
        }
    }

    private void setEmptyViewVisible(boolean visible)
    {
        if (emptyConversationsView != null)
        {
            emptyConversationsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private ChatListFragment findChatListFragment()
    {
        return (ChatListFragment)FragmentNavigator.findFragment(getSupportFragmentManager(), ChatListFragment.TAG);
    }

    private ChatMessageFragment findChatMessageFragment()
    {
        return (ChatMessageFragment)FragmentNavigator.findFragment(getSupportFragmentManager(), ChatMessageFragment.TAG);
    }

    protected void restoreChatState(Bundle savedInstanceState)
    {
        Timber.d("restoreInstanceState() was called");

        final ChatListFragment listFragment = findChatListFragment();

        // In portrait, the list fragment's selection mode decides which pane comes back to the
        // front after recreation.
        if (isPortrait())
        {
            //a conversation has been selected, display the messages list.
            if (listFragment != null && listFragment.isSelectionMode())
            {
                chatListContainer.setVisibility(View.INVISIBLE);
                navigationIconView.setVisibility(View.VISIBLE);
            }
            else
            {
                // With no active selection, the list is in front: the title shows "chat" and the
                // back icon is hidden.
                chatMessageTitleView.setText(getString(StringResources.chat));
                navigationIconView.setVisibility(View.GONE);
            }
        }
        else
        {
            // In landscape, only the empty view is restored, and only when the list fragment
            // exists and holds no conversations.
            if(listFragment != null  && listFragment.hasConversations() == false)
            {
                setEmptyViewVisible(true);
            }
        }
    }

    // Keeps the soft keyboard hidden; pans while paused and resizes otherwise
    private void setSoftInputAdjust(boolean adjustPan)
    {
        int mode = 0;
        if (adjustPan)
            mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        else
            mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        getWindow().setSoftInputMode(mode);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The keyboard helper's layout listener is active only between onStart and onStop, and
        // both calls are skipped when the helper is null.
        if (viewHelper != null)
        {
            viewHelper.addLayoutListener();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (viewHelper != null)
        {
            viewHelper.removeLayoutListener();
        }
    }

    private void refreshChatListState()
    {
        // Called after permission request 3 is granted or after activity request 99 returns
        // RESULT_OK; does nothing if the list fragment is absent.
        final ChatListFragment listFragment = findChatListFragment();

        if (listFragment != null)
        {
            //Force a refresh if we're registered
            if (PushPreferences.isTokenSentToServer())
            {
                // This only sets the flag; the reload itself happens in the startLoad call below.
                listFragment.setServerUpdateRequired(true);
            }

            // The first call passes false and later calls pass true. For example, a grant followed
            // by an OK result gives startLoad(false), then startLoad(true).
            listFragment.startLoad(!firstLoad);

            firstLoad = false;
        }
    }

    public void onEventMainThread(ChatContactEvent event)
    {
        // Each contact event type moves the contact flow one step further; any other type is
        // ignored.
        switch (event.getType())
        {
            case AddContact:
                showContactsList(event.getConversation());
                break;
            case PhoneSelected:
                showAddContact(event.getParticipant());
                break;
            case ContactSelected:
                showPhoneSelection(event.getParticipant(), event.getConversation());
                break;
        }
    }

    public void onEventMainThread(ChatListEvent listEvent)
    {
        switch (listEvent.getType())
        {
            case ConversationSelected:
                // A user selection opens the conversation, unless the event is marked as a reset.
                openConversation(listEvent.getConversation(), listEvent.isReset());

                break;
            case ListLoaded:

                // The empty view is shown only in landscape when the list has no conversations. In
                // portrait it stays hidden even for an empty list, because the list pane itself is
                // in front.
                if(listEvent.hasConversations() || isPortrait())
                {
                    setEmptyViewVisible(false);

                    if (listEvent.getConversation() != null)
                    {
                        openConversation(listEvent.getConversation(), listEvent.isReset());
                    }
                }
                else
                {
                    setEmptyViewVisible(true);

                    // With no conversations, the title bar is blanked and any message fragment is
                    // removed so no stale conversation stays on screen.
                    setTitleAndSubtitle("", "");
                    FragmentNavigator.removeFragmentByTag(getSupportFragmentManager(), ChatMessageFragment.TAG);
                }

            // ListLoaded falls through into default, which only breaks, so nothing more happens.
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // on a phone in portrait mode when the conversation list is hidden, show it and clear out the conversation
        if (isPortrait() && chatListContainer.getVisibility() == View.INVISIBLE)
        {
            // The list fragment has its selection cleared and its adapter refreshed so no
            // conversation stays highlighted.
            final ChatListFragment listFragment = findChatListFragment();
            if(listFragment != null)
            {
                listFragment.showList(true);
                listFragment.selectConversation(null);
                listFragment.refreshAdapter(false); //In case the list is currently paused, the refresh needs to be called.
            }

            // Restoring VISIBLE puts the screen back into the list state that the next back press
            // and the TextLabel handler test for.
            chatListContainer.setVisibility(View.VISIBLE);
            navigationIconView.setVisibility(View.GONE);

            setTitleAndSubtitle(getString(StringResources.chat), null);
        }
        else
        {
            // otherwise close this activity
            finish();
        }
    }

    @Override
    public void onClick(View view)
    {
        // The keyboard is hidden first, so it is not left open over the list or over whatever
        // screen comes next.
        KeyboardUtils.hideKeyboard(view);

        //When the conversation list is shown we can just go back. When we're on the messages list
        //this should automatically display the conversation list.
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);

        // Only the first granted entry acts, then the method returns, so several grants trigger
        // one action. Request 2 reloads the open contacts dialog and request 3 refreshes the list;
        // other codes, or an all-denied result, do nothing. For example, code 3 with {DENIED,
        // GRANTED} refreshes once.
        for (int grantResult : grantResults)
        {
            if (grantResult == PackageManager.PERMISSION_GRANTED)
            {
                if (requestCode == 2)
                {
                    //try to grab a ChatContactsListFragment
                    final ChatContactsListFragment listFragment = (ChatContactsListFragment)FragmentNavigator.findFragment(getSupportFragmentManager(), ChatContactsListFragment.TAG);

                    if(listFragment != null)
                    {
                        listFragment.reloadContacts();
                    }
                }
                else if (requestCode == 3)
                {
                    refreshChatListState();
                }

                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 99, a cancelled result closes this screen and an OK result refreshes the
        // list; any other request code or result is ignored.
        if (requestCode == 99)
        {
            if (resultCode == RESULT_CANCELED)
            {
                finish();
            }
            else if (resultCode == RESULT_OK)
            {
                refreshChatListState();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // While paused, the window pans instead of resizing.
        setSoftInputAdjust(true);

        //Clear the push channel while paused, restored in onResume
        savedPushChannel = PushPreferences.getCurrentConversationId();
        PushPreferences.setCurrentConversationId("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setSoftInputAdjust(false);

        // savedPushChannel is still null at the first onResume after onCreate, because no onPause
        // has run yet, so null is written then.
        PushPreferences.setCurrentConversationId(savedPushChannel);
    }

    private void addParticipantToMessages(ChatParticipant participant)
    {
        final ChatMessageFragment chatMessageFragment = findChatMessageFragment();

        // If no message fragment is open, the picked participant is dropped.
        if(chatMessageFragment != null)
        {
            chatMessageFragment.onParticipantAdded(participant);
        }
    }
}
