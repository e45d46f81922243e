/*
 * Holds one listing row's views and routes taps on them to a ListingActionListener with the row's
 * adapter position. Favourite, hide and MLS-info taps are told apart by view id. Any other tap,
 * including one on the row itself or an image tap from the thumbnail pager, counts as a listing
 * click. Each optional child view is wired only when the layout contains it.
 */
package com.aldevex.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

public class ListingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, WebImagePager.OnImageClickListener {

  public interface ListingActionListener {
    void onListingClick(View view, int position);
    void onMlsInfoClick(View view, int position);
    void onHideClick(View view, int position);
    void onFavoriteClick(View view, int position);
  }

  public View rowView;
  public WebImagePager thumbPager;
  public TextView mlsNameLabel;
  public TextView listingsCountLabel;
  public View favoriteButton;
  public View hideButton;
  public View mlsInfoView;

  public ListingActionListener actionListener;

  public ListingViewHolder(View itemView, ListingActionListener listener) {
    super(itemView);
    this.actionListener = listener;
    this.rowView = itemView;
    // A PropertyListSortView row gets no row-level listener, so tapping the row itself does not
    // reach onListingClick.
    if (!(this.rowView instanceof PropertyListSortView)) {
      this.rowView.setOnClickListener(this);
    }

    this.thumbPager = (WebImagePager) itemView.findViewById(ViewIds.property_thumb);
    if (this.thumbPager != null) {
      this.thumbPager.setOnImageClickListener(this);
    }
    this.favoriteButton = itemView.findViewById(ViewIds.btn_favorite);
    if (this.favoriteButton != null) {
      this.favoriteButton.setOnClickListener(this);
    }
    this.hideButton = itemView.findViewById(ViewIds.btn_hide_listing);
    if (this.hideButton != null) {
      this.hideButton.setOnClickListener(this);
    }

    this.mlsNameLabel = (TextView) itemView.findViewById(ViewIds.mls_name);
    this.listingsCountLabel = (TextView) itemView.findViewById(ViewIds.listings_count);
    this.mlsInfoView = itemView.findViewById(ViewIds.mls_info);
    if (this.mlsInfoView != null) {
      this.mlsInfoView.setOnClickListener(this);
    }
  }

  /*==========================================
		WebImagePager.ImageClickListener Overrides
	==========================================*/

  @Override
  public void onImageClick(WebImagePager pager, int position) {
    // In case the root itemView isn't set as a click listener, pass image clicks along as
    // listing clicks
    onClick(pager);
  }

  /*===========================================
		View.OnClickListener Overrides
	===========================================*/

  @Override
  public void onClick(View v) {
    // Taps are dropped when there is no listener or the holder has no adapter position, for
    // example while it is being removed.
    if (this.actionListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
      if (v.getId() == ViewIds.btn_favorite) {
        this.actionListener.onFavoriteClick(v, getAdapterPosition());
      } else if (v.getId() == ViewIds.btn_hide_listing) {
        this.actionListener.onHideClick(v, getAdapterPosition());
      } else if (v.getId() == ViewIds.mls_info) {
        this.actionListener.onMlsInfoClick(v, getAdapterPosition());
      } else {
        // The fallback for the row view and for the pager passed on from onImageClick, unless its
        // id matches one of the ids above.
        this.actionListener.onListingClick(v, getAdapterPosition());
      }
    }
  }

}
