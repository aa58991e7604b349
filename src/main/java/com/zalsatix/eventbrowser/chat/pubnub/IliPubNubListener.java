package com.zalsatix.eventbrowser.chat.pubnub;

import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.List;

/**
 * Listener of one subscribed channel, notified by PubSubManager. The nested interfaces are the
 * one-shot callbacks of the single requests that PubnubService makes for a listener.
 */
public interface IliPubNubListener {

    void onPubNubHistoryFetched(List<JsonElement> history);

    void onPubNubError(int code, String error);

    void onPubNubMessageReceived(JsonElement message);

    void onPubNubConnectedAndSubscribed();

    /**
     * userDecoded is the base64-decoded uuid (the nickname) of the user the event is about.
     */
    void onPubNubPresence(int occupancy, String userDecoded, String event);

    interface OnFetchOnlineUsers {
        /**
         * showDialog comes back as it was given to fetchOnlineUsers, so the caller knows whether
         * to show the list.
         */
        void onPubNubOnlineUsersFetched(int occupancy, HashSet<String> users, boolean showDialog);

        void onError(int code, String error);
    }

    interface OnPresenceState {
        /**
         * user is the user whose state was asked for, as given to getUserState.
         */
        void onPresenceState(String user, JsonElement state);

        void onError(int code, String error);
    }

    interface OnPublishMessage {
        void onMessagePublished();

        void onError(int code, String error);
    }
}
