/*
 * Lists MraPhoto items with a thumbnail, title and description, and supports drag reordering and
 * deletion while editing. applyOptions decides which text fields show, what placeholder an empty
 * field gets, and whether reorder and delete are offered. setEditable switches those on or off for
 * all rows. photos backs the rows, while displayedPhotos is a separate copy taken by
 * snapshotPhotos. removePhoto and clearPhotos also update that copy, but movePhoto does not.
 */
package com.aldevex.adapters;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * movePhoto and removePhoto are the ItemMoveListener callbacks, and they edit the list before
 * notifying the RecyclerView.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> implements DragTouchHelper.DragCallback.ItemMoveListener {

  public static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public interface PhotoActionListener {
      void onPhotoClick(View view, int position);
      void onPhotoLongClick(View view, int position);
      void onDeleteClick(View view, int position);
    }

    TextView nameLabel;
    TextView descLabel;
    View deleteIcon;
    WebImage thumbnail;

    PhotoActionListener listener;

    public PhotoViewHolder(View itemView, PhotoActionListener listener) {
      super(itemView);
      thumbnail = itemView.findViewById(ViewIds.photo_thumbnail);
      nameLabel = itemView.findViewById(ViewIds.photo_name);
      descLabel = itemView.findViewById(ViewIds.photo_desc);
      deleteIcon = itemView.findViewById(ViewIds.photo_delete_icon);

      this.listener = listener;
      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
      deleteIcon.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
      // Clicks on the delete icon and on the row are told apart by id, and clicks without an
      // adapter position are dropped.
      if (this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
        if (v.getId() == ViewIds.photo_delete_icon) {
          this.listener.onDeleteClick(v, getAdapterPosition());
        } else {
          this.listener.onPhotoClick(v, getAdapterPosition());
        }
      }
    }

    @Override
    public boolean onLongClick(View v) {
      if (this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
        this.listener.onPhotoLongClick(v, getAdapterPosition());
      }
      // Returns true, so the long press is consumed even when nothing was dispatched.
      return true;
    }

  }

  List<MraPhoto> photos = new ArrayList<>();
  /**
   * Null until snapshotPhotos is first called.
   */
  List<MraPhoto> displayedPhotos;
  String defaultTitle;
  String defaultDescription;
  boolean hasTitleField;
  boolean hasDescField;
  boolean canRearrange;
  boolean canDelete;
  boolean editable;
  PhotoViewHolder.PhotoActionListener listener;
  ItemTouchHelper itemTouchHelper;

  public PhotoAdapter(PhotoViewHolder.PhotoActionListener listener) {
    this.listener = listener;
  }

  public void applyOptions(PhotoOptions options) {
    canDelete = options.canDelete();
    canRearrange = options.canRearrange();
    hasTitleField = options.getTitleField() != null;
    hasDescField = options.getDescField() != null;
    // The placeholder is built from the field's label. For example, a label of "Caption" gives "No
    // caption", and a missing or empty label gives "No title".
    if (options.getTitleField() != null && !TextUtils.isEmpty(options.getTitleField().getLabel())) {
      defaultTitle = "No " + options.getTitleField().getLabel().toLowerCase();
    } else {
      defaultTitle = "No title";
    }
    if (options.getDescField() != null && !TextUtils.isEmpty(options.getDescField().getLabel())) {
      defaultDescription = "No " + options.getDescField().getLabel().toLowerCase();
    } else {
      defaultDescription = "No description";
    }
  }

  public void snapshotPhotos() {
    displayedPhotos = new ArrayList<>(photos);
  }

  public MraPhoto getItem(int position) {
    return photos.get(position);
  }

  @Override
  public int getItemCount() {
    return photos.size();
  }

  @Override
  public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.list_photo_item, parent, false);
    return new PhotoViewHolder(view, this.listener);
  }

  public void setItemTouchHelper(ItemTouchHelper helper) {
    this.itemTouchHelper = helper;
  }

  public void setEditable(boolean isEditable) {
    this.editable = isEditable;
    // Rebinds every row so the delete icon visibility and the long-press behaviour match the new
    // mode.
    this.notifyDataSetChanged();
  }

  public void addPhotos(List<MraPhoto> photos) {
    this.photos.addAll(photos);
  }

  public void clearPhotos() {
    this.photos.clear();
    if (this.displayedPhotos != null) {
      this.displayedPhotos.clear();
    }
    // displayedPhotos is only cleared when a snapshot exists.
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(final PhotoViewHolder holder, int position) {
    MraPhoto photo = photos.get(position);

    if (holder.thumbnail != null) {
      holder.thumbnail.downloadImage(photo.getThumbnailUrl());
    }
    if (holder.nameLabel != null) {
      String nameText = TextUtils.isEmpty(photo.getTitle()) ? defaultTitle : photo.getTitle();
      // The title is shown in bold by wrapping it in an HTML b tag and passing it through
      // Html.fromHtml.
      holder.nameLabel.setText(Html.fromHtml("<b>" + nameText + "</b>"));
      holder.nameLabel.setVisibility(hasTitleField ? View.VISIBLE : View.GONE);
      // A placeholder is detected by string equality, so a real title that reads exactly like the
      // placeholder is also shown in the light colour.
      int textColor = nameText.equals(defaultTitle) ? ColorResources.default_text_light_color : ColorResources.default_text_color;
      holder.nameLabel.setTextColor(ContextCompat.getColor(holder.nameLabel.getContext(), textColor));
    }
    if (holder.descLabel != null) {
      String descText = TextUtils.isEmpty(photo.getDescription()) ? defaultDescription : photo.getDescription();
      holder.descLabel.setText(descText);
      holder.descLabel.setVisibility(hasDescField ? View.VISIBLE : View.GONE);
      int textColor = descText.equals(defaultDescription) ? ColorResources.default_text_light_color : ColorResources.default_text_color;
      holder.descLabel.setTextColor(ContextCompat.getColor(holder.descLabel.getContext(), textColor));
    }

    // This replaces the holder's own long-click listener, so when dragging is allowed a long press
    // starts a drag instead of calling onPhotoLongClick. Otherwise the holder's own listener is
    // restored.
    if (this.itemTouchHelper != null && this.editable && this.canRearrange) {
      holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          itemTouchHelper.startDrag(holder);
          // Returns false, so the long press is not consumed by this listener after the drag
          // starts.
          return false;
        }
      });
    } else {
      holder.itemView.setOnLongClickListener(holder);
    }
    if (holder.deleteIcon != null) {
      // The icon shows only when the adapter is editable and the options allow deleting.
      holder.deleteIcon.setVisibility(!editable || !canDelete ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  public void movePhoto(int fromPosition, int toPosition) {
    // Trace for photos [A,B,C,D] moving 0 to 2: removing A leaves [B,C,D], and adding at 2 gives
    // [B,C,A,D].
    MraPhoto photo = photos.remove(fromPosition);
    // The photo ends at toPosition, where notifyItemMoved shows it.
    photos.add(toPosition, photo);
    notifyItemMoved(fromPosition, toPosition);
  }

  @Override
  public void removePhoto(int position) {
    // Each list is bounds-checked on its own because displayedPhotos can differ in length from
    // photos.
    if (position < photos.size() && position >= 0) {
      photos.remove(position);
    }
    if (position < displayedPhotos.size() && position >= 0) {
      displayedPhotos.remove(position);
    }
    notifyItemRemoved(position);
  }

}
