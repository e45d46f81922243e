/*
 * Wraps MatrixHttpApi calls for the signed-in agent, supplying the stored matrixId and retrying
 * once after an automatic login. Each public method builds a fresh MatrixHttpApi and makes the
 * call. On an AldeVexException it hands the exception to handleApiException, which logs in again
 * with the saved username and password for UnauthorizedException or ServerException and otherwise
 * rethrows. The call is then repeated once, and a second failure propagates to the caller. A
 * single shared instance is held statically and can be dropped with clearInstance.
 */
package com.aldevex.apis.matrix;

import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.ServerException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.util.List;

import logging.util.Logger;

public class MatrixRepository
{
	/**
	 * Shared instance; after clearInstance sets it to null, the next getInstance builds a new one,
	 * which rereads matrixId from preferences.
	 */
	private static MatrixRepository instance;

	/**
	 * Protected so that outside code goes through getInstance while subclasses can still
	 * construct.
	 */
	protected MatrixRepository ()
	{
	}

	public static void clearInstance()
	{
		MatrixRepository.instance = null;
	}

	public static MatrixRepository getInstance ()
	{
		if (MatrixRepository.instance == null)
		{
			//	FIXME:  Not synchronized
			MatrixRepository.instance = new MatrixRepository();
		}

		return MatrixRepository.instance;
	}

	private String matrixId = BaseApplication.getPreferences().getString ("matrixId", "");	//	hold onto this in memory as well

	/**
	 * Rereads preferences only while the cached value is empty, so a non-empty id stays fixed for
	 * this instance even if a later login stores another one; clearInstance is needed to pick that
	 * up.
	 */
	String getMatrixId()
	{
		if (TextUtils.isEmpty (matrixId))
		{
			matrixId = BaseApplication.getPreferences().getString ("matrixId", "");
		}

		return matrixId;
	}

	public List<IMraContact> getContacts () throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			List<IMraContact> data = api.getContacts (getMatrixId()).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			// The retry calls getMatrixId again, so an id saved by the re-login is used when the
			// cached one was empty.
			handleApiException (api, e);
			//	re-try
			List<IMraContact> data = api.getContacts (getMatrixId()).getResultList();
			return data;
		}
	}

	public List<SavedSearch> getSavedSearches () throws IOException, AldeVexException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			List<SavedSearch> searches = api.getSavedSearches (getMatrixId()).getResultList();
			return searches;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			List<SavedSearch> searches = api.getSavedSearches (getMatrixId()).getResultList();
			return searches;
		}
	}

	public List<String> getContactPossibilities (String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CONTACT_POSSIBILITIES, contactId).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CONTACT_POSSIBILITIES, contactId).getResultList();
			return data;
		}
	}

	public List<String> getSavedSearchResults (String searchId) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.SAVED_SEARCH, searchId).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.SAVED_SEARCH, searchId).getResultList();
			return data;
		}
	}

	public MatrixContact getContact (String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			MatrixContact contact = api.getContact (contactId);
			return contact;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			MatrixContact contact = api.getContact (contactId);
			return contact;
		}
	}

	public List<String> getContactFavorites (String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CONTACT_FAVORITES, contactId).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			// handleApiException either returns true or throws, so the retry here runs only after
			// a successful re-login.
			if (handleApiException (api, e))
			{
				List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CONTACT_FAVORITES, contactId).getResultList();
				return data;
			}
			throw e;
		}
	}

	public List<MraCartInfo> getCarts (HomeAnnotation annotation) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			// Logs in before the first attempt, unlike the other methods. If that login throws an
			// AldeVexException, handleApiException may log in a second time before the retry.
			reauthenticate (api);
			List<MraCartInfo> data = api.getCarts (getMatrixId(), annotation).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			List<MraCartInfo> data = api.getCarts (getMatrixId(), annotation).getResultList();
			return data;
		}
	}

	public List<String> getCartContents (String cartId) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			// CART_CONTENTS places the matrix id before cartId in the URL path.
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CART_CONTENTS, cartId, getMatrixId()).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CART_CONTENTS, cartId, getMatrixId()).getResultList();
			return data;
		}
	}

	public List<String> getCartContentsForContact (String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CART_CONTENTS_FOR_CONTACT, contactId).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.CART_CONTENTS_FOR_CONTACT, contactId).getResultList();
			return data;
		}
	}

	public List<String> getAutoEmails (String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.AUTO_EMAILS, contactId).getResultList();
			return data;
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			List<String> data = api.getSearchResults (MatrixHttpApi.SearchType.AUTO_EMAILS, contactId).getResultList();
			return data;
		}
	}

	public void addToCart (String cartId, String changelist) throws IOException, AldeVexException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			// cartId must be a decimal integer string; a NumberFormatException is not an
			// AldeVexException, so it escapes with no retry.
			api.addToCart (getMatrixId(), Integer.parseInt (cartId), changelist);
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			api.addToCart (getMatrixId(), Integer.parseInt (cartId), changelist);
		}
	}

	public void addContactToCart (String contactId, String agentId, String changelist) throws IOException, AldeVexException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			api.addContactToCart (contactId, agentId, changelist);
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			api.addContactToCart (contactId, agentId, changelist);
		}
	}

	public MatrixContact addContact (String firstName, String lastName, String email, String home, String phone, String mobile) throws IOException, AldeVexException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			return api.addContact (getMatrixId(), firstName, lastName, email, home, phone, mobile);
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			return api.addContact (getMatrixId(), firstName, lastName, email, home, phone, mobile);
		}
	}

	public MatrixContact updateContact (String contactId, String firstName, String lastName, String email, String home, String phone, String mobile) throws IOException, AldeVexException
	{
		MatrixHttpApi api = new MatrixHttpApi();

		try
		{
			return api.updateContact (contactId, firstName, lastName, email, home, phone, mobile);
		}
		catch (AldeVexException e)
		{
			handleApiException (api, e);
			//	re-try
			return api.updateContact (contactId, firstName, lastName, email, home, phone, mobile);
		}
	}

	//	Helpers

	private boolean reauthenticate (MatrixHttpApi api) throws IOException, AldeVexException
	{
		// Returns false with no request when either saved value is empty. When both are present,
		// login signals failure by throwing, so true is returned once login returns, whatever it
		// returned.
		String username = CredentialStore.getSavedUsername();
		String password = CredentialStore.getInstance().getPassword();
		Logger.debug ("Login: " + username);

		if (! TextUtils.isEmpty (username) && ! TextUtils.isEmpty (password))
		{
			//	automatic login for the last user
			api.login (username, password);
			Logger.debug ("Automatic re-authentication was successful!");
			return true;
		}

		return false;
	}

	/**
	 * Only UnauthorizedException or ServerException with saved credentials gives true; every other
	 * case rethrows the original exception, so this never returns false.
	 */
	private boolean handleApiException (MatrixHttpApi api, AldeVexException ex) throws AldeVexException, IOException
	{
		if (ex instanceof UnauthorizedException || ex instanceof ServerException)
		{
			if (reauthenticate (api))
			{
				return true;
			}
		}

		throw ex;
	}
}
