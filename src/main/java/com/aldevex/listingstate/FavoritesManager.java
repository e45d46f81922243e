/*
 * Keeps one process-wide set of favorite listing ids and syncs changes with the server.
 * addFavorite and removeFavorite start a FavoriteTask, which changes the local set on the UI
 * thread first, sends the request in the background with the stored credentials, and on failure
 * restores the previous state. Listeners then hear the outcome, and a failure also shows a toast.
 * SessionManager fills or clears the set at login and logout, and screens read it through
 * isFavorite.
 */
package com.aldevex.listingstate;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.FavoriteWebService;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import timber.log.Timber;

public final class FavoritesManager {
	private static FavoritesManager instance;
	private final HashSet<String> favoriteIds = new HashSet<String>();
	/**
	 * Held weakly so registration does not keep a listener alive; entries whose referent was
	 * collected stay here and are skipped when notifying.
	 */
	private Vector<WeakReference<FavoriteListener>> listeners = new Vector<WeakReference<FavoriteListener>>();

	public static FavoritesManager getInstance() {
		if(instance==null) {
			instance = new FavoritesManager();
		}
		return instance;
	}
	
	public void addListener(FavoriteListener listener) {
		for(WeakReference<FavoriteListener> wr: listeners) {
			if(wr.get()==listener) {
				return;
			}
		}
		listeners.add(new WeakReference<FavoriteListener>(listener));
	}
	
	protected synchronized void removeLocalFavorite(String listingId) {
		favoriteIds.remove(listingId);
	}
	
	public synchronized void clearLocalFavorites() {
		favoriteIds.clear();
	}
	
	public void removeListener(FavoriteListener listener) {
		for(int i = listeners.size() - 1; i >= 0; i--) {
			if(listeners.elementAt(i).get()==listener) {
				listeners.removeElementAt(i);
			}
		}
	}
	
	public synchronized void addLocalFavorite(String listingId) {
		favoriteIds.add(listingId);
	}
	
	public synchronized boolean isFavorite(String listingId) {
		return favoriteIds.contains(listingId);
	}
	
	/**
	 * Replaces rather than merges. An annotation with children contributes only the children's
	 * ids, so a cluster of three homes adds three ids and not its own. getClusterAnnotations must
	 * return a list, possibly empty.
	 */
	public synchronized void setFavoriteIds(List<HomeAnnotation> listings) {
		favoriteIds.clear();
		for(HomeAnnotation annotation: listings) {
			List<HomeAnnotation> children = annotation.getClusterAnnotations();
			if(!children.isEmpty()) {
				for(HomeAnnotation child: children) {
					favoriteIds.add(child.getMls());
				}//end for annotation children
			}
			else {
				favoriteIds.add(annotation.getMls());
			}
		}//end for annotations
	}
	
	/**
	 * Returns false and does nothing when logged out; otherwise returns true, even when the
	 * request is refused as a duplicate.
	 */
	public boolean removeFavorite(final int listingCollectionId, final String listingId) {
		if(!SessionManager.isLoggedIn()) {
			return false;
		}
		
		// Only the latest task is compared and direction is ignored: removing listing A in
		// collection 5 while adding A in 5 is still pending is refused with Adding to favorites
		// already!
		if(pendingTask==null || listingCollectionId != pendingTask.propertyId
				|| !listingId.equals(pendingTask.listingId)) {
			pendingTask = new FavoriteTask(listingCollectionId, listingId, false);
			pendingTask.execute();
		}
		else {
			String msg = (pendingTask.isAdding()) ? "Adding to": "Removing from";
			notifyFailure(new AldeVexException(msg+" favorites already!"), listingId);
		}
		return true;
	}
	
	/**
	 * Runs after onPostExecute has rolled back, so isFavorite reports the state before the failed
	 * attempt: still a favorite means a removal failed. Duplicate-request messages pass through
	 * unchanged, a null message gets a generic text, and a timeout overrides the resource text.
	 */
	private void showFavoriteError(Exception e, String listingId) {
		String message = e.getMessage();
		if(message==null) {
			message = "There was a problem with this listing! Please try later";
		}
		else if(!message.contains(" favorites already!")) {
			Resources res = BaseApplication.getAppResources();
			
			message = (isFavorite(listingId)) 
					? res.getString(StringResources.error_removing_favorite)
					: res.getString(StringResources.error_adding_favorite);
					
			if(e instanceof SocketTimeoutException) {
				message = "The server took too long to respond, it may be down. Please try again later.";
			}
		}
		
		Toast.makeText(BaseApplication.getApp(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Adds this listingId as a favorite
	 * 
	 * @param listingId
	 * @return false if user is not logged in
	 */
	public boolean addFavorite(final int propertyId, final String listingId) {
		if(!SessionManager.isLoggedIn()) {
			return false;
		}

		if(pendingTask!=null
				&& propertyId == pendingTask.propertyId
				&& listingId.equals(pendingTask.listingId)) 
		{
			String msg = (pendingTask.isAdding()) ? "Adding to": "Removing from";
			notifyFailure(new AldeVexException(msg+" favorites already!"), listingId);
		}
		else {
			pendingTask = new FavoriteTask(propertyId, listingId, true);
			pendingTask.execute();
		}
		
		return true;
	}
	
	FavoriteTask pendingTask;
	/**
	 * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
	 * worker thread, so only the network call leaves the UI thread.
	 */
	class FavoriteTask extends AsyncTask<Void, Void, Exception> {
		private String listingId;
		private int propertyId;
		private boolean adding;

		public FavoriteTask(int propertyId, String listingId, boolean adding) {
			this.listingId = listingId;
			this.propertyId = propertyId;
			this.adding = adding;
		}
		
		@Override 
		public void onPreExecute() {
			//optimistically update the local set before the request runs
			if(adding) {
				addLocalFavorite(listingId);
			}
			else {
				removeLocalFavorite(listingId);
			}
		}

		public boolean isAdding() {
			return adding;
		}

		/**
		 * Returns the failure instead of throwing so onPostExecute can roll back and report on the
		 * UI thread; null means success.
		 */
		@Override
		public Exception doInBackground(Void... params) {
			try {
				SharedPreferences preferences = BaseApplication.getPreferences();
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				FavoriteWebService favoriteService = new FavoriteWebService();
				ResponseStatus response = 
						(adding) 
						? favoriteService.addFavorite(username, password, propertyId, listingId)
						: favoriteService.removeFavorite(username, password, propertyId, listingId);
				// Anything but a status of exactly success fails, including a missing status; for
				// the exception text the error field is preferred over the message.
				if(response.getStatus()==null || !response.getStatus().equals("success")) {
					Timber.d("Error adding favorite property: #"+listingId);
					return new Exception((response.getError()==null) ? response.getMessage(): response.getError());
				}
				else return null;
			}
			catch (Exception e) {
				Timber.d(e, "Exception adding favorite property: #"+listingId);
				e.printStackTrace();
				return e;
			}
			
		}
		
		@Override
		public void onPostExecute(Exception e) {
			// Rollback precedes notifyFailure because showFavoriteError chooses its message from
			// the restored state.
			if(e!=null) {
				//if we were adding, remove it, vice versa
		        if(adding) {
		        	removeLocalFavorite(listingId);
		        }
		        else {
		        	addLocalFavorite(listingId);
		        }
				notifyFailure(e, listingId);
			}
			else {
				notifySuccess(new FavoriteResult(propertyId, listingId, isFavorite(listingId)));
			}
			// Cleared last, so once this task completes a request for the same listing is no
			// longer refused.
			pendingTask = null;
		}
		
	}
	
	protected void notifySuccess(FavoriteResult dummy) {
		// Works on a snapshot so a callback may add or remove listeners without disturbing the
		// loop; a Throwable from one listener is logged and the rest are still called.
		final Vector<WeakReference<FavoriteListener>> listenersCopy = new Vector<WeakReference<FavoriteListener>>(listeners);
		int count = (listenersCopy!=null) ? listenersCopy.size() : 0;
		for(int i = 0; i < count; i++) {
			WeakReference<FavoriteListener> wr = listenersCopy.elementAt(i);
			if(wr.get()!=null) {
				FavoriteListener listener = wr.get();
				try {
					listener.onFavoriteSuccess(dummy);
				}
				catch(Throwable t) {
					Timber.e(t, "Error notifying favorite listener of success");
				}
			}
		}
	}
	
	protected void notifyFailure(Exception exc, String listingId) {
		final Vector<WeakReference<FavoriteListener>> listenersCopy = new Vector<WeakReference<FavoriteListener>>(listeners);
		int count = (listenersCopy!=null) ? listenersCopy.size() : 0;
		for(int i = 0; i < count; i++) {
			WeakReference<FavoriteListener> wr = listenersCopy.elementAt(i);
			if(wr.get()!=null) {
				FavoriteListener listener = wr.get();
				try {
					listener.onFavoriteFailure(exc, listingId);
				}
				catch(Throwable t) {
					Timber.e(t, "Error notifying favorite listener of failure");
				}
			}
		}
		
		showFavoriteError(exc, listingId);
	}
}
