/*
 * Holds one process-wide set of hidden listing ids and mirrors hide and unhide requests to the
 * server. addHidden and removeHidden launch a HiddenTask that edits the local set on the UI thread
 * before the call, performs it in the background with the credentials saved at login, and undoes
 * the edit if the call fails. Registered listeners are then informed, and failures also raise a
 * toast. SessionManager repopulates the set at login and empties it at logout.
 */
package com.aldevex.listingstate;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ListingVisibilityWebService;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import timber.log.Timber;

public final class HiddenListingsManager {
	private static HiddenListingsManager instance;
	private final HashSet<String> hiddenIds = new HashSet<String>();
	/**
	 * Weak references let listeners be garbage collected while registered; cleared entries remain
	 * in the list and are passed over during notification.
	 */
	private Vector<WeakReference<HiddenListener>> listeners = new Vector<WeakReference<HiddenListener>>();

	public static HiddenListingsManager getInstance() {
		if(instance==null) {
			instance = new HiddenListingsManager();
		}
		return instance;
	}
	
	public void addListener(HiddenListener listener) {
		for(WeakReference<HiddenListener> wr: listeners) {
			if(wr.get()==listener) {
				return;
			}
		}
		listeners.add(new WeakReference<HiddenListener>(listener));
	}
	
	/**
	 * Iterates backwards so that removals do not shift indices not yet visited; every entry for
	 * this listener is removed.
	 */
	public void removeListener(HiddenListener listener) {
		for(int i = listeners.size() - 1; i >= 0; i--) {
			if(listeners.elementAt(i).get()==listener) {
				listeners.removeElementAt(i);
			}
		}
	}
	
	public synchronized void clearLocalHidden() {
		hiddenIds.clear();
	}
	
	public synchronized boolean isHidden(String listingId) {
		return hiddenIds.contains(listingId);
	}
	
	public synchronized void addLocalHidden(String listingId) {
		hiddenIds.add(listingId);
	}
	
	private synchronized void removeLocalHidden(String listingId) {
		hiddenIds.remove(listingId);
	}
	
	/**
	 * Adds this listingId as a Hidden
	 * 
	 * @param listingId
	 * @return false if user is not logged in
	 */
	public boolean addHidden(final int collectionId, final String listingId) {
		if(!SessionManager.isLoggedIn()) {
			return false;
		}

		// A pending task with the same collection id and listing id blocks the call in either
		// direction: hiding listing B in collection 2 while unhiding B in 2 is running yields
		// Removing from hidden listings already!
		if(pendingTask!=null
				&& collectionId == pendingTask.propertyId
				&& listingId.equals(pendingTask.listingId)) 
		{
			String msg = (pendingTask.isAdding()) ? "Adding to": "Removing from";
			notifyFailure(new AldeVexException(msg+" hidden listings already!"), listingId);
		}
		else {
			pendingTask = new HiddenTask(collectionId, listingId, true);
			pendingTask.execute();
		}
		
		return true;
	}
	
	/**
	 * Mirror of addHidden with the same duplicate rule; returns false only when logged out.
	 */
	public boolean removeHidden(final int collectionId, final String listingId) {
		if(!SessionManager.isLoggedIn()) {
			return false;
		}
		
		if(pendingTask==null || collectionId != pendingTask.propertyId
				|| !listingId.equals(pendingTask.listingId)) {
			pendingTask = new HiddenTask(collectionId, listingId, false);
			pendingTask.execute();
		}
		else {
			String msg = (pendingTask.isAdding()) ? "Adding to": "Removing from";
			notifyFailure(new AldeVexException(msg+" hidden listings already!"), listingId);
		}
		return true;
	}
	
	/**
	 * Discards the current set first. Clustered annotations add each child's id instead of their
	 * own, and an annotation with an empty child list adds its own id.
	 */
	public synchronized void setHiddenIds(List<HomeAnnotation> listings) {
		hiddenIds.clear();
		for(HomeAnnotation annotation: listings) {
			List<HomeAnnotation> children = annotation.getClusterAnnotations();
			if(!children.isEmpty()) {
				for(HomeAnnotation child: children) {
					hiddenIds.add(child.getMls());
				}//end for annotation children
			}
			else {
				hiddenIds.add(annotation.getMls());
			}
		}//end for annotations
	}
	
	/**
	 * Called after the rollback in onPostExecute, so isHidden shows the state before the failed
	 * request: still hidden means unhiding failed. A null message uses the generic resource
	 * string, duplicate messages are kept, and timeouts get their own text.
	 */
	private void showHiddenError(Exception e, String listingId) {
		String message = e.getMessage();
		Resources res = BaseApplication.getAppResources();
		if(message==null) {
			message = res.getString(StringResources.error_hidden_listing_generic_message);
		}
		else if(!message.contains(" hidden listings already!")) {
			
			
			message = (isHidden(listingId)) 
					? res.getString(StringResources.error_removing_hidden_listing)
					: res.getString(StringResources.error_adding_hidden_listing);
					
			if(e instanceof SocketTimeoutException) {
				message = "The server took too long to respond, it may be down. Please try again later.";
			}
		}
		
		Toast.makeText(BaseApplication.getApp(), message, Toast.LENGTH_LONG).show();
	}
	
	private HiddenTask pendingTask;
	/**
	 * AsyncTask calls onPreExecute and onPostExecute on the UI thread and doInBackground on a
	 * worker thread; only the latter does network work.
	 */
	class HiddenTask extends AsyncTask<Void, Void, Exception> {
		private String listingId;
		private int propertyId;
		private boolean adding;

		public HiddenTask(int propertyId, String listingId, boolean adding) {
			this.listingId = listingId;
			this.propertyId = propertyId;
			this.adding = adding;
		}
		
		@Override 
		public void onPreExecute() {
			//optimistically update the local set before the request runs
			if(adding) {
				addLocalHidden(listingId);
			}
			else {
				removeLocalHidden(listingId);
			}
		}

		public boolean isAdding() {
			return adding;
		}

		@Override
		public Exception doInBackground(Void... params) {
			try {
				SharedPreferences preferences = BaseApplication.getPreferences();
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				ListingVisibilityWebService service = new ListingVisibilityWebService();
				ResponseStatus response = 
						(adding) 
						? service.hideListing(username, password, propertyId, listingId)
						: service.unhideListing(username, password, propertyId, listingId);
				// Only a status equal to success passes; for the exception text the error field
				// wins over the message.
				if(response.getStatus()==null || !response.getStatus().equals("success")) {
					Timber.d("Error adding hidden property: #"+listingId);
					return new Exception((response.getError()==null) ? response.getMessage(): response.getError());
				}
				else return null;
			}
			catch (Exception e) {
				Timber.d(e, "Exception adding hidden property: #"+listingId);
				e.printStackTrace();
				return e;
			}
			
		}
		
		@Override
		public void onPostExecute(Exception e) {
			// The undo comes before notifyFailure because showHiddenError reads the restored state
			// to word its message.
			if(e!=null) {
				//if we were adding, remove it, vice versa
		        if(adding) {
		        	removeLocalHidden(listingId);
		        }
		        else {
		        	addLocalHidden(listingId);
		        }
				notifyFailure(e, listingId);
			}
			else {
				// The flag comes from the local set, which still carries the change made in
				// onPreExecute.
				notifySuccess(new HiddenResult(propertyId, listingId, isHidden(listingId)));
			}
			pendingTask = null;
		}
		
	}
	
	protected void notifySuccess(HiddenResult dummy) {
		// A copy is iterated so callbacks may change the listener list without affecting this
		// loop. Each call is wrapped so that one throwing listener does not stop the others.
		final Vector<WeakReference<HiddenListener>> listenersCopy = new Vector<WeakReference<HiddenListener>>(listeners);
		int count = (listenersCopy!=null) ? listenersCopy.size() : 0;
		for(int i = 0; i < count; i++) {
			WeakReference<HiddenListener> wr = listenersCopy.elementAt(i);
			if(wr.get()!=null) {
				HiddenListener listener = wr.get();
				try {
					listener.onHiddenSuccess(dummy);
				}
				catch(Throwable t) {
					Timber.e(t, "Error notifying hidden listener of success");
				}
			}
		}
	}
	
	protected void notifyFailure(Exception exc, String listingId) {
		final Vector<WeakReference<HiddenListener>> listenersCopy = new Vector<WeakReference<HiddenListener>>(listeners);
		int count = (listenersCopy!=null) ? listenersCopy.size() : 0;
		for(int i = 0; i < count; i++) {
			WeakReference<HiddenListener> wr = listenersCopy.elementAt(i);
			if(wr.get()!=null) {
				HiddenListener listener = wr.get();
				try {
					listener.onHiddenFailure(exc, listingId);
				}
				catch(Throwable t) {
					Timber.e(t, "Error notifying hidden listener of failure");
				}
			}
		}
		
		showHiddenError(exc, listingId);
	}
}
