/*
 * Looks up the subviews of any of the chat row layouts by id, once per holder. Ids that a layout
 * lacks leave their fields null, and the adapter checks each field before use. Clicks on the whole
 * row are passed to the MessageClickListener with the holder's current adapter position.
 */
package com.aldevex.chat.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView messageText;
    TextView senderName;
    WebImage avatar;
    View bubbleProgress;
    ImageView propertyStatusIcon;
    ImageView statusIcon;
    TextView propertyStatusMessage;
    TextView statusMessage;
    View sentTextLayout;
    View receivedTextLayout;
    TextView listPrice;
    TextView address;
    TextView propertyInfo;
    TextView timestamp;
    View draftTextView;
    View draftLine;
    ViewPager imagePager;
    TextView imageCountText;
    View propertyInfoContainer;
    TextView loadingText;

    /**
     * May be null, and then row clicks are ignored.
     */
    private MessageClickListener clickListener;

    public interface MessageClickListener {
        void onItemClick(View view, int position);
    }

    public ChatMessageViewHolder(View v, MessageClickListener listener) {
        super(v);

        clickListener = listener;

        this.messageText = (TextView) v.findViewById(ViewIds.chat_message);
        this.senderName = (TextView) v.findViewById(ViewIds.sender_title);
        this.avatar = (WebImage) v.findViewById(ViewIds.user_avatar);
        this.bubbleProgress = v.findViewById(ViewIds.chat_bubble_progress);
        this.propertyStatusIcon = (ImageView) v.findViewById(ViewIds.property_status_icon);
        this.statusIcon = (ImageView) v.findViewById(ViewIds.status_icon);
        this.propertyStatusMessage = (TextView) v.findViewById(ViewIds.property_status_message);
        this.statusMessage = (TextView) v.findViewById(ViewIds.status_message);
        this.sentTextLayout = v.findViewById(ViewIds.sent_message_text_layout);
        this.receivedTextLayout = v.findViewById(ViewIds.received_message_text_layout);
        this.listPrice = (TextView) v.findViewById(ViewIds.list_price);
        this.address = (TextView) v.findViewById(ViewIds.address);
        this.propertyInfo = (TextView) v.findViewById(ViewIds.property_info);
        // Property layouts use their own timestamp id. Other layouts fall back to the plain chat
        // timestamp id, so one field serves both.
        this.timestamp = (TextView) v.findViewById(ViewIds.chat_property_timestamp);
        if (this.timestamp == null)
            this.timestamp = (TextView) v.findViewById(ViewIds.chat_timestamp);
        this.draftTextView = v.findViewById(ViewIds.draft_text_view);
        this.draftLine = v.findViewById(ViewIds.draft_line);
        this.imagePager = (ViewPager) v.findViewById(ViewIds.web_image_pager);
        this.imageCountText = (TextView) v.findViewById(ViewIds.image_count_text);
        this.propertyInfoContainer = v.findViewById(ViewIds.property_info_container);
        this.loadingText = (TextView) v.findViewById(ViewIds.loading_list_text);

        // The whole row is the click target. Property images report clicks through the pager
        // listener instead.
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) if the row is being removed
            // and layout has not yet caught up.
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
