/*
 * Shows a list of Address objects in a RecyclerView, one row per address displaying its feature
 * name, and reports taps as the tapped Address. Each holder created here gets this adapter as its
 * click listener, so a tap goes from AddressViewHolder.onClick to onItemClick, which looks up the
 * address at that position and hands it to the OnAddressSelectedListener.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutRes;

import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressViewHolder> implements AddressViewHolder.OnItemClickListener {

    /**
     * The list is kept as passed in, not copied, so the caller's changes to it appear once the
     * adapter is notified.
     */
    private List<Address> addresses;
    private LayoutInflater inflater;
    private OnAddressSelectedListener listener;

    public AddressAdapter(List<Address> data, OnAddressSelectedListener listener, Context c) {
        addresses = data;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        Address address = addresses.get(position);
        holder.textView.setText(address.getFeatureName());
    }

    @Override
    public void onItemClick(int position) {
        if (listener != null) {
            listener.onAddressSelected(addresses.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = inflater.inflate(LayoutRes.view_address, parent, false);
        AddressViewHolder avHolder = new AddressViewHolder(v, this);
        return avHolder;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public interface OnAddressSelectedListener {
        public void onAddressSelected(Address a);
    }
}
