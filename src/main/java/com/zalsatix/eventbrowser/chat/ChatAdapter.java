package com.zalsatix.eventbrowser.chat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Chat;
import com.zalsatix.utils.IliBitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps two parallel lists, data and deleted: for every index, the message sits in at most one of
 * them and the other slot holds null. Deleting or restoring moves a message between the lists at
 * the same index, so indices never shift.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {

    public final static String MODERATOR_PREFIX = "moderator - ";
    public final static String PUBLIC_CHAT_ROOM = "mainChat";

	private static final String TAG = ChatAdapter.class.getName();
	private final Context context;
	private final List<ChatMessage> data;
    private final List<ChatMessage> deleted;
	private final List<ChatMessage> messagesToShow;
    private String roomName = PUBLIC_CHAT_ROOM;
    private WeakReference<BaseChatFragment> chatFragment;
    private Chat chatModel;
	private String nickname = "";
	private int layoutResId;
    private HashSet<String> onlineUsers;
	private Bitmap defaultProfilePicture;
    private boolean newPublicMessages, newPrivateMessages;
    private HashMap<String, ValueAnimator> emoticonNumberAnimations;

	public ChatAdapter(Context context, int layoutResourceId, BaseChatFragment chatFragment, String nickname, Chat chatModel) {
		super(context, layoutResourceId);

		this.layoutResId = layoutResourceId;
		this.context = context;
        this.chatFragment = new WeakReference<>(chatFragment);
		this.nickname = nickname;
        this.chatModel = chatModel;
		// These are synchronized lists, so iterating them needs an explicit lock on the list
		// itself, as the loops below take.
		data = Collections.synchronizedList(new ArrayList<ChatMessage>());
        deleted = Collections.synchronizedList(new ArrayList<ChatMessage>());
		messagesToShow = Collections.synchronizedList(new ArrayList<ChatMessage>());
        for(int i = 0; i < data.size(); i++) {
            deleted.add(null);
        }
		onlineUsers = new HashSet<>();
        emoticonNumberAnimations = new HashMap<>();
        newPublicMessages = false;
        newPrivateMessages = false;

        // The default picture is scaled once here, to 40 dp, and shared by every row.
        int size = IliActivity.dpToPixels(40); // size of profile pic in messages
        defaultProfilePicture = BitmapFactory.decodeResource(IliApplication.getInstance().getResources(), R.drawable.profile);
        defaultProfilePicture = IliBitmapUtils.scale(defaultProfilePicture, size);
	}

    /**
     * Method to set the given nickname of the user
     *
     * @param nickname The String to be set as the nickname
     */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

    /**
     * Method to count messages
     *
     * @return the number of messages shown
     */
	public int getCount() {
		return messagesToShow.size();
	}

    /**
     * Method to set the name of the chat room
     * that the current user is in
     *
     * @param name the name of the chat room to be set
     */
    public void setRoomName(String name) {
        roomName = name;
    }

    /**
     * Getter for the current chat room name
     *
     * @return the name of the chat room
     */
    public String getRoomName() {
        return roomName;
    }

    /**
     * Getter that returns a boolean that tells
     * if the current chat room is the public
     * chat room or if it's the 1 to 1 chat room
     *
     * @return true if public chat room, false if 1 to 1
     */
    public boolean onMainChat() {
        return roomName.equals(PUBLIC_CHAT_ROOM);
    }

    public boolean hasNewPublicMessages() {
        return this.newPublicMessages;
    }

    public boolean hasNewPrivateMessages() {
        return this.newPrivateMessages;
    }

    /**
     * Method that returns which rooms have new messages
     *
     * @return a HashSet of the nicknames that have unread messages
     */
    public HashSet<String> newChatRooms() {
        HashSet<String> rooms = new HashSet<>();

        if(this.data == null)
            return rooms;

        synchronized (this.data)
        {
            // Null slots are deleted messages. A room is the sender of any stored message this
            // user has not yet seen.
            for(ChatMessage message : this.data)
                if(message != null && !message.hasBeenSeen(nickname))
                    rooms.add(message.getSender());
        }

        return rooms;
    }

    /**
     * Method to add a new ChatMessage to the list of messages
     * that are stored in our adapter.
     *
     * @param message ChatMessage containing a message.
     */
	public void addMessage(ChatMessage message) {

        // History-clear, control and history-control messages only change stored messages and are
        // never stored themselves.
        if (message.isClearHistory()) {
            clearHistory();
            return;
        }

        if(message.isControl()) {
            if(message.shouldRemoveControlled()) {
                deleteMessage(message.getControlId());
            } else {
                restoreMessage(message.getControlId());
            }

            return;
        }

        if(message.isHistoryControl()) {
            if(message.shouldRemoveControlledHistory()) {
                deleteMessagesByUser(message.getHistoryControlId(), message.getDate());
            } else {
                restoreMessagesByUser(message.getHistoryControlId(), message.getDate());
            }

            return;
        }

        // Only public messages and private ones sent to or from this user are stored. The null
        // added to deleted keeps both lists the same length.
        if(message.isPublic() || message.getReceiver().equals(nickname) || message.getSender().equals(nickname)) {
            data.add(message);
            deleted.add(null);
        }
	}

    /**
     * Method to help us update our messagesToShow list from the
     * stored messages.
     *
     * If data structures are null, returns without performing any further operations.
     */
	@Override
	public void notifyDataSetChanged() {
        // The flags are reset and recomputed from every stored message, including those not shown
        // in the current room.
        this.newPublicMessages = false;
        this.newPrivateMessages = false;
        messagesToShow.clear();

        if(data == null)
            return;

        synchronized (data)
        {
            for (ChatMessage message : data) {
                if(message == null)
                    continue;

                if(message.isPublic() && this.roomName.equals(PUBLIC_CHAT_ROOM)) {
                    messagesToShow.add(message);
                }
                else if(!message.isPublic() && message.visibleTo(nickname, this.roomName)) {
                    message.markViewed();
                    messagesToShow.add(message);
                }

                if(!message.hasBeenSeen(nickname) && message.isPublic())
                    this.newPublicMessages = true;

                if(!message.hasBeenSeen(nickname) && !message.isPublic())
                    this.newPrivateMessages = true;
            }
        }

        // Called last, so the list view reads the rebuilt messagesToShow.
        super.notifyDataSetChanged();
    }

    /**
     * Method used to properly show the chat message into the chat view,
     * by wrapping its elements into a MessageWrapper structure.
     *
     * @param position Position of the message in the adapter.
     * @param convertView View that can be converted to show the message.
     * @param parent Parent ViewGroup layout in the application.
     * @return The view used to interface with the adapter and show it into
     * 			the application view.
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage currentMessage = messagesToShow.get(position);
        ChatMessage.MessageWrapper wrapper = null;

		if (convertView != null)
			wrapper = (ChatMessage.MessageWrapper) convertView.getTag();

        // try to reuse the existing view
		if (wrapper != null && wrapper.messageId != null && wrapper.messageId.equals(currentMessage.getId())) {
			return convertView;
		}

		if (wrapper != null) {
			// The row is being reused for another message, so the old message's animator must stop
			// writing into these views.
			ValueAnimator emoticonNumberAnimation = emoticonNumberAnimations.get(wrapper.messageId);
			if (emoticonNumberAnimation != null) {
				emoticonNumberAnimation.removeAllUpdateListeners();
            }
		}

        // if we get here, we need a new view as there is not one to reuse
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

			wrapper = new ChatMessage.MessageWrapper(convertView);
            wrapper.sender.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The fragment may already be gone. Returning false leaves the long click
                    // unconsumed.
                    BaseChatFragment chatFragment = ChatAdapter.this.chatFragment.get();
                    if (chatFragment != null && chatModel.getIsPrivateChatAvailable()) {
                        ChatMessage.MessageWrapper holder = (ChatMessage.MessageWrapper) v.getTag();
                        // Moderators are addressed through the shared moderator room, not their
                        // own name.
                        chatFragment.switchRooms(holder.moderator ? MODERATOR_PREFIX : holder.sender.getText().toString());
                        return true;
                    } else {
                        return false;
                    }
                }
            });
		}

		currentMessage.fillWrapper(wrapper, defaultProfilePicture, context);

        if(!this.userIsOnline(currentMessage.getSender()))
        	wrapper.presence.setVisibility(View.INVISIBLE);
        else
        	wrapper.presence.setVisibility(View.VISIBLE);

		// get the value animator object for the message id
        ValueAnimator emoticonNumberAnimation = emoticonNumberAnimations.get(currentMessage.getId());

		// containsKey, not a null check, because a null animator is stored too and still marks the
		// message as already displayed.
		boolean contains = emoticonNumberAnimations.containsKey(currentMessage.getId());

		if (!contains) { // message was never viewed before

			// a request to increase from 0 to numEmoticons is made for this message
            wrapper.animateEmoticon(context);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim);
            animation.setDuration(500);
            convertView.startAnimation(animation);
            emoticonNumberAnimation = wrapper.animateIncreasingNumber(currentMessage.getEmoticonNumber());

			if (emoticonNumberAnimation != null) {
				emoticonNumberAnimation.start();
				wrapper.linkNumberAnimationTo(emoticonNumberAnimation, currentMessage.getEmoticonNumber());
			}

			emoticonNumberAnimations.put(currentMessage.getId(), emoticonNumberAnimation);

		} else if (currentMessage.getEmoticonNumber() > 1) {
			
			// the message was viewed before and we must just show the view with the correct number
			wrapper.linkNumberAnimationTo(emoticonNumberAnimation, currentMessage.getEmoticonNumber());
			
		} else { // message was viewed before and has no emoticon count to show
			wrapper.emoticonCount.setText("");
		}

		return convertView;
	}

    /**
     * Method that returns a correctly ordered String array containing all the users that are currently online
     *
     * @return a String array representing all online users
     */
	public String[] getSortedOnlineUsersForSelectChat() {
		ArrayList<String> alphabetical = new ArrayList<String>(onlineUsers);

		for (int i = 0; i < alphabetical.size(); i++) {
            if (alphabetical.get(i) == null || alphabetical.get(i).equals(nickname)) {
                // After a removal, i is stepped back so the element that shifted into slot i is
                // checked too.
                alphabetical.remove(i--);
            } else if (alphabetical.get(i).startsWith(ChatAdapter.MODERATOR_PREFIX)) { // remove moderators for 1 to 1 chat
                alphabetical.remove(i--);
            } else if (alphabetical.get(i).length() >= 36) {
                alphabetical.remove(i--);
            }
        }

        // Natural String order, so upper case sorts before lower case.
        Collections.sort(alphabetical);

		return alphabetical.toArray(new String[0]);
	}

    /**
     * Returns the live set, not a copy, so callers' changes affect presence.
     */
    public HashSet<String> getOnlineUsersSet() {
        return this.onlineUsers;
    }

    /**
     * Method that sets the internal set of online users.
     *
     * @param onlineUsers HashSet containing the nicknames of users online.
     */
	public void setOnlineUsers(HashSet<String> onlineUsers) {
		// Copied so later changes to the caller's set do not reach the adapter. Null is removed so
		// lookups never match it.
		this.onlineUsers = new HashSet<>(onlineUsers);
		this.onlineUsers.remove(null);
	}

    /**
     * Tells if a user is online.
     *
     * @param user Nickname of user.
     * @return True if in our list of online users, false otherwise.
     */
    private boolean userIsOnline(String user)
	{
    	return onlineUsers.contains(user);
	}
    
	public void userPresence(String user, String action)
	{
        if(user == null)
            return;
        
		// Any action other than leave or timeout counts as the user being online.
		if("join".equals(action) || "state-change".equals(action)){
			onlineUsers.add(user);
		}
		else if("leave".equals(action) || "timeout".equals(action))
		{
			onlineUsers.remove(user);
		}
		else	
			onlineUsers.add(user);
	}

	public void markAsViewed() {

        synchronized (messagesToShow)
        {
            for(ChatMessage message : messagesToShow)
                message.markViewed();
        }
	}

	public void toggleWarningTriangle(ChatMessage message) {
        if(message == null)
            return;

        synchronized (data)
        {
            // Searches from the end, so only the newest equal message is flagged.
            for(int i = data.size() - 1; i >= 0; i--)
                if(message.equals(data.get(i)))
                {
                    data.get(i).signalError();
                    break;
                }
        }
	}

    /**
     * Clears all history.
     */
    public void clearHistory() {
        // Both lists are cleared together so their indices stay aligned.
        data.clear();
        deleted.clear();
    }

    /**
     * Deletes the message with the specified ID and returns it.
     *
     * @param messageId Message ID on a valid format.
     * @return The message that has been found with the given ID,
     * or null if not found.
     */
    public ChatMessage deleteMessage(String messageId) {
        if(messageId == null) {
            return null;
        }

        synchronized (data) {
            // Only the first message with the id is deleted. Null slots are already-deleted
            // messages.
            for(int i = 0; i < data.size(); i++) {
                ChatMessage candidate = data.get(i);
                if(candidate != null && messageId.equals(candidate.getId())) {
                    return deleteMessageAt(i);
                }
            }
        }

        return null;
    }

    /**
     * Restores complete view of a deleted message.
     *
     * @param messageId Message ID on a valid format.
     * @return The message that has been found with the given ID,
     * or null if not found.
     */
    public ChatMessage restoreMessage(String messageId) {
        if(messageId == null) {
            return null;
        }

        // data first, then deleted, as deleteMessageAt takes them, so a delete and a restore never
        // wait on each other
        synchronized (data) {
            for(int i = 0; i < deleted.size(); i++) {
                ChatMessage candidate = deleted.get(i);
                if(candidate != null && messageId.equals(candidate.getId())) {
                    return restoreMessageAt(i);
                }
            }
        }

        return null;
    }

    /**
     * Deletes all messages from a specific user
     * before a specific date.
     *
     * @param nickname User nick to filter for.
     * @param whenTs Timestamp of when is update generated.
     * All messages before this will be deleted.
     */
    public void deleteMessagesByUser(String nickname, double whenTs) {
        if(nickname == null) {
            return;
        }

        // The sender is compared after trimming the given nickname only.
        nickname = nickname.trim();

        synchronized (data) {
            for(int i = 0; i < data.size(); i++) {
                ChatMessage candidate = data.get(i);
                if (candidate == null || !nickname.equals(candidate.getSender())) {
                    continue;
                }

                // Strictly earlier: a message stamped exactly at whenTs is kept. Deleting sets
                // slots to null rather than removing them, so the loop's indices stay valid.
                if(candidate.getDate() < whenTs) {
                    deleteMessageAt(i);
                }
            }
        }
    }

    /**
     * Restores all messages from a specific user
     * before a specific date.
     *
     * @param nickname User nick to filter for.
     * @param whenTs Timestamp of when is update generated.
     * All messages before this will be restored.
     */
    public void restoreMessagesByUser(String nickname, double whenTs) {
        if(nickname == null) {
            return;
        }

        nickname = nickname.trim();

        synchronized (data) {
            for(int i = 0; i < deleted.size(); i++) {
                ChatMessage candidate = deleted.get(i);
                if (candidate == null || !nickname.equals(candidate.getSender())) {
                    continue;
                }

                // Same strict bound as deleteMessagesByUser, so a delete and restore with the same
                // timestamp affect the same messages.
                if(candidate.getDate() < whenTs) {
                    restoreMessageAt(i);
                }
            }
        }
    }

    private ChatMessage deleteMessageAt(int index) {
        // The lock order is always data, then deleted. Both are reentrant for callers that already
        // hold data.
        synchronized (this.data) {
            synchronized (this.deleted) {
                // An empty slot means the message is already deleted, so a repeated delete returns
                // null and changes nothing.
                if(this.data.get(index) == null) {
                    return null;
                }

                this.deleted.set(index, this.data.get(index));
                this.data.set(index, null);

                return this.deleted.get(index);
            }
        }
    }

    private ChatMessage restoreMessageAt(int index) {
        synchronized (this.data) {
            synchronized (this.deleted) {
                // An empty slot means the message is not deleted, so a repeated restore returns
                // null and changes nothing.
                if(this.deleted.get(index) == null) {
                    return null;
                }

                this.data.set(index, this.deleted.get(index));
                this.deleted.set(index, null);

                return this.data.get(index);
            }
        }
    }
}
