package com.zalsatix.eventbrowser.chat.pubnub;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zalsatix.utils.IliHelperMethods;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * This class manages the subscription, the listeners and the message history
 * of a single channel. Its lists are read on the client's threads while screens change them on
 * the UI thread, so they are copy-on-write lists.
 *
 */

public class PubSubManager extends SubscribeCallback {
    /**
     * Cap on the cached history: the first fetch requests this many messages, and addMessage drops
     * the oldest entry once the list holds this many.
     */
    private static final int HISTORY_COUNT = 50;

    /**
     * The states of subscription and history fetching
     */
    private enum State {
        NEW, DONE, PENDING
    }


    /**
     * The type of notification
     */
    private enum NotifyState {
        PRESENCE, MESSAGE, ERROR
    }

    /**
     * Starts as NEW and moves to PENDING when the subscribe request is sent, then to DONE on the
     * connected status for the subscribe operation. Only a failed subscribe sets it back to NEW.
     */
    private State currentSubscriptionState;

    /**
     * Starts as NEW, becomes PENDING while the single history request is in flight, and becomes
     * DONE when the response arrives, whether or not it failed.
     */
    private State currentHistoryState;

    private Gson gson = new Gson();

    /**
     * All the listeners that are waiting for the system to subscribe
     * to the channel
     */
    private List<IliPubNubListener> pendingToBeNotifiedSubscription = new CopyOnWriteArrayList<>();
    /**
     * All the listeners that are subscribed to this channel
     */
    private List<IliPubNubListener> connectedListeners = new CopyOnWriteArrayList<>();
    /**
     * The channel that this object is managing
     */
    private String channelId;

    /**
     * Holds at most HISTORY_COUNT entries, oldest first. It is filled by the history fetch and by
     * live messages, and cleared when the last listener unsubscribes.
     */
    private List<JsonElement> channelHistory = new CopyOnWriteArrayList<>();


    /**
     * All the callbacks waiting until the channels history has
     * been fetched
     */
    private List<IliPubNubListener> pendingHistoryNotify = new CopyOnWriteArrayList<>();

    private PubnubService pubnubService;

    PubSubManager(String channel, PubnubService pubnubService) {
        this.channelId = channel;
        this.currentSubscriptionState = State.NEW;
        this.currentHistoryState = State.NEW;
        this.pubnubService = pubnubService;
    }

    private void setCurrentSubscriptionState(State state) {
        this.currentSubscriptionState = state;
    }

    private void setCurrentHistoryState(State state) {
        this.currentHistoryState = state;
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
        // Every manager listens to the one client, so a status about other channels only is not
        // this manager's.
        if (status.getAffectedChannels() != null && !status.getAffectedChannels().contains(channelId)) {
            return;
        }
        // An error is reported to the connected listeners and to those still waiting on the
        // subscription. A subscribe that failed leaves the state NEW, so the next subscribe call
        // subscribes again.
        if (status.isError()) {
            Log.d(getClass().getSimpleName(), "Error #" +
                    status.getStatusCode() + ": " + status.getErrorData().toString());
            notifyListeners(NotifyState.ERROR, status.getStatusCode(), status.getErrorData().toString());
            for (IliPubNubListener listener : pendingToBeNotifiedSubscription) {
                listener.onPubNubError(status.getStatusCode(), status.getErrorData().toString());
            }
            pendingToBeNotifiedSubscription.clear();
            if (currentSubscriptionState == State.PENDING && status.getOperation() == PNOperationType.PNSubscribeOperation) {
                pubnub.removeListener(this);
                setCurrentSubscriptionState(State.NEW);
            }
        } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
            // Only a connected status for the subscribe operation finishes the subscription. Other
            // success categories leave pending listeners waiting.
            if (status.getOperation() == PNOperationType.PNSubscribeOperation) {
                setCurrentSubscriptionState(State.DONE);
                for(IliPubNubListener listener : pendingToBeNotifiedSubscription) {
                    // Each listener hears about the connection before it is added to
                    // connectedListeners. It therefore receives no message or presence events from
                    // inside its own callback.
                    listener.onPubNubConnectedAndSubscribed();
                    registerListener(listener);
                }
                pendingToBeNotifiedSubscription.clear();
            }
        }
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult message) {
        // The client hands every listener the messages of all its channels.
        if (!channelId.equals(message.getChannel())) {
            return;
        }
        JsonElement jsonMessage = message.getMessage();
        // The message goes into the history before listeners are notified, so a listener that
        // reads the history sees the message it was just given.
        addMessage(jsonMessage);
        Log.e(getClass().getSimpleName(), "Message: " + message.toString());
        notifyListeners(NotifyState.MESSAGE, jsonMessage);
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        if (!channelId.equals(presence.getChannel())) {
            return;
        }
        // The occupancy, uuid and event are passed positionally. notifyListeners casts them in
        // this same order, so changing the order here breaks the PRESENCE branch.
        notifyListeners(NotifyState.PRESENCE, presence.getOccupancy(), presence.getUuid(),
                presence.getEvent());

    }

    public void fetchHistory(PubNub pubnub, final IliPubNubListener iliPubNubListener) {
        switch(currentHistoryState) {
            case NEW:
                // The state is marked PENDING before the request is sent, so calls that arrive
                // meanwhile are queued instead of starting a second request.
                setCurrentHistoryState(State.PENDING);
                pendingHistoryNotify.add(iliPubNubListener);
                pubnub.history()
                        .channel(channelId)
                        .count(HISTORY_COUNT)
                        .async(new PNCallback<PNHistoryResult>() {
                            @Override
                            public void onResponse(PNHistoryResult result, PNStatus status) {
                                // DONE is set even on error, so later calls are answered from
                                // whatever history is cached instead of retrying the fetch.
                                setCurrentHistoryState(State.DONE);
                                if(status.isError()) {
                                    Log.d(getClass().getSimpleName(), "Error #" +
                                            status.getStatusCode() + ": " + status.getErrorData().toString());
                                    // On error only the first caller is told about the failure.
                                    // Callers queued while PENDING are cleared without any
                                    // callback.
                                    iliPubNubListener.onPubNubError(status.getStatusCode(),
                                            status.getErrorData().toString());
                                    pendingHistoryNotify.clear();
                                } else {
                                    // Fetched entries are appended after any live messages that
                                    // arrived during the fetch, so the list may not be in time
                                    // order.
                                    for(PNHistoryItemResult item : result.getMessages()) {
                                        channelHistory.add(item.getEntry());
                                    }
                                    notifyPendingHistoryListeners();
                                }
                        }
                });
                break;
            case PENDING:
                pendingHistoryNotify.add(iliPubNubListener);
                break;
            case DONE:
                iliPubNubListener.onPubNubHistoryFetched(channelHistory);
                // This also flushes any listeners still queued, although after a completed fetch
                // the queue is normally empty.
                notifyPendingHistoryListeners();
                break;
        }
    }

    /**
     * Register the listener, so that every time that message is received,
     * this listener will be notified.
     */
    private void registerListener(IliPubNubListener iliPubNubListener) {
        connectedListeners.add(iliPubNubListener);
    }

    /**
     * Subscribe to the pubnub channel
     */
    public void subscribe(PubNub pubnub, IliPubNubListener onSubscribed) {
        switch (currentSubscriptionState) {
            case NEW:
                pendingToBeNotifiedSubscription.add(onSubscribed);
                // This object is registered as the PubNub listener only on the first subscribe.
                // The state returns to NEW only after a failed subscribe has removed it again, so a
                // manager is registered at most once.
                pubnub.addListener(this);
                pubnub.subscribe().channels(Collections.singletonList(channelId)).withPresence().execute();
                // The state is set after the subscribe call, so a status callback that fires first
                // is overwritten by PENDING. The order of these two lines matters.
                setCurrentSubscriptionState(State.PENDING);
                break;
            case PENDING:
                pendingToBeNotifiedSubscription.add(onSubscribed);
                break;
            case DONE:
                registerListener(onSubscribed);
                onSubscribed.onPubNubConnectedAndSubscribed();
                break;
        }
    }

    /**
     * Remove the listener from the updates; if no listeners
     * remain, unsubscribe from the channel.
     */
    public void unsubscribe(PubNub pubnub, IliPubNubListener onSubscribed) {
        // Removing a listener that is absent is a no-op, yet the size check below still runs. That
        // means an unsubscribe for a channel with no connected listeners also tears the channel
        // down.
        connectedListeners.remove(onSubscribed);
        if(connectedListeners.size() == 0) {
            pubnub.unsubscribe().channels(Collections.singletonList(channelId)).execute();
            pubnub.removeListener(this);
            channelHistory.clear();
            // The manager drops out of the service map and stops listening to the client, so the
            // next subscribe to this channel creates a fresh manager in state NEW.
            pubnubService.removeSubscribedCallback(channelId);
        }
    }

    private void notifyPendingHistoryListeners() {
        for(IliPubNubListener iliPubNubListener : pendingHistoryNotify){
            iliPubNubListener.onPubNubHistoryFetched(channelHistory);
        }
        pendingHistoryNotify.clear();
    }


    /**
     * Notify the listeners depending on the type of notification.
     */
    private synchronized void notifyListeners(NotifyState notifyState, Object...params) {
        for(IliPubNubListener iliPubNubListener : connectedListeners) {
            try {
                switch (notifyState) {
                    case ERROR:
                        iliPubNubListener.onPubNubError((Integer) params[0], (String) params[1]);
                        break;
                    case MESSAGE:
                        iliPubNubListener.onPubNubMessageReceived((JsonElement) params[0]);
                        break;
                    case PRESENCE:
                        Integer occupancy = (Integer) params[0];
                        String userId = (String) params[1];
                        String event = (String) params[2];
                        iliPubNubListener.onPubNubPresence(occupancy, IliHelperMethods.base64Decode(userId), event);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds into the channel history the message provided, dropping the
     * oldest one when the history is full
     */
    private synchronized void addMessage(JsonElement jsonMessage) {
        // With exactly 50 entries the oldest is removed before the new one is added, so the size
        // never goes above 50.
        if(channelHistory.size() == HISTORY_COUNT) {
            channelHistory.remove(0);
        }
        channelHistory.add(jsonMessage);
    }
}
