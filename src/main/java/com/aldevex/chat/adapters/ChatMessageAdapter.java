/*
 * Feeds a RecyclerView from an ordered list of chat messages and picks a layout for each row by
 * whether it is a header, a system message, a progress message or a property message, and whether
 * the current user sent it. Callers change the list only through the add, insert, remove and
 * replace methods, and each one sends the matching notify call so adapter positions stay in step
 * with the list. Binding sets the status icon and status text first, then stops early for payload
 * updates. A full bind goes on to fill text, sender name, a thinned-out timestamp, avatar,
 * progress animation and, for property messages, an image pager. The shownTimestampIds set lasts
 * across binds, so a timestamp once shown stays shown and anchors the spacing count for later
 * rows.
 */
package com.aldevex.chat.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.adapters.ImagePagerViewAdapter;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.util.TextViewHelper;
import com.aldevex.util.TimeFormatter;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageViewHolder> {
    /**
     * Used to inflate every row layout and to load avatar drawables.
     */
    Context context;
    /**
     * Given to every view holder, and also called from the property image pager when an image is
     * clicked.
     */
    ChatMessageViewHolder.MessageClickListener clickListener;
    private ChatService chatService;
    private List<ChatMessage> messages;
    private Set<ChatParticipant> participants;
    /**
     * The theme's listPreferredItemHeight in pixels, worked out once at construction and cut to an
     * int; it is only read back through getItemHeight.
     */
    private int itemHeight;
    /**
     * Ids of messages whose timestamp has been displayed. An id here makes that message show its
     * timestamp on every later bind, and the spacing loop in onBindViewHolder counts from it.
     */
    private Set<String> shownTimestampIds = new HashSet<>();
    private boolean readOnly;

    private boolean pendingScroll; //set when a message is appended, cleared while binding

    public ChatMessageAdapter(Context context, ChatConversation conversation, ChatMessageViewHolder.MessageClickListener clickListener) {
        this(context, conversation, false, clickListener);
    }

    /**
     * A null conversation gives an empty list and null participants, so sender names stay hidden.
     */
    public ChatMessageAdapter(Context context, ChatConversation conversation, boolean readOnly, ChatMessageViewHolder.MessageClickListener clickListener) {
        if (conversation != null) {
            initialize(context, conversation.getMessages(), conversation.getParticipants(), readOnly, clickListener);
        } else {
            initialize(context, null, null, readOnly, clickListener);
        }
    }

    /**
     * The message set is copied into a list in the set's iteration order, and list positions
     * become adapter positions.
     */
    private void initialize(Context context, Set<ChatMessage> newMessages, Set<ChatParticipant> participants, boolean readOnly, ChatMessageViewHolder.MessageClickListener clickListener) {
        this.context = context;
        this.chatService = ChatService.getInstance();

        this.messages = new ArrayList<>();
        if (newMessages != null && newMessages.size() > 0) {
            messages.addAll(newMessages);
        }
        this.participants = participants;

        itemHeight = (int) getPreferredItemHeight(this.context);

        this.readOnly = readOnly;
        this.clickListener = clickListener;
        // Stable ids come from getItemId. RecyclerView only accepts this flag before observers are
        // registered, which is why it is set during construction.
        setHasStableIds(true);
    }

    public boolean containsMessage(ChatMessage message) {
        return messages.contains(message);
    }

    /**
     * The size is read before clearing so that the removal notice covers every row that was shown.
     */
    public void clearMessages() {
        int size = messages.size();
        messages.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * The payload makes onBindViewHolder return after updating the status icon and status text, so
     * the rest of the row is not rebound. indexOf finds the first equal message.
     */
    public void refreshStatus(ChatMessage message) {
        if (messages.contains(message)) {
            final int index = messages.indexOf(message);
            notifyItemChanged(index, "status_view_only_update");
        }
    }

    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Uses the message's hashCode widened to a long as its stable id. A null entry gets id 0.
     */
    @Override
    public long getItemId(int position) {
        ChatMessage chatMessage = messages.get(position);
        return (chatMessage != null) ? chatMessage.hashCode() : 0;
    }

    /**
     * The order of checks sets priority: header, then system, then progress, then property, then
     * plain text. For example, a property message sent by the current user gives 2, and a plain
     * message from someone else gives 1. A null entry gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = messages.get(position);

        if (chatMessage == null) {
            return -1;
        }

        if (chatMessage.isHeader()) {
            return 5;
        }
        if (chatMessage.isSystemMessage()) {
            return 6;
        }
        if (chatMessage instanceof ChatProgressMessage) {
            return 4;
        }
        if (chatMessage.hasProperty()) {
            if (isCurrentUser(chatMessage.getSenderUuid())) {
                return 2;
            } else {
                return 3;
            }
        }
        if (isCurrentUser(chatMessage.getSenderUuid())) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The "on-boarding" sender id counts as the current user as well as the id held by
     * ChatService.
     */
    private boolean isCurrentUser(final String senderUuid) {
        return "on-boarding".equals(senderUuid) || chatService.getCurrentUserId().equals(senderUuid);
    }

    /**
     * Each view type from getItemViewType maps to one layout. Types 0 and 1 are plain sent and
     * received, 2 and 3 are property sent and received, 4 is progress, 5 is the loading header and
     * 6 is a system message.
     */
    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(context).inflate(LayoutRes.list_chat_message_sent_item, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(context).inflate(LayoutRes.list_chat_message_received_item, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(context).inflate(LayoutRes.list_chat_message_property_sent_item, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(context).inflate(LayoutRes.list_chat_message_property_received_item, parent, false);
                break;
            case 4:
                v = LayoutInflater.from(context).inflate(LayoutRes.list_chat_message_progress_item, parent, false);
                break;
            case 5:
                v = LayoutInflater.from(context).inflate(LayoutRes.list_chat_loading_message_item, parent, false);
                // The header row is made visible on inflate, whatever visibility its layout
                // declares.
                v.setVisibility(View.VISIBLE);
                break;
            case 6:
                v = LayoutInflater.from(context).inflate(LayoutRes.list_chat_message_system_item, parent, false);
                break;
        }
        return new ChatMessageViewHolder(v, clickListener);
    }

    /**
     * This works only if ChatMessage.equals treats a header built with null text as equal to the
     * header that addHeader inserted.
     */
    public void removeHeader() {
        removeMessage(ChatMessage.getHeaderMessage(null));
    }

    public void removeMessage(ChatMessage chatMessage) {
        // The index is taken before removal because removal shifts later items. If the message is
        // absent, remove returns false and the -1 index is never sent.
        int index = messages.indexOf(chatMessage);
        if (messages.remove(chatMessage)) {
            notifyItemRemoved(index);
        }
    }

    /**
     * An index out of range throws from the list before any notify is sent.
     */
    public void removeMessageAt(int index) {
        messages.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Appends at the end and sets pendingScroll, which the next suitable bind clears.
     */
    public void addMessage(ChatMessage newMessage) {
        pendingScroll = true;
        int index = getItemCount();
        insertMessage(index, newMessage);
    }

    public void insertMessage(int index, ChatMessage newMessage) {
        messages.add(index, newMessage);
        notifyItemInserted(index);
    }

    /**
     * Appends in the set's iteration order with no duplicate check, then refreshes every row.
     */
    public void addMessages(Set<ChatMessage> newMessages) {
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    /**
     * The new message takes the old one's position. notifyItemChanged has no payload here, so the
     * row is fully rebound.
     */
    public void replaceMessage(ChatMessage oldMessage, ChatMessage newMessage) {
        if (messages.contains(oldMessage)) {
            int index = messages.indexOf(oldMessage);
            messages.remove(index);
            messages.add(index, newMessage);
            notifyItemChanged(index);
        }
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
        // A null payload list means a full bind.
        onBindViewHolder(holder, position, null);
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position, List<Object> payloads) {
        ChatMessage chatMessage = messages.get(position);

        // Header rows only show their own text, or the default loading string when the text is
        // empty, and skip everything else.
        if (chatMessage.isHeader()) {
            if (!TextUtils.isEmpty(chatMessage.getText())) {
                holder.loadingText.setText(chatMessage.getText());
            } else {
                holder.loadingText.setText(StringResources.loading_messages);
            }
            return;
        }

        int status = chatMessage.getStatusState();
        boolean hasText = !TextUtils.isEmpty(chatMessage.getText());
        // Status 5 and read-only mode both hide the status icon. Case 5 below still sets the
        // delivered image, but it stays hidden.
        boolean show = !readOnly && status != 5;

        // Status 0 shows sending, 1 delivered, 2 seen, and 3 or 4 error. Any other value leaves
        // the icon as a recycled view last had it.
        switch (status) {
            case 0:
                setStatusIcon(holder, show, hasText, DrawableRes.icv_chat_message_sending);
                break;
            case 1:
                setStatusIcon(holder, show, hasText, DrawableRes.icv_chat_message_delivered);
                break;
            case 2:
                setStatusIcon(holder, show, hasText, DrawableRes.icv_chat_message_seen);
                break;
            case 3:
            case 4:
                setStatusIcon(holder, show, hasText, DrawableRes.icv_chat_message_error);
                break;
            case 5:
                setStatusIcon(holder, show, hasText, DrawableRes.icv_chat_message_delivered);
                break;
            default:
                break;
        }

        boolean showStatusText = !readOnly && chatMessage.showStatusMessage();
        // Runs before the payload check so that status-only updates also refresh the status text.
        setStatusText(holder, showStatusText, hasText, chatMessage.getStatusMessage(), chatMessage.getStatusMessageTextColor());

        //a payload update only refreshes the status views
        if (payloads != null && !payloads.isEmpty()) {
            return;
        }

        // bindProperty runs after setStatusText and overrides the visibility of the property
        // status views, showing them only for an error with no text.
        if (chatMessage.hasProperty()) {
            bindProperty(holder, chatMessage);
        }

        final TextView messageText = holder.messageText;
        if (messageText != null) {
            messageText.setText(chatMessage.getText());
            // Links are detected only in messages from other people.
            if (!isCurrentUser(chatMessage.getSenderUuid())) {
                TextViewHelper.linkify(messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }
        }

        TextView senderName = holder.senderName;
        if (senderName != null) {
            // Sender names appear only in group chats, meaning more than two participants.
            // participants may be null when built without a conversation, and then no name shows.
            if (participants != null && participants.size() > 2 && !isCurrentUser(chatMessage.getSenderUuid())) {
                senderName.setText(chatMessage.getSenderName());
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }

        TextView timestamp = holder.timestamp;
        if (timestamp != null) {
            boolean showTimestamp;
            // A read-only adapter never shows timestamps, and neither does a message without a
            // sent time.
            showTimestamp = !readOnly && chatMessage.getSentTime() != null;
            if (showTimestamp) {
                // A message whose timestamp was shown before always shows it again. Otherwise it
                // shows only when its distance from an anchor row is a multiple of 5.
                if (!shownTimestampIds.contains(chatMessage.getMessageId())) {
                    // every fifth message after a gap of over 30 minutes or after the last shown timestamp
                    int taperedFrequency = 0;
                    // Walks back from the bound position toward index 1. The anchor is the row
                    // just after the first gap of over 30 minutes, or the nearest earlier row with
                    // a shown timestamp. If neither is found, the anchor stays 0. Example: rows 0
                    // to 15 are close in time and row 10 was shown. At position 12 the anchor is
                    // 10, and 2 % 5 hides the timestamp. At position 15 the distance is 5, so it
                    // shows.
                    for (int i = position; i > 0; i--) {
                        ChatMessage nextMessage = messages.get(i);
                        // Only the message at the bound position is known to have a non-null sent
                        // time. Earlier messages reached by the loop with a null sent time are
                        // skipped.
                        if (nextMessage.getSentTime() == null) {
                            continue;
                        }
                        long ts = nextMessage.getSentTime().getTime();
                        ChatMessage previousMessage = messages.get(i - 1);
                        // A previous message with a null sent time can be neither a gap nor an
                        // anchor, so the walk goes on to the next earlier pair.
                        if (previousMessage.getSentTime() != null) {
                            long previousTs = previousMessage.getSentTime().getTime();
                            if (TimeUnit.MILLISECONDS.toMinutes(ts - previousTs) > 30) {
                                taperedFrequency = i;
                                break;
                            } else if (shownTimestampIds.contains(previousMessage.getMessageId())) {
                                taperedFrequency = i - 1;
                                break;
                            }
                        }
                    }
                    // Position 0 never enters the loop, so its anchor is 0 and it always passes
                    // this test. The row right after a long gap is its own anchor, at distance 0,
                    // so it also passes.
                    if ((position - taperedFrequency) % 5 != 0) {
                        showTimestamp = false;
                    }
                }
            }

            if (showTimestamp) {
                timestamp.setText(TimeFormatter.formatDateTime(chatMessage.getSentTime(), null));
                timestamp.setVisibility(View.VISIBLE);

                // Messages without an id can show a timestamp, but they can never anchor later
                // rows or keep their timestamp.
                if (!TextUtils.isEmpty(chatMessage.getMessageId())) {
                    shownTimestampIds.add(chatMessage.getMessageId());
                }
            } else {
                timestamp.setVisibility(View.GONE);
            }
        }

        WebImage avatar = holder.avatar;
        if (avatar != null && chatMessage.getSender() != null) {
            // Downloads from the avatar URL when the message has no local avatar resource, and
            // otherwise uses that drawable.
            if (chatMessage.hasNoAvatarResource()) {
                avatar.downloadImage(chatMessage.getAvatarUrl());
            } else {
                avatar.setImageDrawable(ContextCompat.getDrawable(context, chatMessage.getAvatarResource()), true);
            }
        }

        View progressView = holder.bubbleProgress;
        if (progressView != null) {
            // The bubble's background must be an AnimationDrawable. It is started only when not
            // already running, so rebinding does not restart it.
            AnimationDrawable mProgressAnimation = (AnimationDrawable) progressView.getBackground();
            if (!mProgressAnimation.isRunning()) {
                mProgressAnimation.start();
            }
        }

        // Binding any row that is not a received plain message clears pendingScroll. A received
        // plain message clears it only when the adapter is not read-only.
        if (pendingScroll) {
            switch (getItemViewType(position)) {
                case 1: {
                    if (!readOnly) {
                        pendingScroll = false;
                    }
                    break;
                }
                default: {
                    pendingScroll = false;
                    break;
                }
            }
        }
    }

    /**
     * The main icon uses INVISIBLE, so it still takes space when hidden. The property icon uses
     * GONE and is only touched when the message has no text.
     */
    private void setStatusIcon(ChatMessageViewHolder holder, boolean show, boolean hasText, int resId) {
        if (holder.statusIcon != null) {
            ImageView iconView = holder.statusIcon;
            iconView.setImageResource(resId);
            iconView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.propertyStatusIcon != null && !hasText) {
            ImageView iconView = holder.propertyStatusIcon;
            iconView.setImageResource(resId);
            iconView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same split as setStatusIcon: the property status text is only updated when the message has
     * no text, because a text bubble carries its own status line.
     */
    private void setStatusText(ChatMessageViewHolder holder, boolean show, boolean hasText, String message, int color) {
        if (holder.statusMessage != null) {
            TextView textView = holder.statusMessage;
            textView.setText(message);
            textView.setTextColor(color);
            textView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (holder.propertyStatusMessage != null && !hasText) {
            TextView textView = holder.propertyStatusMessage;
            textView.setText(message);
            textView.setTextColor(color);
            textView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The header always goes to position 0, ahead of every message.
     */
    public void addHeader(String headerMessage) {
        insertMessage(0, ChatMessage.getHeaderMessage(headerMessage));
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Shows the sent or received text bubble by sender, fills the price, address and summary,
     * shows the draft views for active properties, and sets up the photo pager.
     */
    private void bindProperty(ChatMessageViewHolder holder, ChatMessage chatMessage) {
        final ChatProperty property = chatMessage.getProperty();

        boolean hasError = chatMessage.hasError();
        boolean hasMessage = !TextUtils.isEmpty(chatMessage.getText());
        boolean isMine = isCurrentUser(chatMessage.getSenderUuid());

        if (holder.sentTextLayout != null) {
            holder.sentTextLayout.setVisibility(hasMessage && isMine ? View.VISIBLE : View.GONE);
        }
        if (holder.propertyStatusIcon != null) {
            holder.propertyStatusIcon.setVisibility(hasError && !hasMessage ? View.VISIBLE : View.GONE);
        }
        if (holder.propertyStatusMessage != null) {
            holder.propertyStatusMessage.setVisibility(hasError && !hasMessage ? View.VISIBLE : View.GONE);
        }
        if (holder.receivedTextLayout != null) {
            holder.receivedTextLayout.setVisibility(hasMessage && !isMine ? View.VISIBLE : View.GONE);
        }
        if (holder.listPrice != null) {
            holder.listPrice.setText(property.getFormattedPrice());
        }
        if (holder.address != null) {
            holder.address.setText(property.getFullAddress());
        }
        if (holder.propertyInfo != null) {
            holder.propertyInfo.setText(property.getSummary());
        }
        final View draftTextView = holder.draftTextView;
        if (draftTextView != null) {
            // Active properties show the draft label and line. The fade and click handling below
            // are turned off for them.
            if (property.isActive()) {
                draftTextView.setVisibility(View.VISIBLE);
            } else {
                draftTextView.setVisibility(View.GONE);
            }
        }
        if (holder.draftLine != null) {
            holder.draftLine.setVisibility(property.isActive() ? View.VISIBLE : View.GONE);
        }

        final View container = holder.propertyInfoContainer;

        final ViewPager imagePager = holder.imagePager;
        if (imagePager != null) {
            final List<String> photos = property.getPhotos();
            final int photoCount = photos.size();

            ImagePagerViewAdapter.PagerListener pagerListener = null;
            // The listener exists only when there are photos. Without photos the pager gets a null
            // listener.
            if (photoCount > 0) {
                pagerListener = new ImagePagerViewAdapter.PagerListener() {
                    // Fades the info container back in. It is posted 2000 ms after the pager goes
                    // idle.
                    final Runnable hideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            container.animate()
                                    .alpha(1.0f)
                                    .setDuration(300)
                                    .start();
                        }
                    };
                    // Set while the fade-out runs, so repeated drag callbacks do not start it
                    // again.
                    boolean isAnimating;

                    @Override
                    public void onPageDragging(int index) {
                        if (!property.isActive() && !isAnimating) {
                            // Cancels a pending fade-in so it cannot cut into the fade-out that
                            // starts here.
                            container.removeCallbacks(hideRunnable);
                            container.animate()
                                    .alpha(0.0f)
                                    .setDuration(300)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            isAnimating = true;
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            isAnimating = false;
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            isAnimating = false;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    })
                                    .start();
                        }
                    }

                    @Override
                    public void onPageIdle(int position) {
                        if (!property.isActive()) {
                            container.postDelayed(hideRunnable, 2000);
                        }
                    }

                    @Override
                    public void onImageClick(View view, int position) {
                        if (clickListener != null && !property.isActive()) {
                            // The position is read at click time, so it reflects inserts or
                            // removals made since binding.
                            clickListener.onItemClick(view, holder.getAdapterPosition());
                        }
                    }

                    @Override
                    public void onPageChanged(int position, int pageCount) {
                        // Pager pages are 0-based, and the indicator is 1-based.
                        setPageIndicator(holder.imageCountText, position + 1, pageCount);
                        // The current page is stored on the property so the pager reopens on it
                        // when rebound.
                        property.setCurrentPhotoIndex(position);
                    }
                };

                imagePager.setCurrentItem(property.getCurrentPhotoIndex(), false);
            }

            ImagePagerViewAdapter adapter = new ImagePagerViewAdapter(photos, pagerListener);

            // The adapter is added as a page listener on every bind; the previous adapter's
            // listener is removed first so recycled pagers keep only one.
            if (imagePager.getAdapter() instanceof ImagePagerViewAdapter) {
                imagePager.removeOnPageChangeListener((ImagePagerViewAdapter) imagePager.getAdapter());
            }
            imagePager.addOnPageChangeListener(adapter);
            imagePager.setAdapter(adapter);
            if (photoCount > 0) {
                setPageIndicator(holder.imageCountText, 1, photoCount);
            }
        }
    }

    /**
     * Takes a 1-based position. For example, position 2 with 5 photos reads "2 of 5", formatted in
     * the default locale.
     */
    void setPageIndicator(TextView indexText, int position, int photoCount) {
        if (indexText != null) {
            String text = String.format(Locale.getDefault(), "%d of %d", position, photoCount);
            indexText.setText(text);
        }
    }

    /**
     * Resolves the theme attribute to its complex dimension value and converts it to pixels with
     * the display metrics. For example, 64dp at density 2.0 gives 128.0.
     */
    private float getPreferredItemHeight(Context context) {
        TypedValue outValue = new TypedValue();
        DisplayMetrics metrics = new DisplayMetrics();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, outValue, true);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        return TypedValue.complexToDimension(outValue.data, metrics);
    }
}
