/*
 * A RecyclerView adapter that shows one WebImage per URL and starts each download as its row is
 * bound. Taps are reported with the holder's position at tap time. The adapter keeps a reference
 * to the caller's urls list, not a copy, so getItemCount follows that list's current size.
 */
package com.aldevex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

import java.util.List;

public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {

  public static class ImageViewHolder extends RecyclerView.ViewHolder {
    public WebImage image;

    public ImageViewHolder(View itemView) {
      super(itemView);
      this.image = (WebImage)itemView.findViewById(ViewIds.web_image);
      // These display settings are applied once per holder and are not reset when the holder is
      // rebound.
      this.image.setImageScaleFactor(1.15f);
      this.image.setImageAspectRatio(1.333);
      this.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
  }

  public interface ImageClickListener {
    void onImageClick(WebImage image, int position);
  }

  List<String> urls;
  ImageClickListener listener;

  public ImagePagerAdapter(List<String> urls, ImageClickListener listener) {
    this.urls = urls;
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(final ImageViewHolder holder, int position) {
    holder.image.setImageUrl(urls.get(position));
    holder.image.downloadImage();
    // Each bind replaces the previous listener. The position is read at tap time, so it reflects
    // moves since binding and can be RecyclerView.NO_POSITION.
    holder.image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onImageClick(holder.image, holder.getAdapterPosition());
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return urls.size();
  }

  @Override
  public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the view to the parent itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.view_web_image, parent, false);
    return new ImageViewHolder(view);
  }


}
