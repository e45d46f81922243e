package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters of the MLS API screens: holds the inflater for their rows, and uses
 * the row position as the item id.
 */
public abstract class BaseApiAdapter extends BaseAdapter {

	protected final LayoutInflater inflater;

	public BaseApiAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
