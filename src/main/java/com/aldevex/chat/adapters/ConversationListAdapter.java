/*
 * Drives a RecyclerView of conversations and adds, removes and inserts entries in place on the
 * list obtained from ChatService. Two selections coexist: selectedConversation is the single open
 * conversation, highlighted only when selectsOnChange is set, and selectedPositions holds the rows
 * ticked in multi-select mode for bulk deletion. Taps and long presses arrive from
 * ConversationViewHolder through ItemListener. Opening or replacing the open conversation posts a
 * ChatListEvent on PushEventBus. A placeholder row for a new conversation can sit at position 0
 * and is tracked by placeholderShown.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutRes;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.PushEventBus;
import com.aldevex.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import timber.log.Timber;

/**
 * Adapter for displaying/binding conversation items to list view
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ConversationViewHolder> implements ConversationViewHolder.ItemListener {
    private Context context;
    private List<ChatConversation> conversations;
    private ChatConversation selectedConversation;
    /**
     * Holds adapter positions, not conversation objects, so they refer to rows as they stood when
     * ticked; checkboxes are bound from this list.
     */
    private List<Integer> selectedPositions;
    private boolean selectionMode;
    private boolean placeholderShown;
    /**
     * When true, the open conversation is highlighted and kept valid across removals; when false,
     * selectedConversation is only stored.
     */
    private boolean selectsOnChange;

    private ChatParticipant currentParticipant;

    /**
     * Called when selection mode flips, with the number of rows deleted on that toggle (0 unless
     * deletion was requested).
     */
    public interface SelectionListener {
        void onSelectionToggled(boolean selectionMode, int numItemsSelected);
    }

    private SelectionListener selectionListener;

    public ConversationListAdapter(Context context, boolean selectsOnChange, SelectionListener selectionListener) {
        this.context = context;
        selectedPositions = new ArrayList<>();

        // Fetched once here; onBindViewHolder fetches it again if it was null at construction.
        currentParticipant = ChatService.getInstance().getCurrentParticipant();
        conversations = ChatService.getInstance().getConversations();

        this.selectsOnChange = selectsOnChange;
        this.selectionListener = selectionListener;
    }

    /**
     * Clears the old highlight, then inserts the placeholder at row 0 and opens it. The flag makes
     * repeated calls do nothing until the placeholder is removed.
     */
    public void addPlaceholder() {
        if (!placeholderShown) {
            ChatConversation me = ChatConversation.getNewConversationPlaceholder();
            int selectedPosition = getConversationPosition(selectedConversation);
            // Nulled before notifying, so the old row rebinds without the highlight.
            selectedConversation = null;
            notifyItemChanged(selectedPosition);
            conversations.add(0, me);
            setSelectedConversation(me);
            placeholderShown = true;
            notifyItemInserted(0);
        }
    }

    public List<ChatConversation> getConversations() {
        return conversations;
    }

    /**
     * Returns null rather than an empty array when nothing is ticked; the order follows the order
     * in which rows were ticked.
     */
    public ChatConversation[] getSelectedConversations() {
        if (selectedPositions.size() > 0) {
            ChatConversation[] selected = new ChatConversation[selectedPositions.size()];
            for (int idx = 0; idx < selectedPositions.size(); idx++) {
                selected[idx] = getItem(selectedPositions.get(idx));
            }
            return selected;
        }
        return null;
    }

    /**
     * With selectsOnChange, a conversation that is not in the list is ignored and the highlight
     * stays put; otherwise both the old and new rows are rebound so the highlight moves. Without
     * selectsOnChange the value is only stored, with no redraw.
     */
    public void setSelectedConversation(ChatConversation selectedConversation) {
        if (selectsOnChange) {
            int newPos = getConversationPosition(selectedConversation);
            int oldPos = getConversationPosition(this.selectedConversation);
            if (newPos > -1) {
                notifyItemChanged(oldPos);
                this.selectedConversation = selectedConversation;
                notifyItemChanged(newPos);
            }
        } else {
            this.selectedConversation = selectedConversation;
        }
    }

    public boolean hasSelectedConversation() {
        return selectedConversation != null;
    }

    public boolean isPlaceholderShown() {
        return placeholderShown;
    }

    protected void removeSelectedItems() {
        if (selectedPositions.size() > 0) {
            // Checked before any removal, because positions shift once rows are removed.
            boolean selectedNeedsReplacing = selectedPositions.contains(getConversationPosition(selectedConversation));
            // Sorting ascending and deleting from the end keeps the remaining indices valid; for
            // example, ticked rows 3 and 1 remove row 3 first, then row 1.
            Collections.sort(selectedPositions);
            for (int idx = selectedPositions.size() - 1; idx >= 0; idx--) {
                int selectedItem = selectedPositions.get(idx);
                // selectedItem is an int, so this calls remove by index, not by value.
                conversations.remove(selectedItem);
                notifyItemRemoved(selectedItem);
            }
            // If the open conversation was deleted, the first remaining one is opened and
            // announced; with an empty list nothing is selected.
            if (selectsOnChange && selectedNeedsReplacing) {
                if (conversations.size() > 0) {
                    ChatConversation selected = conversations.get(0);
                    setSelectedConversation(selected);
                    PushEventBus.post(new ChatListEvent(selected, false));
                }
            }
        }
    }

    public ChatConversation getItem(int position) {
        if (position < conversations.size() && position >= 0) {
            return conversations.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Removes every placeholder entry, then opens the first remaining conversation if there is
     * one, and clears the flag.
     */
    public void removePlaceholder() {
        Iterator<ChatConversation> iter = conversations.iterator();
        int idx = 0;
        while (iter.hasNext()) {
            ChatConversation conversation = iter.next();
            if (conversation.isPlaceholderConversation()) {
                iter.remove();
                notifyItemRemoved(idx);
            }
            idx++;
        }
        if (conversations.size() > 0) {
            setSelectedConversation(conversations.get(0));
        }
        placeholderShown = false;
    }

    public void refreshSelected() {
        int itemPos = getConversationPosition(selectedConversation);
        if (itemPos > -1) notifyItemChanged(itemPos);

    }

    /**
     * Notifies a move from the open conversation's row to the given conversation's row, only when
     * selectsOnChange is set and both are in the list.
     */
    public void notifyConversationMoved(ChatConversation conversation) {
        if (selectsOnChange) {
            int newPos = getConversationPosition(conversation);
            int oldPos = getConversationPosition(selectedConversation);
            if (newPos > -1 && oldPos > -1) {
                notifyItemMoved(oldPos, newPos);
            }
        }
    }


    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate a new view for this list item
        View view = LayoutInflater.from(context).inflate(LayoutRes.list_chat_item, parent, false);
        return new ConversationViewHolder(view, this);
    }

    /**
     * In selection mode a tap only ticks or unticks the row.
     */
    @Override
    public void onItemClick(View view, int position) {
        Timber.d("View was selected at position " + position);
        ChatConversation selected = getItem(position);
        if (selectionMode) {
            toggleSelection(position);
        } else {
            // getItem returns null for positions outside the list, such as -1 when the holder has
            // no adapter position. Taps on the placeholder, or on the already open conversation
            // when selectsOnChange is set, do nothing.
            if (selected == null || selected.isPlaceholderConversation() || (selectsOnChange && selected.equals(selectedConversation))) {
                return;
            }
            if (isPlaceholderShown()) {
                //remove placeholder
                removePlaceholder();
            }
            setSelectedConversation(selected);
            if (!ChatService.getInstance().isChatServerDisabled()) {
                //reset the cached messages of the selected conversation
                selected.setMessages(null);
            }

            KeyboardUtils.hideKeyboard(view);

            // The selection is updated before the event is posted, so listeners that read the
            // adapter see the newly opened conversation.
            PushEventBus.post(new ChatListEvent(selected, false));
            HsAnalytics.trackCategoryActionLabel("chat", "open a chat", "from conversation list");
        }
    }

    public void removeConversation(ChatConversation conversation) {
        int position = getConversationPosition(conversation);
        if (position > -1) {
            // When the open conversation is removed and others remain, a neighbour is opened
            // first: the next row, or the previous row when it was last. For example, removing row
            // 2 of 3 opens row 1. A lone item is removed without opening another.
            boolean currentRemoved = selectsOnChange && (getItemCount() > 1) && (position == getConversationPosition(selectedConversation));
            if (currentRemoved) {
                int nextPosition = position + 1;
                if (nextPosition >= getItemCount()) {
                    nextPosition = position - 1;
                }
                ChatConversation nextItem = getItem(nextPosition);
                setSelectedConversation(nextItem);
                PushEventBus.post(new ChatListEvent(nextItem, false));
            }
            // The neighbour is selected before this removal, so nextPosition still indexed the
            // unmodified list.
            conversations.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void toggleSelectionMode(boolean deleteSelectedItems) {
        selectionMode = !selectionMode;
        Timber.d("Conversations size: " + conversations.size());
        if (conversations.size() > 0) {
            // Rebinds every row with a non-empty payload, so only the checkboxes update instead of
            // the full row contents.
            List<Boolean> payloads = new ArrayList<>();
            payloads.add(true);
            notifyItemRangeChanged(0, conversations.size(), payloads);
        }
        int itemsSelected = 0;
        // The count is captured before deletion and passed to the listener. Deletion runs
        // whichever way the mode flipped.
        if (deleteSelectedItems) {
            itemsSelected = selectedPositions.size();
            removeSelectedItems();
        }

        if (!selectionMode) {
            //clear the selection when leaving selection mode
            selectedPositions.clear();
        }

        if (selectionListener != null) {
            selectionListener.onSelectionToggled(selectionMode, itemsSelected);
        }
    }

    public ChatConversation getSelectedConversation() {
        return selectedConversation;
    }

    public void setPlaceholderShown(boolean placeholderShown) {
        this.placeholderShown = placeholderShown;
    }

    /**
     * Opens the first conversation whose id equals the given one; a null id or no match leaves the
     * selection unchanged.
     */
    public void selectConversationById(String conversationId) {
        if (conversationId == null) {
            return;
        }
        for (ChatConversation conversation : conversations) {
            if (conversationId.equals(conversation.getId())) {
                setSelectedConversation(conversation);
                return;
            }
        }
    }

    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // Integer.valueOf forces removal by value; a bare int would remove the entry at that
            // index.
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public void insertConversation(ChatConversation conversation, int position) {
        // Ignored for negative positions or when an equal conversation is already present; a
        // position past the end throws from List.add.
        if (position > -1 && !conversations.contains(conversation)) {
            conversations.add(position, conversation);
            notifyItemInserted(position);
        }
    }

    public int getConversationPosition(ChatConversation conversation) {
        // Returns -1 for a null or absent conversation, which callers use to skip notifications.
        return conversation != null ? conversations.indexOf(conversation) : -1;
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        //set the values for this list item output

        ChatConversation chat = conversations.get(position);
        boolean unread = chat.hasUnreadMessages();

        //highlight the current item
        if (holder.itemView != null) {
            // Row 0 counts as highlighted whenever placeholderShown is set, regardless of
            // selectedConversation.
            boolean selectedItem = selectsOnChange && (chat.equals(selectedConversation) || (position == 0 && placeholderShown));
            holder.itemView.setSelected(selectedItem);
        }

        //set up title
        TextView titleText = holder.titleView;
        if (titleText != null) {
            // Fetched lazily in case it was null when the adapter was built.
            if (currentParticipant == null) {
                currentParticipant = ChatService.getInstance().getCurrentParticipant();
            }
            titleText.setText(chat.getConversationTitle(currentParticipant));
            // Unread conversations show title, last message and timestamp in bold. Other rows are
            // reset to normal because rows are recycled.
            titleText.setTypeface(null, (unread) ? Typeface.BOLD : Typeface.NORMAL);
        }

        //set up message
        TextView messageText = holder.messageView;
        if (messageText != null) {
            messageText.setText(chat.getLastMessageText());
            messageText.setTypeface(null, (unread) ? Typeface.BOLD : Typeface.NORMAL);
        }

        //set up timestamp
        TextView timestampText = holder.timestampView;
        if (timestampText != null) {
            timestampText.setText(chat.getTimeStamp());
            timestampText.setTypeface(null, (unread) ? Typeface.BOLD : Typeface.NORMAL);
        }

        //set up checkbox
        CheckBox itemSelector = holder.checkBox;
        if (itemSelector != null) {
            // Checkbox visibility follows selection mode, and its checked state follows
            // selectedPositions by row index.
            itemSelector.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            itemSelector.setChecked(selectedPositions.contains(position));
        }
    }


    @Override
    public void onItemLongClick(View view, int position) {
        Timber.d("View was long pressed at position " + position);
        //if long pressed, clear any set conversations first
        if (placeholderShown) {
            ChatConversation pressed = getItem(position);
            removePlaceholder();
            position = getConversationPosition(pressed);
            ChatConversation nextItem = conversations.size() > 0 ? conversations.get(0) : null;
            PushEventBus.post(new ChatListEvent(nextItem, false));
        }
        if (position > -1) {
            toggleSelection(position);
        }
        // A long press enters selection mode without deleting anything; if already in that mode,
        // the press only toggles the row.
        if (!selectionMode) {
            toggleSelectionMode(false);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position, @NonNull List payloads) {
        // The full bind runs only when there are no payloads; the payload sent by
        // toggleSelectionMode limits the rebind to the checkbox.
        if (payloads == null || payloads.size() == 0) {
            onBindViewHolder(holder, position);
        } else {
            //only the selection checkbox needs updating
            CheckBox itemSelector = holder.checkBox;
            if (itemSelector != null) {
                itemSelector.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                itemSelector.setChecked(selectedPositions.contains(position));
            }
        }

    }


    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

}
