/*
 * Feeds a RecyclerView row of chat avatars from a list that mixes real conversations with
 * placeholder entries. A placeholder at index 0 is labelled "New", while placeholders further
 * along show a count badge and are made unclickable. updateConversations rebuilds the list in
 * place and, outside filtering, sends targeted change notifications. Tapping a clickable row posts
 * a ChatListEvent for the conversation at that position through PushEventBus.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.PushEventBus;

import java.util.ArrayList;
import java.util.List;

public class ChatConversationAdapter extends RecyclerView.Adapter<ChatConversationAdapter.ChatViewHolder>
{
	LayoutInflater inflater;
	/**
	 * Backing list shared with the view holders' click listeners and returned by getConversations,
	 * so clicks read its current contents.
	 */
	List<ChatConversation> conversations;
	boolean loaded;

	public ChatConversationAdapter(Context context)
	{
		this.inflater = LayoutInflater.from(context);
		this.conversations = new ArrayList<>();

		// Two placeholders are shown before data arrives: index 0 binds as "New" and index 1 as a
		// badge row.
		ChatConversation placeHolder = new ChatConversation();
		placeHolder.setIsPlaceHolderConversation( true );

		conversations.add(placeHolder);

		placeHolder = new ChatConversation();
		placeHolder.setIsPlaceHolderConversation( true );

		conversations.add(placeHolder);
	}

	/**
	 * When filtering is false, the result is one leading placeholder followed by
	 * updatedConversations. When it is true, only the given conversations remain and no
	 * notification is sent here.
	 */
	public void updateConversations(List<ChatConversation> updatedConversations, boolean filtering)
	{
		conversations.clear();

		if (!filtering)
		{
			ChatConversation placeHolder = new ChatConversation();
			placeHolder.setIsPlaceHolderConversation( true );

			conversations.add(placeHolder);
		}

		conversations.addAll(updatedConversations);

		// The notifications describe the change from the constructor's two placeholder rows. With
		// 3 conversations the list grows from 2 to 4 rows, so row 1 changes and 2 rows are
		// inserted from index 2. With none it shrinks to 1 row, so row 1 is removed.
		if (!filtering)
		{
			if (updatedConversations.size() == 0)
			{
				notifyItemRemoved(1);
			}
			else
			{
				// The second placeholder becomes the first conversation; the others are new rows.
				notifyItemChanged(1);
				notifyItemRangeInserted(2, updatedConversations.size() - 1);
			}
		}

		loaded = true;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	@Override
	public int getItemCount()
	{
		return conversations != null ? conversations.size() : 0;
	}

	@Override
	public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(LayoutRes.list_details_chat_avatar, parent, false);

		return new ChatViewHolder(view);
	}

	public List<ChatConversation> getConversations()
	{
		return conversations;
	}

	@Override
	public void onBindViewHolder(ChatConversationAdapter.ChatViewHolder holder, int position)
	{
		ChatConversation conversation = conversations.get(position);
		// The badge appears only on placeholders past index 0, and those rows cannot be clicked.
		boolean showCountBadge = conversation.isPlaceholderConversation() && position > 0;

		holder.avatar.bindConversation(conversation, showCountBadge);
		holder.itemView.setClickable( !showCountBadge );

		// Placeholders past index 0 keep an empty title. So does a real conversation at index 0,
		// which happens when filtering drops the leading placeholder.
		String title = "";

		if (position == 0 && conversation.isPlaceholderConversation())
		{
			title = "New";
		}
		else if (position > 0 && !conversation.isPlaceholderConversation())
		{
			// More than one recipient labels the row "Group"; otherwise the single recipient's
			// display name is used.
			if (conversation.getRecipients().size() > 1)
			{
				title = "Group";
			}
			else
			{
				ChatParticipant participant = (ChatParticipant)conversation.getRecipients().iterator().next();

				title = participant.getDisplayName();
			}
		}

		holder.title.setText(title);
	}

	public class ChatViewHolder extends RecyclerView.ViewHolder
	{
		public ChatAvatarWidget avatar;
		public TextView title;

		public ChatViewHolder(View itemView)
		{
			super(itemView);

			itemView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// NO_POSITION is skipped because the holder may be mid-removal or not yet
					// bound to an adapter slot.
					if (getAdapterPosition() != RecyclerView.NO_POSITION)
					{
						PushEventBus.post(new ChatListEvent(conversations.get(getAdapterPosition()), false));
					}
				}
			} );

			avatar = (ChatAvatarWidget)itemView.findViewById(ViewIds.avatar);
			title = (TextView)itemView.findViewById(ViewIds.title);
		}
	}
}
