/*
 * Shows one chat participant in a dialog: their name, their avatar and a tappable list of phone
 * numbers. The ChatParticipant and ChatConversation come in through newInstance as fragment
 * arguments, and createDialogView reads them back and fills the views. When a row is tapped, the
 * chosen number is written into the participant and a PhoneSelected ChatContactEvent is posted on
 * PushEventBus. That event is the only way the selection leaves this dialog.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.PushEventBus;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatContactDetailsFragment extends BaseDialogFragment {
    public static final String TAG = ChatContactDetailsFragment.class.getSimpleName();

    /**
     * Both objects travel as Parcelables under the keys "contact" and "conversation".
     * createDialogView and the click listener read them back with the same keys, so the names must
     * stay in step.
     */
    public static ChatContactDetailsFragment newInstance(ChatParticipant contact, ChatConversation conversation) {
        ChatContactDetailsFragment fragment = new ChatContactDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("contact", contact);
        args.putParcelable("conversation", conversation);
        fragment.setArguments(args);

        return fragment;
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
        View dialogView = inflater.inflate(LayoutRes.fragment_chat_contact_details, parent, false);

        // Each view lookup is null-checked, so a layout lacking one of these ids just leaves that
        // part empty. With no arguments, the bare inflated layout is returned.
        if (dialogView != null && getArguments() != null) {
            ChatParticipant contact = getArguments().getParcelable("contact");

            if (contact != null) {
                TextView nameText = (TextView) dialogView.findViewById(ViewIds.contact_name);
                if (nameText != null) {
                    nameText.setText(contact.getName());
                }

                WebImage avatarImage = (WebImage) dialogView.findViewById(ViewIds.contact_avatar);
                if (avatarImage != null) {
                    // A missing avatar URL is passed on as an empty string rather than null.
                    avatarImage.downloadImage((contact.getAvatarUrl() != null) ? contact.getAvatarUrl() : "");
                }

                ListView contactInfoList = (ListView) dialogView.findViewById(ViewIds.contact_info_list);
                if (contactInfoList != null) {
                    // Each row is a map with two keys, "label" and "phone", which the
                    // SimpleAdapter below binds to text1 and text2.
                    List<Map<String, String>> phoneList = new ArrayList<>();

                    // add the participant's primary phone first, if there is one
                    String participantPhone = contact.getPhone();
                    if (participantPhone != null) {
                        Map<String, String> phoneMap = new HashMap<>(2);
                        phoneMap.put("label", getString(StringResources.phone));
                        phoneMap.put("phone", participantPhone);
                        phoneList.add(phoneMap);
                    }

                    // The other numbers follow, each labelled by its map key, and any number equal
                    // to the primary phone is skipped so it is not listed twice. For example,
                    // primary "111" with entries Home→"111" and Work→"222" gives two rows: "111"
                    // under the primary-phone label, then Work "222".
                    for (Map.Entry<String, String> phone : contact.getPhoneNumbers().entrySet()) {
                        if (participantPhone == null || !phone.getValue().equals(participantPhone)) {
                            Map<String, String> phoneMap = new HashMap<>(2);
                            phoneMap.put("label", phone.getKey());
                            phoneMap.put("phone", phone.getValue());
                            phoneList.add(phoneMap);
                        }
                    }

                    // The adapter and click listener are attached only while the fragment has an
                    // activity, which serves as the adapter's context.
                    if (getActivity() != null) {
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), phoneList,
                                LayoutRes.list_chat_contact_detail,
                                new String[]{"label", "phone"},
                                new int[]{android.R.id.text1, android.R.id.text2});
                        contactInfoList.setAdapter(adapter);

                        contactInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The conversation is read from the arguments at tap time. This
                                // event carries no shared-element pairs, hence the null last
                                // argument.
                                ChatConversation conversation = getArguments().getParcelable("conversation");
                                // The tapped row's number becomes the participant's phone, which
                                // the event's handlers add to the conversation.
                                contact.setPhoneNumber(phoneList.get(position).get("phone"));
                                PushEventBus.post(new ChatContactEvent(contact, conversation, ChatContactEvent.EventType.PhoneSelected, null));
                                HsAnalytics.trackCategoryActionLabel("chat", "select contact", "from contact list");
                            }
                        });
                    }
                }
            }
        }

        return dialogView;
    }
}
