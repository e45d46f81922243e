/*
 * Backs a BaseAdapter list with its own copy of a set of chat conversations. It inflates the chat
 * contact row layout and fills each row with the conversation title as seen by the current
 * participant, its timestamp, and the other participants' avatars.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.ViewFinder;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter
{
  private Context context;
  private List<ChatConversation> conversations;
  private ChatParticipant currentParticipant;

  public ContactsListAdapter(Context context, ChatParticipant currentParticipant, List<ChatConversation> conversations)
  {
    this.context = context;
    this.currentParticipant = currentParticipant;
    // Copies into a separate ArrayList, so later additions or removals on the caller's list do not
    // change this adapter; a null or empty list gives zero rows.
    this.conversations = new ArrayList<>();
    if (conversations != null && conversations.size() > 0) {
      this.conversations.addAll(conversations);
    }
  }

  @Override
  public int getCount() {
    return conversations.size();
  }

  @Override
  public Object getItem(int i) {
    return conversations.get(i);
  }

  @Override
  public long getItemId(int i) {
    // Every row reports id 0, so ids cannot tell items apart.
    return 0;
  }

  @Override
  public View getView(int i, View existingView, ViewGroup parent) {
    //if no existing view, create one!
    if(existingView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      existingView = inflater.inflate(LayoutRes.list_chat_contact, parent, false);
    }

    //set the values for this list item output
    ChatConversation chat = conversations.get(i);
    // A recycled row keeps its old views, so every field below is overwritten on each bind; a
    // missing title or timestamp view is skipped.
    TextView contactText = (TextView)ViewFinder.find(existingView, ViewIds.contact_names);
    if(contactText != null) {
      contactText.setText(chat.getConversationTitle(currentParticipant));
    }

    TextView timestampText = (TextView) ViewFinder.find(existingView, ViewIds.chat_timestamp);
    if(timestampText != null) {
      timestampText.setText(chat.getTimeStamp());
    }

    //populate participant photos
    List<String> participantPortraits = new ArrayList<>();
    // Collects photo URIs of everyone except the current participant (compared with equals) and
    // skips null or empty URIs. For example, three participants where one is the user and one has
    // no photo give a single avatar.
    for(ChatParticipant participant : chat.getParticipants()) {
      if(!participant.equals(currentParticipant)) {
        if(participant.getPhotoUri() != null && !participant.getPhotoUri().isEmpty()) {
          participantPortraits.add(participant.getPhotoUri());
        }
      }
    }
    MultiAvatarView participantView = (MultiAvatarView) ViewFinder.find(existingView, ViewIds.avatar_container);
    participantView.setAvatarUrls(participantPortraits);

    return existingView;
  }
}
