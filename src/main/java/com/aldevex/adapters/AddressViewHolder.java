/*
 * Holds the text view of one address row and forwards clicks on the whole row to an
 * OnItemClickListener as an adapter position.
 */
package com.aldevex.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;

public class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView textView;
    private OnItemClickListener listener;

    public AddressViewHolder(View v, OnItemClickListener listener) {
        super(v);
        textView = (TextView) v.findViewById(ViewIds.text_1);
        this.listener = listener;
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int pos = getAdapterPosition();
        // getAdapterPosition returns NO_POSITION while an item is being removed or the data
        // changed without a new layout, so such clicks are dropped instead of indexing the list.
        if (listener != null && pos != RecyclerView.NO_POSITION) {
            listener.onItemClick(pos);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
