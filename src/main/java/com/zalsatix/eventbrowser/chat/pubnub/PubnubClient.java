/*
 * Binder that a client bound to PubnubService gets back, giving it typed calls on the service.
 * Each method hands its arguments straight to one service method and returns that method's result,
 * keeping no state of its own.
 */
package com.zalsatix.eventbrowser.chat.pubnub;

import android.os.Binder;

import com.zalsatix.eventbrowser.chat.ChatMessage;

import org.json.JSONObject;

/**
 * The binder that PubnubService hands to its clients. Every call goes to the service, which owns
 * the single PubNub client of the process.
 */
public class PubnubClient extends Binder {
    /**
     * Final, so this binder stays tied to the service that built it.
     */
    private final PubnubService pubnubService;

    public PubnubClient(PubnubService pubnubService) {
        this.pubnubService = pubnubService;
    }

    public void subscribe(String channel, IliPubNubListener iliPubNubListener) {
        pubnubService.subscribe(channel, iliPubNubListener);
    }

    public void unsubscribe(String channel, IliPubNubListener iliPubNubListener) {
        pubnubService.unsubscribe(channel, iliPubNubListener);
    }

    public void publish(ChatMessage chatMessage, String channel, IliPubNubListener.OnPublishMessage onPublishMessage) {
        pubnubService.publish(chatMessage, channel, onPublishMessage);
    }

    public void fetchHistory(String channel, IliPubNubListener iliPubNubListener) {
        pubnubService.fetchHistory(channel, iliPubNubListener);
    }

    public void fetchOnlineUsers(String channel, boolean showDialog, IliPubNubListener.OnFetchOnlineUsers onFetchOnlineUsers) {
        // Forwards to the service's hereNow, and the showDialog flag is only passed along.
        pubnubService.hereNow(channel, showDialog, onFetchOnlineUsers);
    }

    public void setUserState(String channel, JSONObject state) {
        pubnubService.setUserState(channel, state);
    }

    public void getUserState(String channel, String user, IliPubNubListener.OnPresenceState onPresenceState) {
        // The answer comes through onPresenceState, or its onError.
        pubnubService.getPresenceState(channel, user, onPresenceState);
    }

    public boolean isSubscribedToChannel(String channel) {
        return pubnubService.isSubscribedToChannel(channel);
    }

    public String getUuid() {
        return pubnubService.getUuid();
    }

    public void destroyPubnubInstance() {
        // Acts on the service, not on this binder, so it affects every caller bound to the same
        // service.
        pubnubService.destroyPubnub();
    }
}
