/*
 * Presents a dialog for choosing a chat contact, with tabs for device contacts and for contacts
 * from ChatService, plus a search box that narrows every tab built so far. onCreate loads and
 * sorts the ChatService list and loads the device contacts. createDialogView then builds a
 * ContactsPagerAdapter whose pages are ListViews backed by ContactsAdapter and cached by position.
 * Typing in the search field runs a ContactFilterTask for each cached page off the main thread and
 * feeds the result back through FilterCallback. Tapping a real contact posts a ContactSelected
 * ChatContactEvent carrying shared-element pairs; header and placeholder rows are ignored.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ContactsHelper;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewFinder;
import com.aldevex.widgets.CustomFontEditText;
import com.aldevex.widgets.MultiAvatarView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ChatContactsListFragment extends BaseDialogFragment {
    public static final String TAG = ChatContactsListFragment.class.getSimpleName();

    /**
     * The conversation is stored under "selectedConversation" and is read back only when a contact
     * is tapped, so it can ride along in the posted event.
     */
    public static ChatContactsListFragment newInstance(ChatConversation conversation) {
        ChatContactsListFragment fragment = new ChatContactsListFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedConversation", conversation);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The pager pages read these lists directly and may append placeholder rows to them.
     */
    protected List<ChatParticipant> phoneContacts;
    protected List<ChatParticipant> hsContacts;
    /**
     * Replaced by createDialogView and reloadContacts. The text watcher and applySearchFilter read
     * this field at run time, so they act on whichever adapter is current.
     */
    protected ContactsPagerAdapter pagerAdapter;
    protected CustomFontEditText searchEdit;
    
    /**
     * Returns whatever list ChatService's shared instance holds; onCreate sorts that list in
     * place.
     */
    private List<ChatParticipant> getHomespotterContacts() {
        return ChatService.getInstance().getContacts();
    }

    /**
     * Sorts in place and ignores case, so "alice" comes before "Bob". A pair with a null entry
     * compares as equal.
     */
    private void sortByName(List<ChatParticipant> contacts) {
        Collections.sort(contacts, new Comparator<ChatParticipant>() {
            @Override
            public int compare(ChatParticipant c1, ChatParticipant c2) {
                if (c1 != null && c2 != null) {
                    return c1.getName().compareToIgnoreCase(c2.getName());
                } else return 0;
            }
        });
    }

    /**
     * Rereads the device contacts and swaps in a fresh pager adapter. This drops the cached pages,
     * and with them any active filter. The ChatService list stays as loaded in onCreate. Does
     * nothing if the fragment has no view.
     */
    public void reloadContacts() {
        if (getView() != null) {
            phoneContacts = ContactsHelper.getContactParticipants(getActivity());
            pagerAdapter = new ContactsPagerAdapter((hsContacts.size() > 0) ? 3 : 2);
            ViewPager contactViewPager = (ViewPager) getView().findViewById(ViewIds.view_pager);
            contactViewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * After a 10 ms delay, reapplies the current search text to the pages built so far. The
     * no-argument Handler posts to the calling thread's looper. Empty text is skipped, so this
     * never clears a filter.
     */
    public void applySearchFilter() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pagerAdapter != null && searchEdit != null) {
                    Editable filterText = searchEdit.getText();
                    if (!TextUtils.isEmpty(filterText)) {
                        pagerAdapter.filterContacts(filterText);
                    }
                }
            }
        }, 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the view is built, because createDialogView sizes the pager from this
        // list; an empty list yields two tabs.
        hsContacts = getHomespotterContacts();
        if (hsContacts.size() > 0) {
            sortByName(hsContacts);
        }

        // Device contacts are read only while attached to an activity; otherwise phoneContacts
        // stays null until reloadContacts runs.
        if (getActivity() != null) {
            phoneContacts = ContactsHelper.getContactParticipants(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // requirePermissions signals a missing READ_CONTACTS grant by throwing
        // PermissionDeniedException. That exception triggers a request with request code 2 against
        // the hosting activity.
        try {
            PermissionHelper.requirePermissions(new String[]{Manifest.permission.READ_CONTACTS});
        } catch (PermissionDeniedException pde) {
            PermissionHelper.requestPermissions(getActivity(), null, 2, Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(LayoutRes.fragment_chat_contacts, parent, false);

        if (dialogView != null) {
            // The pager gets three tabs (All, Phone, MLS) only when ChatService returned contacts,
            // otherwise two. getPageTitle and buildAdapterForPage key off the same positions.
            pagerAdapter = new ContactsPagerAdapter((hsContacts.size() > 0) ? 3 : 2);
            ViewPager contactViewPager = (ViewPager) dialogView.findViewById(ViewIds.view_pager);
            contactViewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = (TabLayout) dialogView.findViewById(ViewIds.sliding_tab_view);
            // The tab labels come from the adapter's getPageTitle.
            tabLayout.setupWithViewPager(contactViewPager);

            searchEdit = (CustomFontEditText) dialogView.findViewById(android.R.id.edit);
            // Every edit refilters the built pages at once. Clearing the text passes an empty
            // sequence, which turns filtering off in each ContactsAdapter.
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    pagerAdapter.filterContacts(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        return dialogView;
    }

    /**
     * Builds one ListView per page on first use and keeps it in pageViews by position. A page
     * scrolled away and back therefore gets the same list and adapter, including its filter state.
     */
    class ContactsPagerAdapter extends PagerAdapter {
        private final int pageCount;
        SparseArray<View> pageViews;

        public ContactsPagerAdapter(int pageCount) {
            this.pageCount = pageCount;
            this.pageViews = new SparseArray<>(this.pageCount);
        }

        @Override
        public int getCount() {

            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object key) {

            return view == key;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view from the container; the cached ListView stays in pageViews
            // for reuse.
            if (container != null && object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns null when there is no activity, because the ListView and the row inflation
            // both use it as their context.
            if (container != null && getActivity() != null) {
                ListView contactListView = (ListView) pageViews.get(position);

                if (contactListView == null) {
                    contactListView = new ListView(getActivity());
                    contactListView.setAdapter(buildAdapterForPage(position));
                    // This inner position shadows the page position: it is the row index within
                    // this page's list.
                    contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            onContactClicked(parent, view, position);
                        }
                    });

                    pageViews.put(position, contactListView);
                }

                // Added to the container on every instantiation, cached or new, which balances the
                // removal in destroyItem.
                container.addView(contactListView, new ListView.LayoutParams(
                        ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));

                return contactListView;
            } else return null;
        }

        /**
         * Page 1 shows device contacts, page 2 ChatService contacts, and page 0 both, each group
         * under a header row. An empty group gets a "No contacts found!" placeholder row. For
         * example, 2 ChatService and 3 device contacts on the three-tab pager give page 0 seven
         * rows: a header, 2 contacts, a header, 3 contacts.
         */
        private ContactsAdapter buildAdapterForPage(int position) {
            ContactsAdapter adapter = new ContactsAdapter();

            if (position == 1) {
                // device contacts
                if (phoneContacts.size() == 0) {
                    // The placeholder is appended to phoneContacts itself, so from then on the
                    // list's size counts that row.
                    phoneContacts.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                }
                adapter.addContacts(phoneContacts);
            } else if (position == 2) {
                // MLS contacts
                if (hsContacts.size() == 0) {
                    hsContacts.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                }
                adapter.addContacts(hsContacts);
            } else {
                // all contacts
                List<ChatParticipant> hsContactList = new ArrayList<>();
                List<ChatParticipant> phoneContactList = new ArrayList<>();

                // With both lists empty, the All page holds a single placeholder row and no
                // headers.
                if (hsContacts.size() == 0 && phoneContacts.size() == 0) {
                    phoneContactList.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                    adapter.addContacts(phoneContactList);
                } else {
                    // The ChatService section appears only on the three-tab pager and comes before
                    // the device section.
                    if (pageCount == 3) {
                        if (hsContacts.size() > 0) {
                            hsContactList.addAll(hsContacts);
                            hsContactList.add(0, new ChatParticipant("HEADER_VIEW", "HOMESPOTTER CONTACTS"));
                            adapter.addContacts(hsContactList);
                        }
                        else if (hsContacts.size() == 0 && phoneContacts.size() > 0) {
                            hsContactList.add(new ChatParticipant("HEADER_VIEW", "HOMESPOTTER CONTACTS"));
                            hsContactList.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                            adapter.addContacts(hsContactList);
                        }
                    }

                    if (phoneContacts.size() > 0) {
                        phoneContactList.addAll(phoneContacts);
                        phoneContactList.add(0, new ChatParticipant("HEADER_VIEW", "YOUR CONTACTS"));
                        adapter.addContacts(phoneContactList);
                    }
                    else {
                        phoneContactList.add(new ChatParticipant("HEADER_VIEW", "YOUR CONTACTS"));
                        phoneContactList.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                        adapter.addContacts(phoneContactList);
                    }
                }
            }

            return adapter;
        }

        /**
         * Header and placeholder rows are recognised by their type string and ignored. For a real
         * contact, the avatar and name views get transition names from string resources and are
         * paired with those names. A ContactSelected event is then posted, carrying the pairs and
         * the conversation from the arguments.
         */
        protected void onContactClicked(AdapterView parent, View clickedView, int position) {
            ChatParticipant contact = (ChatParticipant) parent.getAdapter().getItem(position);

            if (contact != null && !"HEADER_VIEW".equals(contact.getType()) && !"NO_CONTACTS_VIEW".equals(contact.getType())) {
                List<Pair<View, String>> sharedElements = new ArrayList<>();

                View sharedAvatarView = clickedView.findViewById(ViewIds.avatar_container);
                if (sharedAvatarView != null) {
                    String transitionName = getResourceString(StringResources.transition_photo);
                    ViewCompat.setTransitionName(sharedAvatarView, getResourceString(StringResources.transition_photo));
                    sharedElements.add(new Pair<>(sharedAvatarView, transitionName));
                }

                View participantNameView = clickedView.findViewById(ViewIds.contact_names);
                if (participantNameView != null) {
                    String transitionName = getResourceString(StringResources.transition_name);
                    ViewCompat.setTransitionName(participantNameView, getResourceString(StringResources.transition_name));
                    sharedElements.add(new Pair<>(participantNameView, transitionName));
                }

                ChatConversation selectedConversation = getArguments().getParcelable("selectedConversation");
                PushEventBus.post(new ChatContactEvent(contact, selectedConversation, ChatContactEvent.EventType.ContactSelected, sharedElements));
                HsAnalytics.trackCategoryActionLabel("chat", "open contact", "from contact list");
            }
        }

        /**
         * Reaches only pages already built into pageViews. A page instantiated later starts
         * unfiltered until the next text change or applySearchFilter call.
         */
        public void filterContacts(CharSequence filterSearch) {
            for (int i=0; i < pageViews.size(); i++) {
                int position = pageViews.keyAt(i);
                View currentView = pageViews.get(position);

                if (currentView != null && currentView instanceof AbsListView) {
                    ListAdapter currentAdapter = ((AbsListView)currentView).getAdapter();

                    if (currentAdapter != null && currentAdapter instanceof ContactsAdapter) {
                        ((ContactsAdapter)currentAdapter).filterContacts(filterSearch);
                    }
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions match buildAdapterForPage: 0 is all contacts, 1 device contacts, 2
            // ChatService contacts.
            if (position == 0) {
                return "All";
            }
            else if (position == 1) {
                return "Phone";
            }
            else if (position == 2) {
                return "MLS";
            }
            else return "";
        }
    }

    /**
     * Holds every row in allContacts and, while a search is active, the matching subset in
     * filteredContacts. The filtering flag decides which list getCount, getItem and getView read.
     */
    class ContactsAdapter extends BaseAdapter {
        private List<ChatParticipant> allContacts = new ArrayList<>();
        private List<ChatParticipant> filteredContacts;
        private boolean filtering;
        private ContactFilterTask filterTask;

        public ContactsAdapter() {
        }

        /**
         * Appends rather than replaces, which is how the All page stacks its sections. A null or
         * empty list adds nothing but still notifies.
         */
        public void addContacts(List<ChatParticipant> contacts) {
            if (contacts != null && contacts.size() > 0) {
                allContacts.addAll(contacts);
            }
            notifyDataSetChanged();
        }

        /**
         * A null list turns filtering off and shows allContacts again. An empty list keeps
         * filtering on and shows no rows.
         */
        public void setFilteredContacts(List<ChatParticipant> filteredContacts) {
            this.filteredContacts = filteredContacts;
            filtering = (this.filteredContacts != null);
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Must stay in step with getItemViewType, which returns 0 for headers, 1 for contacts
            // and 2 for placeholders. ListView recycles a view only into a row of the same type.
            return 3;
        }

        @Override
        public int getCount() {
            return (filtering) ? filteredContacts.size() : allContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            ChatParticipant contact = getContact(position);
            if (contact != null) {
                if ("HEADER_VIEW".equals(contact.getType())) {
                    return 0;
                }
                else if ("NO_CONTACTS_VIEW".equals(contact.getType())) {
                    return 2;
                }
                else return 1;
            }
            else return 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int viewType = getItemViewType(position);

            // A recycled view already matches viewType, because recycling is per view type, so
            // only new views need inflating by type.
            if (view == null) {
                if (viewType == 0) {
                    view = LayoutInflater.from(getActivity()).inflate(LayoutRes.list_chat_contact_header, parent, false);
                } else if (viewType == 2) {
                    view = LayoutInflater.from(getActivity()).inflate(LayoutRes.list_chat_no_contacts, parent, false);
                } else {
                    view = LayoutInflater.from(getActivity()).inflate(LayoutRes.list_chat_contact, parent, false);
                }
            }

            // All three layouts are bound the same way. Any of text1, contact_names or
            // avatar_container that a layout lacks is skipped by the null checks.
            ChatParticipant contact = getContact(position);
            TextView contactName = (TextView) ViewFinder.findView(view, android.R.id.text1);
            if (contactName != null) {
                contactName.setText(contact.getName());
            }

            TextView contactNames = (TextView)ViewFinder.findView(view, ViewIds.contact_names);
            if (contactNames != null) {
                contactNames.setText(contact.getName());
            }

            // MultiAvatarView takes a list, so the single avatar URL is wrapped in a one-element
            // list.
            List<String> avatarUrls = new ArrayList<>();
            avatarUrls.add(contact.getAvatarUrl());

            MultiAvatarView avatarImage = (MultiAvatarView) ViewFinder.findView(view, ViewIds.avatar_container);
            if (avatarImage != null) {
                avatarImage.setAvatarUrls(avatarUrls);
            }

            return view;
        }

        /**
         * Any pending task is cancelled first, and AsyncTask skips onPostExecute for a cancelled
         * task. An older, slower search therefore cannot overwrite a newer result.
         */
        public void filterContacts(CharSequence filterSearch) {
            if (filterTask != null) {
                filterTask.cancel(true);
            }

            if (filterSearch.length() == 0) {
                setFilteredContacts(null);
            } else {
                // The task keeps a reference to allContacts rather than its own list, so it scans
                // whatever rows the page holds when it runs.
                filterTask = new ContactFilterTask(allContacts, new FilterCallback() {
                    @Override
                    public void onResult(List<ChatParticipant> results) {
                        setFilteredContacts(results);
                    }
                });
                filterTask.execute(filterSearch);
            }
        }

        private ChatParticipant getContact(int position) {
            return (filtering) ? filteredContacts.get(position) : allContacts.get(position);
        }
    }

    /**
     * doInBackground filters off the main thread. onPostExecute then hands the list to the
     * callback on the main thread, where the adapter can be updated.
     */
    class ContactFilterTask extends AsyncTask<CharSequence, Void, List<ChatParticipant>> {
        private List<ChatParticipant> contacts;
        private FilterCallback callback;

        public ContactFilterTask(List<ChatParticipant> contacts, FilterCallback callback) {
            this.contacts = contacts;
            this.callback = callback;
        }

        @Override
        protected List<ChatParticipant> doInBackground(CharSequence... params) {
            // Comes back empty, not null, when there is nothing to scan, so the adapter stays in
            // filtering mode with zero rows.
            List<ChatParticipant> filtered = new LinkedList<>();

            if (contacts != null && params != null && params.length > 0) {
                // Matching is a case-insensitive substring test: filter "an" keeps "Dana" because
                // "dana" contains "an". Header rows are left out of the results, so matches appear
                // without section headings.
                String filter = params[0].toString().toLowerCase();

                for (ChatParticipant participant : contacts) {
                    if (!"HEADER_VIEW".equals(participant.getType())) {
                        String participantName = participant.getName().toLowerCase();
                        if (participantName.contains(filter)) {
                            filtered.add(participant);
                        }
                    }
                }
            }
            return filtered;
        }

        @Override
        protected void onPostExecute(List<ChatParticipant> results) {
            if (callback != null) {
                callback.onResult(results);
            }
        }
    }

    /**
     * Lets a ContactFilterTask report its results to the ContactsAdapter that started it.
     */
    protected interface FilterCallback {
        void onResult(List<ChatParticipant> results);
    }
}
