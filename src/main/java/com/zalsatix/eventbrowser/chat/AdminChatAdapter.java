/*
 * Collects private moderator messages and shows them in a popup dialog. The adapter backs the
 * dialog's own RecyclerView, which the constructor builds once. addMessage filters incoming chat
 * messages. For each message kept, it moves to the UI thread, shows the dialog, appends the
 * message, refreshes the list and scrolls to the newest entry. Each row is a one-line text item
 * drawn in black.
 */
package com.zalsatix.eventbrowser.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsatix.eventbrowser.R;

import java.util.ArrayList;

public class AdminChatAdapter extends RecyclerView.Adapter
{
	/**
	 * Holds only messages that passed the moderator filter in addMessage; they are appended only
	 * on the UI thread.
	 */
	ArrayList<ChatMessage> messages = new ArrayList<>();
	Activity activity;
	AlertDialog alertDialog;
	LinearLayout linearLayout;
	RecyclerView listMessagesView;

	public AdminChatAdapter(Activity activity)
	{
		this.activity = activity;
		// Must run in the constructor, because it sets listMessagesView and alertDialog, which
		// addMessage uses.
		setAlertDialogForAdminMessages();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The root of simple_list_item_1 is a TextView, which the cast below and MessageWrapper
		// rely on.
		View view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
		int blackColor = ContextCompat.getColor(parent.getContext(), R.color.black);
		((TextView) view).setTextColor(blackColor);
		return new MessageWrapper(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		((MessageWrapper) holder).setMessageText(messages.get(position).getPayload());
	}

	@Override
	public int getItemCount()
	{
		return messages.size();
	}

	public void addMessage(final ChatMessage chatMessage)
	{
		// A message is kept only when its sender starts with "moderator - " and it is not public;
		// every other message is ignored. For example, sender "moderator - 1" with isPublic false
		// is shown.
		if (chatMessage.getSender().startsWith("moderator - ") && !chatMessage.isPublic())
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.e("messageFromAdmin", chatMessage.toString());
					alertDialog.show();
					// The list is changed on the UI thread, alongside notifyDataSetChanged, so the
					// RecyclerView never sees data change off the main thread.
					messages.add(chatMessage);
					notifyDataSetChanged();
					// Scrolls to index size - 1, which is at least 0 because a message was just
					// added.
					listMessagesView.scrollToPosition(messages.size() - 1);
				}
			});
	}

	private void setAlertDialogForAdminMessages()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppSpecializedDialogs);
		// Inflated with no parent, because the dialog supplies the container through setView.
		LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.chat_admin_messages, null);
		listMessagesView = (RecyclerView) dialogLayout.findViewById(R.id.recycler_view_123);
		listMessagesView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
		// The adapter attaches itself to the dialog's list, so the dialog shows this adapter's
		// messages.
		listMessagesView.setAdapter(this);
		builder.setView(dialogLayout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK only hides the dialog; the dialog and its messages are kept and shown again
				// with the next moderator message.
				alertDialog.dismiss();
			}
		});

		alertDialog = builder.create();
	}


	private class MessageWrapper extends RecyclerView.ViewHolder
	{
		private TextView messageText;

		public MessageWrapper(View item)
		{
			super(item);
			messageText = (TextView) item;
		}

		public void setMessageText(String text)
		{
			messageText.setText(text);
		}
	}
}
