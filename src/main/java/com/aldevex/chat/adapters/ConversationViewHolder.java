/*
 * Holds a conversation row's title, message, timestamp and checkbox views, and forwards taps and
 * long presses on the whole row to an ItemListener along with the holder's current adapter
 * position.
 */
package com.aldevex.chat.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;

public class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public TextView titleView;
    public TextView messageView;
    public TextView timestampView;
    public CheckBox checkBox;
    private ItemListener adapter;

    public ConversationViewHolder(@NonNull View itemView, ItemListener adapter) {
        super(itemView);
        titleView = itemView.findViewById(ViewIds.chat_title);
        messageView = itemView.findViewById(ViewIds.chat_message);
        timestampView = itemView.findViewById(ViewIds.chat_timestamp);
        checkBox = itemView.findViewById(android.R.id.checkbox);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        this.adapter = adapter;
    }

    public interface ItemListener {
        void onItemLongClick(View view, int position);

        void onItemClick(View view, int position);
    }

    @Override
    public void onClick(View view) {
        if (adapter != null) {
            // getAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while the list is
            // changing, so the listener must handle it.
            adapter.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (adapter != null) {
            adapter.onItemLongClick(v, getAdapterPosition());
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

}
