/*
 * Base for dialog fragments that fetch API data. It holds the last failure, one fetched object and
 * one fetched list, writes them to the saved-state bundle and reads them back in onCreate, so a
 * recreated fragment keeps them. Errors are sent by type to an auth prompt, a server message, a
 * generic error or an auth-failure dialog, all built by the BaseDialogFragment helpers. Subclasses
 * must assign rootView for the empty and loading toggles to act; while it is null they do nothing.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.aldevex.ViewIds;
import com.aldevex.StringResources;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.auth.AuthCallback;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseApiDialogFragment<T extends Parcelable> extends BaseDialogFragment implements AuthCallback {
	protected int pendingRequest = -1;
	protected View rootView;

	private Exception exception;

	private List<T> retrievedList;
	private T retrievedObject;

	/**
	 * Passes the stored exception, so the given and stored errors are the same object and the
	 * credential reset inside handleExceptionWithFlag is skipped on this path.
	 */
	protected boolean handleError(boolean inline) {
		return handleExceptionWithFlag(getException(), inline);
	}

	protected boolean handleException(Exception error) {
		return handleExceptionWithFlag(error, false);
	}

	/**
	 * Returns true whenever error is non-null, meaning a dialog or prompt was shown; null shows
	 * nothing and returns false. inline only gates the credential reset for a second, different
	 * authorization failure.
	 */
	protected boolean handleExceptionWithFlag(Exception error, boolean inline) {

		if (error != null) {

			if (error instanceof UnauthorizedException) {
				// the previously stored error was also an authorization failure
				if (!inline && exception != null && exception != error
						&& exception instanceof UnauthorizedException) {
					CredentialStore.clearFingerprintFlag();
					CredentialStore.setSecurityPinInactive(false);
				}

				showAuthDialog(this);
			} else if (error instanceof ServerException) {
			
				ServerException serverException = (ServerException) error;
				// finish is true, so pressing OK also closes this fragment through
				// onErrorDismissed.
				showMessageDialog(serverException.getTitle(), error.getMessage(), true);

			} else if (MraApiRouter.getAuthErrorMessage(error) == -1) {
				// error unrelated to authentication
				showErrorMessage(error.getMessage(), true);
			} else {
				// error reflecting a failed authentication
				showErrorDialog(StringResources.auth_error_title, StringResources.inactivity_login_message);
			}

			return true;
		} else {
			return false;
		}
	}

	protected void showAuthDialog(AuthCallback callback) {
		CredentialStore.requireAuthentication(getActivity(), getFragmentManager(), callback);
	}

	protected void setEmptyListVisible(boolean visible) {
		if (rootView != null) {
			View emptyListView = rootView.findViewById(ViewIds.empty_list_view);

			if (emptyListView != null) {
				emptyListView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Looks up views in the rootView argument, not the field. Hiding also resets pendingRequest to
	 * its starting value of -1.
	 */
	protected void setProgressVisible(View rootView, boolean visible) {
		if (rootView != null) {
			View progressView = rootView.findViewById(android.R.id.progress);

			if (progressView != null) {
				progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}

		if (!visible) {
			this.pendingRequest = -1;
		}
	}

	protected void setLoadingVisible(boolean visible) {
		if (rootView != null) {
			View emptyListView = rootView.findViewById(ViewIds.loading_view);

			if (emptyListView != null) {
				emptyListView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null on first creation; the keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			exception = (Exception) savedInstanceState.getSerializable("exceptionToRestore");
			retrievedObject = savedInstanceState.getParcelable("retrievedDataObjectToRestore");
			retrievedList = savedInstanceState.getParcelableArrayList("retrievedDataListToRestore");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Exception is Serializable through Throwable, so any stored error can be written here and
		// cast back in onCreate.
		outState.putSerializable("exceptionToRestore", exception);
		outState.putParcelable("retrievedDataObjectToRestore", retrievedObject);

		if (retrievedList != null) {
			// Copied into an ArrayList because Bundle stores parcelable lists only as that type; a
			// null list is left out and reads back as null.
			outState.putParcelableArrayList("retrievedDataListToRestore", new ArrayList<>(retrievedList));
		}
	}

	public Exception getException() {
		return exception;
	}

	public T getRetrievedObject() {
		return retrievedObject;
	}

	public void setRetrievedObject(T retrievedObject) {
		this.retrievedObject = retrievedObject;
	}

	public List<T> getRetrievedList() {
		return retrievedList;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void setRetrievedList(List<T> retrievedList) {
		this.retrievedList = retrievedList;
	}
}
