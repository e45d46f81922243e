/*
 * Shows saved listings through PropertyRecyclerAdapter and removes rows once they are
 * unfavourited. When a new annotation list arrives and the BrandConfig flag mraMlsSwitchingEnabled
 * is on, it checks whether any annotation belongs to the current MLS. If none does, it posts a
 * ChangeEvent with an alternate MLS id before passing the list to the superclass. Selecting a row
 * posts a SelectedFavorite AnnotationEvent on PushEventBus.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.View;

import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingstate.FavoriteResult;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MlsSwitchHelper;

import java.util.List;

public class FavoritesAdapter extends PropertyRecyclerAdapter {

  public FavoritesAdapter(Context context) {
    super(context, false, true);
  }

  @Override
  public void setAnnotations(List<HomeAnnotation> annotations) {
    BrandConfig config = BrandConfig.getInstance();

    // An empty list skips the MLS check entirely, so no switch is ever requested for it.
    if (config.getBoolean("mraMlsSwitchingEnabled") && annotations.size() > 0) {
      MlsSwitchHelper mlsHelper = MlsSwitchHelper.getInstance();

      boolean validMlsFound = false;
      int currentMlsId = mlsHelper.getCurrentMlsId();
      for (HomeAnnotation annotation : annotations) {
        if (annotation.getMlsId() == currentMlsId) {
          validMlsFound = true;
          break;
        }
      }

      if (!validMlsFound) {
        // Current MLS is not valid for these saved listings
        int alternateMlsId = mlsHelper.getBestMlsForAnnotations(annotations);
        // An alternate id of 0 means the helper found no MLS to switch to, so no event is posted.
        if (alternateMlsId != 0) {
          PushEventBus.post(new ChangeEvent(alternateMlsId));
        }
      }
    }

    super.setAnnotations(annotations);
  }

  @Override
  public void onFavoriteFailure(Exception error, String listingId) {
    // indexOfKey returns -1 when the listing is no longer in the list. In that case there is no
    // row to redraw.
    int index = indexOfKey(listingId);
    if (index != -1) {
      notifyItemChanged(index);
    }
  }

  /**
   * Reloads the filtered annotations.
   */
  public void showFilteredAnnotations() {
    // Bypasses this class's override, so reloading filteredAnnotations never triggers the MLS
    // switching check.
    super.setAnnotations(filteredAnnotations);
  }

  @Override
  public void onFavoriteClick(View view, int position) {
    HomeAnnotation annotation = getAnnotation(position);
    // The flag is true when the listing is a favourite, which the click below removes; the row
    // is then dropped right away, before onFavoriteSuccess fires.
    boolean addedToFavorites = favoritesManager.isFavorite(annotation.getMls());
    super.onFavoriteClick(view, position);
    if (addedToFavorites) {
      annotations.remove(position);
      notifyItemRemoved(position);
    }
  }

  @Override
  protected void postSelectedEvent(HomeAnnotation annotation, int position) {
    PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.SelectedFavorite, annotation, position));
  }

  @Override
  public void onFavoriteSuccess(FavoriteResult result) {
    // The row may already be gone, in which case indexOfKey gives -1 and nothing is removed.
    int position = indexOfKey(result.getListingId());
    if (position > -1) {
      annotations.remove(position);
      notifyItemRemoved(position);
    }
  }

}
