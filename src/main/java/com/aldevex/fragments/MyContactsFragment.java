/*
 * Shows the user's contacts in a list dialog: ContactsLoadTask fetches them off the main thread
 * through MraApiRouter and ContactsAdapter holds them. Tapping a row either posts the stored
 * SaveToEvent back with the contact id, or runs ContactDetailTask, which saves the contact and
 * then opens ContactDetailsFragment. The loaded list and error are kept through setRetrievedList
 * and setException, so onCreate can reuse them after recreation instead of loading again. onStop
 * cancels both tasks and onStart restarts a cancelled load. The factory arguments decide whether
 * the header shows, whether the fragment is read-only and whether the add button appears.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.contacts.ContactCache;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

public class MyContactsFragment extends BaseApiDialogFragment<IMraContact> {

	/**
	 * Serves as the dialog tag and as the key showContactDetails uses to find the list fragment.
	 */
	public static final String TAG = MyContactsFragment.class.getSimpleName();

	/**
	 * Argument key for the SaveToEvent; when it is present, row taps answer that event instead of
	 * opening details.
	 */
	private static final String EXTRA_SAVE_EVENT = "save_to_event";

	private View addContactButton;
	protected ContactsAdapter adapter;
    private SaveToEvent saveToEvent;
    /**
     * Copied from the read_only argument in createDialogView and passed on to
     * ContactDetailsFragment; it stays false until the view is built.
     */
    private boolean readOnly;

	/**
	 * Non-null while a load is pending or after onStop cancelled it; onPostExecute sets it back to
	 * null, which onStart reads as nothing to restart.
	 */
	protected ContactsLoadTask loadTask;
	private ContactDetailTask detailTask;

	/**
	 * Backs the list with a local copy of contacts; setContacts replaces the rows already shown.
	 */
	class ContactsAdapter extends BaseApiAdapter {

		private List<IMraContact> contacts = new ArrayList<IMraContact>();

		public ContactsAdapter() {
			super(MyContactsFragment.this.getActivity());
		}

		/**
		 * Replaces the rows with every item of the given list, so a null list throws here.
		 */
		public void setContacts(List<IMraContact> filters) {
			contacts.clear();
			contacts.addAll(filters);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled: a view is inflated only when the ListView has none to reuse,
				// and text1 is set again every time so a recycled row never keeps an old name.
				convertView = inflater.inflate(LayoutRes.list_generic_loadable_item, parent, false);
			}
			if (convertView != null) {
				TextView text = (TextView) convertView.findViewById(android.R.id.text1);
				if (text != null) {
					text.setText(contacts.get(position).getDisplayName());
				}
			}
			return convertView;
		}

		public void addOrUpdateContact(IMraContact contact) {
			// Matching uses the contact's equals. A contact equal to one already in the list
			// replaces it at the same index and leaves the cache alone. Only a new contact is
			// appended, and then the whole list is written to ContactCache.
			if (!contacts.contains(contact)) {
				contacts.add(contact);
				ContactCache.store(contacts);
			} else {
				int index = contacts.indexOf(contact);
				contacts.set(index, contact);
			}
		}
	};

	/**
	 * True only when arguments exist, read_only is false and the router has the remote API on; a
	 * fragment built without arguments, or by newInstanceFromEvent, can never edit.
	 */
	public boolean canEditContacts() {
		return getArguments() != null
		        && getArguments().getBoolean("read_only", false) == false 
		        && MraApiRouter.getInstance().isRemoteApiEnabled();
	}

	/**
	 * Builds the picker used to answer a SaveToEvent: the header is hidden and read_only keeps the
	 * add button off.
	 */
	public static MyContactsFragment newInstanceFromEvent(SaveToEvent event) {
		MyContactsFragment fragment = new MyContactsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", true);
        args.putBoolean("read_only", true);
        args.putParcelable(EXTRA_SAVE_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    public static MyContactsFragment newInstance(boolean readOnly) {
        return newInstanceWithOptions(false, readOnly);
    }

    /**
     * For example newInstance(true) gives hide_header false and read_only true.
     */
    public static MyContactsFragment newInstanceWithOptions(boolean hideHeader, boolean readOnly) {
        MyContactsFragment fragment = new MyContactsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", hideHeader);
        args.putBoolean("read_only", readOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getDefaultThemeId() {
		return ViewIds.user_account_fragment_container;
	}

	@Override
	public int getTitleResId() {
		return StringResources.my_contacts;
	}

	@Override
	public void openContacts() {
		showAuthDialog(this);
	}

	@Override
	public void finishSelection() {
        // Posts the default menu choice on the bus; the dialog is closed only when it is shown as
        // an alert dialog.
        PushEventBus.post(ContactMenuOption.SELECT_DEFAULT);
		if (isAlertDialog()) {
			closeDialog();
        }
    }

    /**
     * Toggle visibility of the "add contact" button.
     * Automatically disables in read-only scenarios (e.g. SaveToEvent)
     *
     * @param isTrue whether the button should be shown
     */
    protected void setAddButtonVisible(boolean isTrue) {
        if (addContactButton != null && canEditContacts()) {
            if (addContactButton instanceof FloatingActionButton) {
                if (isTrue) {
                    ((FloatingActionButton) addContactButton).show();
                } else {
                    ((FloatingActionButton) addContactButton).hide();
                }
            } else {
                addContactButton.setVisibility(isTrue ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), "mls contacts");
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ContactsAdapter();
		// After recreation a saved list is reused as it is. With no saved list, handleError(true)
		// is asked first and a reload follows only when it returns false. A fresh fragment always
		// loads.
		if (savedInstanceState != null) {
			List<IMraContact> list = getRetrievedList();
			if (list != null) {
				adapter.setContacts(list);
			} else {
				if(!handleError(true)) {
					loadContacts();
				}
			}
		} else {
			loadContacts();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled is started again; a finished load has set loadTask to null,
		// so it is not repeated.
		if (loadTask != null && loadTask.isCancelled()) {
			loadContacts();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no list or details
		// are applied after the fragment stops.
		TaskUtils.cancelIfRunning(loadTask, true);
		TaskUtils.cancelIfRunning(detailTask, true);
	}

	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.fragment_my_contacts, container, false);
		if (rootView != null) {
		    boolean isHideHeader = false;
			Bundle args = getArguments();
			if (args != null) {
				// Arguments are read here rather than in onCreate, so readOnly and saveToEvent are
				// set only once the view is built.
				readOnly = args.getBoolean("read_only", false);
                isHideHeader = args.getBoolean("hide_header", false);
                saveToEvent = args.getParcelable(EXTRA_SAVE_EVENT);
			}
			View titleView = rootView.findViewById(ViewIds.my_contacts_title);
			if (titleView != null) {
                titleView.setVisibility(isHideHeader ? View.GONE : View.VISIBLE);
            }

			addContactButton = rootView.findViewById(ViewIds.btn_add_contact);
			// The listener is attached only when canEditContacts holds, so in read-only mode the
			// button does nothing.
			if (addContactButton != null && canEditContacts()) {
				addContactButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EditContactFragment editContact = EditContactFragment.newInstance((IMraContact) null);
                        FragmentNavigator.showDialogWithTransition(getFragmentManager(), editContact);
					}
				});
			}
			
			// Add adapter list
			ListView list = (ListView) rootView.findViewById(android.R.id.list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// pendingRequest holds the last tapped position, so tapping the same row again
					// is ignored until another row is tapped.
					if (pendingRequest != pos) {
						pendingRequest = pos;
						onContactSelected(view, (IMraContact) parent.getAdapter().getItem(pos));
					}

				}

			});
			// A load still pending when the view is rebuilt shows the loading state; otherwise a
			// list kept from an earlier load shows the add button straight away.
			if (TaskUtils.cancelIfRunning(loadTask, false)) {
				setAddButtonVisible(false);
				setLoadingVisible(true);
			} else if (getRetrievedList() != null) {
				setAddButtonVisible(true);
			}

		}
		return rootView;
	}

	public void updateAdapterContact(IMraContact contact) {
		if (adapter != null) {
			adapter.addOrUpdateContact(contact);
		}
	}

	protected void onContactSelected(View view, IMraContact contact) {
        // With a SaveToEvent the tap only posts that event and nothing is saved or opened.
        // Otherwise any earlier detail task is cancelled first, so only the latest tap opens
        // details.
        if (saveToEvent != null) {
            saveToEvent.setType(4);
            saveToEvent.setMessage(contact.getId());
            PushEventBus.post(saveToEvent);
        } else {
            TaskUtils.cancelIfRunning(detailTask, true);
            detailTask = new ContactDetailTask(view);
            detailTask.execute(contact);
        }
    }

    protected void showContactDetails(IMraContact contact, boolean isAnalyticEvent) {
        // Set current contact
        FragmentManager manager = getFragmentManager();
        // The fragment registered under TAG, which may be this one, gets the contact added or
        // replaced before the details open.
        MyContactsFragment listFragment = (MyContactsFragment) FragmentNavigator.findFragment(manager, MyContactsFragment.TAG);
        if (listFragment != null) {
            listFragment.updateAdapterContact(contact);
        }

		// Show contact detail
		ContactDetailsFragment contactDetail = ContactDetailsFragment.newInstance(contact, readOnly);
        FragmentNavigator.showDialogWithTransition(manager, contactDetail);

        // Analytics fire only for taps, where ContactDetailTask passes true; details opened
        // automatically after a load pass false.
        if (isAnalyticEvent) {
            HsAnalytics.trackCategoryActionLabel("mls integration", "view contact", "from mls menu");
			HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect MLS Contact Profile Opened"));
		}
	}

	/**
	 * Saves the tapped contact through MraApiRouter off the main thread and shows progress on the
	 * tapped row's view while it runs.
	 */
	class ContactDetailTask extends AsyncTask<IMraContact, Void, Exception> {

		private View anchorView;
		private IMraContact contact;

		public ContactDetailTask(View view) {
			super();
			anchorView = view;
		}
		
		@Override
		protected Exception doInBackground(IMraContact... params) {
			contact = params[0];
			try {
				contact = MraApiRouter.getInstance().saveContact(params[0]);
				return null;
			} catch (Exception e) {
				// Errors are returned rather than thrown, so they reach onPostExecute on the main
				// thread.
				return e;
			}
		}
		
		@Override
		public void onPostExecute(Exception e) {
			setProgressVisible(anchorView, false);
			handleException(e);
			// After a failure contact is still the tapped one, and that is handed to
			// showContactDetails.
			showContactDetails(contact, true);
		}
		
		@Override
		public void onPreExecute() {
			setProgressVisible(anchorView, true);
		}
		
		@Override
		public void onCancelled(Exception e) {
			setProgressVisible(anchorView, false);
		}
	}

	@Override
	public String getDialogTag() {
        return TAG;
    }

	class ContactsLoadTask extends AsyncTask<Void, Void, Exception> {

		private List<IMraContact> contacts;

		@Override
		protected Exception doInBackground(Void... params) {
		    try {
				// If getContacts throws, contacts stays null.
				contacts = MraApiRouter.getInstance().getContacts();
				return null;
			} catch (Exception e) {
				return e;
			}
		}
		
		@Override
		protected void onPreExecute() {
			setAddButtonVisible(false);
			setLoadingVisible(true);
		}

		@Override
		protected void onPostExecute(Exception e) {
			setLoadingVisible(false);
			handleException(e);
			if (e == null) {
				adapter.setContacts(contacts);
				// A null or empty result shows the empty-list view. On failure the adapter is not
				// touched, since setContacts would throw on null.
				setEmptyListVisible(contacts == null || contacts.size() == 0);
                setAddButtonVisible(true);

				// The router can hold one contact to open as soon as the list loads. It is shown
				// only if the fragment is visible, and it is cleared below whatever the outcome,
				// so it is never opened twice.
				IMraContact contact = MraApiRouter.getInstance().getContact();
				if (contact != null) {
					if (isVisible()) {
						showContactDetails(contact, false);
					}
				}
			}

			MraApiRouter.getInstance().setContact(null);
			
			// Save state
			setException(e);
			// Stored for onCreate to reuse after recreation; after a failure the list is null, so
			// recreation goes through handleError.
			setRetrievedList(contacts);
			loadTask = null;
		}
		
	}

	@Override
	public void refresh() {
		loadContacts();
	}

	protected void loadContacts() {
		// Each call starts a new task and replaces loadTask; refresh and onStart both come here.
		loadTask = new ContactsLoadTask();
		loadTask.execute();
	}

}
