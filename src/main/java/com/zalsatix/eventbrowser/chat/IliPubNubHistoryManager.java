package com.zalsatix.eventbrowser.chat;

import android.util.Log;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide cache of the last HISTORY_COUNT entries per channel, kept while at least one
 * fragment is subscribed. getInstance is not synchronized.
 */
public class IliPubNubHistoryManager {
    private static IliPubNubHistoryManager instance;
    private HashMap<String, List<JsonElement>> channelHistories;
    private HashMap<String, Integer> subscriptionCounters;

    public static final int HISTORY_COUNT = 50;

    public static IliPubNubHistoryManager getInstance(){
        if(instance == null){
            instance = new IliPubNubHistoryManager();
        }

        return instance;
    }

    private IliPubNubHistoryManager(){
        channelHistories = new HashMap<>();
        subscriptionCounters = new HashMap<>();
    }

    /**
     * Notifies the manager that the referenced channel
     * was subscribed to by a fragment
     * @param channel The channel the fragment wants to subscribe to
     */
    synchronized public void subscribed(String channel){
        int times = 1;

        // Counts subscriptions per channel so that the cache is dropped only when the last
        // subscriber leaves.
        if(subscriptionCounters.containsKey(channel)){
            times = subscriptionCounters.get(channel) + 1;
        }

        subscriptionCounters.put(channel, times);
    }

    /**
     * Notifies the manager that the referenced channel
     * was unsubscribed from by a fragment. It will remove
     * the local history cache for this channel if there are
     * no more interested fragments.
     * @param channel The channel the fragment is unsubscribing from
     */
    synchronized public void unsubscribed(String channel){
        // Unsubscribing from a channel that was never subscribed does nothing.
        if(subscriptionCounters.containsKey(channel)){
            int times = subscriptionCounters.get(channel) - 1;

            if(times <= 0) {
                removeFromHistory(channel);
                subscriptionCounters.remove(channel);
            }else{
                subscriptionCounters.put(channel, times);
            }
        }
    }

    synchronized private void removeFromHistory(String channel){
        if(channelHistories.containsKey(channel)) {
            channelHistories.remove(channel);
        }
    }

    /**
     * Gets the initial message history for a certain channel,
     * from the local cache if present, otherwise asynchronously from PubNub.
     * @param channel The channel where we want the history to be fetched
     * @param pubnub PubNub instance that will be used to fetch the history
     * @param listener Callback to be notified when the history is fetched
     */
    synchronized public void fetchHistory(final String channel, PubNub pubnub, final IliPubNubHistoryListener listener){
        // A cached history answers at once on the caller's thread, and the listener receives the
        // cached list itself. A fetched history arrives later on the PubNub callback thread.
        if(channelHistories.containsKey(channel)){
            listener.onPubNubHistoryFetched(channelHistories.get(channel));
            return;
        }

        pubnub.history()
                .channel(channel)
                .count(HISTORY_COUNT)
                .async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult result, PNStatus status) {
                        if (status.isError()) {
                            Log.d(getClass().getSimpleName(),"Error #" + status.getStatusCode() + ": " + status.getErrorData().toString());
                            listener.onPubNubError(status);
                        } else {
                            List<JsonElement> messages = new ArrayList<>();

                            for(PNHistoryItemResult item :result.getMessages()){
                                messages.add(item.getEntry());
                            }

                            // The callback runs outside the method's lock, so it takes the lock
                            // itself; a history whose subscribers all left meanwhile is not cached.
                            synchronized (IliPubNubHistoryManager.this) {
                                if (subscriptionCounters.containsKey(channel)) {
                                    channelHistories.put(channel, messages);
                                }
                            }
                            listener.onPubNubHistoryFetched(messages);
                        }
                    }
                });
    }

    /**
     * Adds a message to the local cache for the history. If there is no
     * cached history for the channel it will be ignored.
     * @param channel The channel the message is from
     * @param message The message we will like to add to the cache
     */
    synchronized public void addMessage(String channel, JsonElement message){
        if(channelHistories.containsKey(channel)){
            List<JsonElement> current = channelHistories.remove(channel);

            // Keeps the list at HISTORY_COUNT by dropping the oldest entry. A fetched list holds
            // at most HISTORY_COUNT entries, so equality is enough here.
            if(current.size() == HISTORY_COUNT){
                current.remove(0);
            }

            current.add(message);

            channelHistories.put(channel, current);
        }
    }

    public interface IliPubNubHistoryListener{
        void onPubNubError(PNStatus errorStatus);
        void onPubNubHistoryFetched(List<JsonElement> messages);
    }
}
