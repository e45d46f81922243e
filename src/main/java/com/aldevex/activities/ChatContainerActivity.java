/*
 * Hosts the chat screens in one fragment container and switches between a conversation list, a
 * message view, a contacts list and contact details. The ChatState field records which screen is
 * shown; it sets the toolbar title and tells handleBack where to return. onCreate picks an entry
 * path from intent extras: a shared-app conversation, a direct conversation, or the list. Events
 * delivered to the onEventMainThread methods open new screens through showFragment, which puts
 * them on the back stack. When a conversation id carries an onboarding marker, an account recheck
 * runs before openConversationFromIntent is entered again.
 */
package com.aldevex.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.aldevex.AnimResources;
import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.TransitionResourceIds;
import com.aldevex.ViewIds;
import com.aldevex.account.AccountState;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.TextLabel;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.ChatContactDetailsFragment;
import com.aldevex.fragments.ChatContactsListFragment;
import com.aldevex.fragments.ChatListFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.TrackingUtil;

import java.util.List;

public class ChatContainerActivity extends BaseActivity {

    /**
     * The conversation id is stored only when non-null, so openListFromIntent's containsKey check
     * sees no key instead of a null value. The push flag is always written.
     */
    public static Bundle createArguments(String selectedConversation, boolean isFromPushNotification) {
        Bundle bundle = new Bundle();
        if (selectedConversation != null) {
            bundle.putString("selectedConversation", selectedConversation);
        }
        bundle.putBoolean("isPushNotification", isFromPushNotification);
        return bundle;
    }

    /**
     * Read from the "isShareThisApp" extra in onCreate. While true, ConversationSelected events
     * are ignored, and each ListLoaded event tries to open the shared conversation again.
     */
    private boolean shareThisApp;
    /**
     * When true, back from the Message state finishes the activity instead of returning to the
     * list. It also decides what a successful request-code-99 result opens.
     */
    private boolean openMessageFragment;

    /**
     * Each screen carries the toolbar title that setActionBarTitle shows whenever state changes to
     * it.
     */
    private enum ChatState {
        Contacts("Find Contacts"), ContactDetails("Contact"),
        List("Messages"), Message("Message");

        final String title;

        ChatState(String title) {
            this.title = title;
        }
    }

    /**
     * Set to List in onCreate, and set again by each show method before its fragment is committed.
     * handleBack reads it to choose the previous state, so it must move in step with the back
     * stack.
     */
    private ChatState state;
    /**
     * Ensures contacts permission is asked at most once per activity instance, although ListLoaded
     * can arrive many times.
     */
    private boolean contactsPermissionRequested;

    /**
     * With skipIfOpen, an existing message fragment is left alone. If conversations are not loaded
     * yet, the list is opened instead, and the next ListLoaded event calls back here through
     * requestContactsPermission. Otherwise a message fragment opens with a null conversation.
     */
    private void openSharedConversation(boolean skipIfOpen) {
        if (skipIfOpen) {
            ChatMessageFragment fragment = (ChatMessageFragment) getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.TAG);
            if (fragment != null)
                return;
        }

        if (!ChatService.getInstance().isConversationsLoaded()) {
            openListFromIntent(getIntent());
        } else {
            showConversation(null);
        }
    }

    /**
     * granted carries the list event's shouldRequestContacts flag. When requirePermissions throws
     * PermissionDeniedException, a runtime request goes out with code 3, and a grant of it reloads
     * the list in onRequestPermissionsResult.
     */
    private void requestContactsPermission(boolean granted) {
        if (granted) {
            if (!contactsPermissionRequested) {
                try {
                    // The flag is set before the call, so a throw still counts as requested and
                    // the dialog is not raised again on later list loads.
                    contactsPermissionRequested = true;
                    PermissionHelper.requirePermissions(new String[]{Manifest.permission.READ_CONTACTS});
                } catch (PermissionDeniedException e) {
                    PermissionHelper.requestPermissions(this, getString(StringResources.permission_chat_list_contacts), 3,
                            Manifest.permission.READ_CONTACTS);
                }
            }
        }
        // Runs whether or not contacts were requested. Passing true keeps an already shown message
        // fragment from being replaced.
        if (shareThisApp) {
            openSharedConversation(true);
        }
    }

    /**
     * Returns true when back was handled here, and false when the activity's default back should
     * also run. In the Message state with openMessageFragment set, it finishes and returns false.
     * In List, the list fragment may consume back; otherwise the activity finishes. Contacts
     * returns to Message, ContactDetails to Contacts, and Message to List.
     */
    private boolean handleBack() {
        boolean success = false;
        if (state == ChatState.Message && openMessageFragment) {
            if (!this.isFinishing())
                finish();
            return success;
        }
        success = true;
        // List has no break: after finish it falls into default, which sets success to false so
        // super.onBackPressed also runs.
        switch (state) {
            case List:
                final ChatListFragment listFragment = (ChatListFragment) getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
                if (listFragment != null && listFragment.onBackPressed()) {
                    return true;
                }
                if (!this.isFinishing())
                    finish();
                // falls through
            default:
                success = false;
                break;
            // default sits above these cases, so only List reaches it by falling through.
            case Contacts:
                state = ChatState.Message;
                break;
            // Going back to the contacts list re-applies its search filter to the list the user
            // returns to.
            case ContactDetails:
                state = ChatState.Contacts;
                final ChatContactsListFragment contactsListFragment = (ChatContactsListFragment) getSupportFragmentManager().findFragmentByTag(ChatContactsListFragment.class.getSimpleName());
                if (contactsListFragment != null)
                    contactsListFragment.applySearchFilter();
                break;
            // The list fragment is told a temporary conversation is in play before the message
            // fragment is popped.
            case Message:
                state = ChatState.List;
                final ChatListFragment fragment = (ChatListFragment) getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
                if (fragment != null)
                    fragment.setTemporaryConversation(true);
                break;
        }

        // The title changes first. Then a transaction carrying only the close transition is
        // committed and the top entry is popped. executePendingTransactions runs both at once, so
        // the previous fragment is showing before this returns.
        if (success) {
            // Update toolbar
            setActionBarTitle(state.title);

            // Commit a closing transition, step back to the previous screen and run pending transactions
            final FragmentTransaction i = getSupportFragmentManager().beginTransaction();
            i.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            i.commit();
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().executePendingTransactions();
        }

        return success;
    }

    /**
     * Finishes when Play Services are unavailable. onCreate calls this in the middle, so the rest
     * of onCreate still runs afterwards.
     */
    private void finishIfNoPlayServices() {
        if (!PushPreferences.checkPlayServices(this)) {
            finish();
        }
    }

    /**
     * Reauthenticates on a background thread behind a modal progress dialog, then either starts
     * onboarding or reopens the conversation from the current intent.
     */
    private void checkAccountInfo() {
        new AsyncTask<Void, Void, OperationResult<Boolean>>() {
            private ProgressDialog progressDialog;

            @Override
            protected OperationResult<Boolean> doInBackground(Void... params) {
                return ChatApiClient.createForm().reauthenticate();
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(ChatContainerActivity.this, "", "Checking account info...");
            }

            @Override
            protected void onPostExecute(final OperationResult<Boolean> result) {
                // Once the activity is destroyed, the dialog and navigation are skipped.
                if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    return;
                }
                progressDialog.dismiss();
                // Only a ChatAuthenticationException starts onboarding. Success or any other error
                // reopens the conversation with afterAuthCheck true, which skips the onboarding
                // check so the recheck does not repeat.
                if (result.hasError() && (result.getError() instanceof ChatAuthenticationException)) {
                    final ChatAuthenticationException ex = (ChatAuthenticationException) result.getError();
                    ChatService.startOnboarding(ChatContainerActivity.this, ex, true);
                } else {
                    openConversationFromIntent(getIntent(), true);
                }
            }
        }.execute();
    }

    @Override
    public void finish() {
        super.finish();
        // The fade is applied after super.finish on every exit path, including the finish calls in
        // handleBack and onActivityResult.
        this.overridePendingTransition(AnimResources.activity_fade_in, AnimResources.activity_fade_out);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 99 is handled. Cancelled closes the chat. On OK, a message-fragment
        // launch reopens its conversation. Otherwise the title is reset and an empty Intent,
        // having no selectedConversation, refreshes or creates the list.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 99) {
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 99) {
                if (openMessageFragment) {
                    openConversationFromIntent(getIntent(), false);
                } else {
                    onEventMainThread(new TextLabel(StringResources.chat_title));
                    openListFromIntent(new Intent());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!handleBack())
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A logged-out user on a brand that requires chat onboarding gets no layout, and none of
        // the setup below runs.
        if (!AccountState.isLoggedIn() && BrandConfig.getInstance().getBoolean("mraChatOnBoardingRequired")) {
            finish();
        } else {
            // Choose the layout
            setContentView(LayoutRes.activity_chat_container);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStatusBarColor(ContextCompat.getColor(this, ColorResources.primary_color_selected));
            }

            // Retrieve previously selected property (if any)
            if (savedInstanceState != null) {
                // Restores the annotation saved under "sharedProperty" in onSaveInstanceState into
                // the ChatService singleton; onDestroy clears it again.
                final HomeAnnotation homeAnnotation = savedInstanceState.getParcelable("sharedProperty");
                if (homeAnnotation != null) {
                    ChatService.getInstance().setHomeAnnotation(homeAnnotation);
                }
            }

            // Setup the toolbar
            final Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // initialize state
            state = ChatState.List;

            // show action bar title
            setActionBarTitle(state.title);

            // Pending notifications are cleared on opening chat.
            PushPreferences.clearCurrentNotifications();

            finishIfNoPlayServices();

            // track the activity start
            TrackingUtil.trackAppState(this, TrackingUtil.AppState.ACTIVITY_START);

            shareThisApp = getIntent().getBooleanExtra("isShareThisApp", false);
            openMessageFragment = getIntent().getBooleanExtra("openMessageFragment", false);
            // Share mode forces openMessageFragment, so back from the shared conversation finishes
            // the activity rather than showing the list.
            if (shareThisApp) {
                openMessageFragment = true;
                // On recreation savedInstanceState is non-null, which tells
                // openSharedConversation to skip opening a conversation if one was restored.
                openSharedConversation(savedInstanceState != null);
            } else if (openMessageFragment) {
                // A direct launch into a conversation goes through the participant and onboarding
                // checks in openConversationFromIntent.
                openConversationFromIntent(getIntent(), false);
            } else if (savedInstanceState == null) {
                // The list is created only on a fresh start; on recreation the fragment manager
                // restores the fragments it had.
                openListFromIntent(getIntent());
            }

            if (getIntent().getBooleanExtra("isPushNotification", false)) {
                HsAnalytics.trackEvent("chat", "open a chat", "in app push notification");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The singleton's annotation is cleared so it does not carry over to a later chat session.
        ChatService.getInstance().setHomeAnnotation(null);
    }

    /**
     * Handles events from the chat list
     *
     * @param event the event
     */
    public void onEventMainThread(ChatListEvent event) {
        // ConversationSelected is ignored in share mode, which opens its own conversation.
        // ListLoaded forwards whether the list asks for contacts access.
        switch (event.getType()) {
            case ConversationSelected:
                if (!shareThisApp)
                    showConversation(event.getConversation());
                break;

            case ListLoaded:
                requestContactsPermission(event.shouldRequestContacts());
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent takes the list path. With a selectedConversation extra, the list is
        // recreated and any message fragment is removed.
        openListFromIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up button acts like back. Every item returns true, so none reaches the default
        // handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first granted result triggers the reload for its request code and returns. Code 2
        // reloads contacts and code 3 reloads conversations; other codes do nothing. Both
        // fragments are found by TAG.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                final FragmentManager f = getSupportFragmentManager();

                switch (requestCode) {
                    case 2:
                        final ChatContactsListFragment fragment = (ChatContactsListFragment) f.findFragmentByTag(ChatContactsListFragment.TAG);
                        if (fragment != null)
                            fragment.reloadContacts();
                        return;

                    case 3:
                        final ChatListFragment chatListFragment = (ChatListFragment) f.findFragmentByTag(ChatListFragment.TAG);
                        if (chatListFragment != null)
                            chatListFragment.loadConversations();
                        return;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the selected homeAnnotation (if any)
        outState.putParcelable("sharedProperty", ChatService.getInstance().getHomeAnnotation());
    }

    /**
     * Updates the title of the action bar
     *
     * @param title the title
     */
    private void setActionBarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            // The subtitle is cleared so one set by a TextLabel event does not linger on a new
            // screen.
            getSupportActionBar().setSubtitle((CharSequence) null);
        }
    }

    private void showConversation(ChatConversation conversation) {
        showMessageFragment(conversation, false);
    }

    /**
     * loadConversationHistory is passed through to the fragment. After the message fragment is
     * shown, a null or placeholder conversation also adds MessageAnyOneFragment, but only once and
     * only when its shouldShow allows it.
     */
    private void showMessageFragment(ChatConversation conversation, boolean loadConversationHistory) {
        state = ChatState.Message;
        setActionBarTitle(state.title);
        showFragment(ChatMessageFragment.newInstanceWithOptions(conversation, true, loadConversationHistory, shareThisApp), null);
        if (conversation == null || conversation.isPlaceholderConversation()) {
            if (!FragmentNavigator.hasFragment(getSupportFragmentManager(), MessageAnyOneFragment.TAG) && MessageAnyOneFragment.shouldShow()) {
                MessageAnyOneFragment messageAnyOneFragment = MessageAnyOneFragment.newInstance();
                FragmentNavigator.addFragment(getSupportFragmentManager(), messageAnyOneFragment);
            }
        }
    }

    /**
     * AddContact opens contacts for the conversation. ContactSelected opens details with
     * shared-element views. PhoneSelected adds the participant and returns to the conversation.
     */
    public void onEventMainThread(ChatContactEvent event) {
        switch (event.getType()) {
            case AddContact:
                showContactsList(event.getConversation());
                break;

            case ContactSelected:
                showContactDetails(event.getParticipant(), event.getConversation(), event.getSharedElements());
                break;

            case PhoneSelected:
                addParticipantToConversation(event.getParticipant(), event.getConversation());
                break;
        }
    }

    /**
     * A subResId of -1 means no subtitle. The window title joins both parts with a space, for
     * example "Messages" and "3 new" give "Messages 3 new". The action bar shows them separately,
     * with an empty subtitle set to null.
     */
    public void onEventMainThread(TextLabel event) {
        final CharSequence title, subtitle;

        if (event.hasResId()) {
            // Title and subtitle from string resources
            title = getString(event.getResId());
            if (event.getSubResId() != -1) {
                subtitle = getString(event.getSubResId());
            } else {
                subtitle = null;
            }
        } else {
            title = event.getText();
            subtitle = event.getSubText();
        }

        setTitle(subtitle != null ? TextUtils.concat(title, " ", subtitle) : title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(TextUtils.isEmpty(subtitle) ? null : subtitle);
        }
    }

    private void showContactsList(ChatConversation conversation) {
        state = ChatState.Contacts;
        setActionBarTitle(state.title);
        showFragment(ChatContactsListFragment.newInstance(conversation), null);
    }

    /**
     * On Lollipop and later, details use the bounds-change transition for shared-element enter and
     * return, and a fade for content enter. The list, if present, fades out.
     */
    private void showContactDetails(ChatParticipant participant, ChatConversation conversation, List<Pair<View, String>> sharedElements) {
        state = ChatState.ContactDetails;
        setActionBarTitle(state.title);

        final Fragment fragment = ChatContactDetailsFragment.newInstance(participant, conversation);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = TransitionInflater.from(this).inflateTransition(TransitionResourceIds.bounds_change_transition);
            fragment.setSharedElementEnterTransition(transition);
            fragment.setEnterTransition(new Fade());
            fragment.setSharedElementReturnTransition(transition);

            // Set exit transition of previous fragment
            final ChatListFragment listFragment = (ChatListFragment) getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
            if (listFragment != null) {
                listFragment.setExitTransition(new Fade());
            }
        }

        showFragment(fragment, sharedElements);
    }

    /**
     * Popping inclusively to the entry named after ChatMessageFragment removes that message
     * fragment and every screen above it, such as contacts and details. A new message fragment is
     * then pushed with the added participant. With a null conversation, nothing new is shown.
     */
    private void addParticipantToConversation(ChatParticipant participant, ChatConversation conversation) {
        final FragmentManager f = getSupportFragmentManager();
        f.popBackStack(ChatMessageFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (conversation != null) {
            // Add selected participant and open the conversation
            conversation.addParticipant(participant);
            showConversation(conversation);
        }
    }

    /**
     * The class simple name is both the tag and the back-stack name. That is what lets handleBack
     * find fragments by getSimpleName and addParticipantToConversation pop by name.
     */
    private void showFragment(Fragment fragment, List<Pair<View, String>> sharedElements) {
        FragmentTransaction f = getSupportFragmentManager().beginTransaction();
        f.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Use shared element transition (Lollipop+)
        if (sharedElements != null && sharedElements.size() > 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            for (Pair<View, String> sharedElement : sharedElements) {
                f.addSharedElement(sharedElement.first, sharedElement.second);
            }
        }

        f.replace(ViewIds.fragment_container, fragment, fragment.getClass().getSimpleName());
        f.addToBackStack(fragment.getClass().getSimpleName());
        f.commit();
    }

    /*
     * This function will be used as external entry point to show a conversation.
     * Don't pass a null intent to this, better to create one.
     * Used value from an intent extra: selectedConversation
     */
    private void openConversationFromIntent(final Intent intent, boolean afterAuthCheck) {
        // The id may be null, for example when the intent has no selectedConversation.
        final String conversationPublicId = intent.getStringExtra("selectedConversation");
        if (ChatService.getInstance().getCurrentParticipant() != null) {
            // An id containing the onboarding marker triggers the account recheck once. The
            // recheck returns here with afterAuthCheck true and loads the conversation.
            if (!afterAuthCheck && conversationPublicId != null && conversationPublicId.contains("?onboarding-required=1")) {
                checkAccountInfo();
            } else {
                final ChatConversation conv = ChatService.loadConversation(conversationPublicId);
                // History is loaded only for a real conversation; a null or placeholder
                // conversation opens without it.
                showMessageFragment(conv, conv != null && !conv.isPlaceholderConversation());
            }
        } else {
            // Without a current participant, the error dialog is posted to run 200 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(getString(StringResources.error_no_current_user), true);
                }
            }, 200);
        }
    }

    /**
     * This will be used as entry point for chats.
     * Don't pass a null intent to this, better to create one.
     * The intent extras can contain information about an existing conversation:
     * selectedConversation as conversation public id.
     * Without a selected conversation an existing list is refreshed; otherwise a new
     * list fragment is created for the selected conversation.
     *
     * @param intent the intent
     */
    private void openListFromIntent(final Intent intent) {
        // The list is looked up and added under ChatListFragment.TAG. It is added without a
        // back-stack entry, so back in the List state reaches finish.
        final FragmentManager f = getSupportFragmentManager();
        final ChatListFragment listFragment = (ChatListFragment) f.findFragmentByTag(ChatListFragment.TAG);

        // Check for conversation
        final Bundle b = intent.getExtras();
        // A null bundle or a missing key both give null, so nothing is pre-selected.
        final String conversationPublicId = b != null && b.containsKey("selectedConversation") ? b.getString("selectedConversation") : null;

        boolean selectConversation = conversationPublicId != null;
        if (listFragment != null && !selectConversation) {
            // List fragment exists, just refresh the list
            listFragment.loadConversations();
        } else {
            // Create new list fragment with selected conversation
            final ChatListFragment fragment = ChatListFragment.newInstance(conversationPublicId);
            final FragmentTransaction t = f.beginTransaction();

            // Put the new list fragment into the container
            if (listFragment != null) {
                t.remove(listFragment);
            }
            t.add(ViewIds.fragment_container, fragment, ChatListFragment.TAG);

            // Any message fragment is removed in the same transaction, so a selected conversation
            // starts from the fresh list.
            final ChatMessageFragment existing = (ChatMessageFragment) f.findFragmentByTag(ChatMessageFragment.TAG);
            if (existing != null) {
                t.remove(existing);
            }

            // commit is asynchronous, so loadConversations below runs before the new fragment is
            // attached.
            t.commit();

            // Force loading
            fragment.loadConversations();
        }
    }
}
