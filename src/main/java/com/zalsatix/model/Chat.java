package com.zalsatix.model;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;

/**
 * A chat room; its id is also the chat channel.
 */
@SuppressWarnings("serial")
public class Chat implements Model {
	private String _id;
	private boolean privateChat;
	/**
	 * Null means the server did not send the flag.
	 */
	private Boolean chattersCount;

	private Node node;

	/**
	 * Leaves chattersCount null, so the count is shown until setShowChattersCount says otherwise.
	 */
	public Chat(String id, boolean privateChat) {
		this._id = id;
		this.privateChat = privateChat;
	}

	public String get_id() {
		return _id;
	}

	/**
	 * The same value as get_id. Changing the id also changes the channel.
	 */
	public String getChannel() {
		return _id;
	}

	public boolean getIsPrivateChatAvailable() {
		return privateChat;
	}

	/**
	 * A missing chattersCount defaults to true, as in LiveStream.
	 */
	public Boolean getShowChattersCount() {
		return chattersCount == null ? true : chattersCount;
	}

	public void setShowChattersCount(Boolean showChattersCount) {
		this.chattersCount = showChattersCount;
	}

	@Override
	public String toString() {
		return "CHAT: " + _id;
	}

	@Override
	public void scaleImages() {
		// a chat has no images
	}

	@Override
	public void setNode(Node node) {
		this.node = node;
	}

	@Override
	public Node getNode() {
		return node;
	}
}
