/*
 * Runs one shared PubNub client for the app's chat screens and gives each channel its own
 * PubSubManager, kept in a map keyed by channel id. Subscribe, unsubscribe and fetchHistory look
 * up or create that manager and pass it the client, while publish, hereNow, presence state and the
 * subscription check call the client directly. Every call goes through getPubNub, which builds the
 * client lazily and keeps its uuid and auth key in step with the current login and profile. The
 * map is created in onCreate, so channel calls need the service created first, and binding returns
 * a PubnubClient wrapping this service.
 */
package com.zalsatix.eventbrowser.chat.pubnub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonElement;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.ChatMessage;
import com.zalsatix.eventbrowser.chat.PubNubFunctions;
import com.zalsatix.utils.IliHelperMethods;
import com.zalsatix.utils.IliProperties;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.endpoints.presence.HereNow;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.presence.PNGetStateResult;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.presence.PNSetStateResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubService extends Service {
    private PubNub pubNub;
    /**
     * Entries are added by subscribe and removed by a manager through removeSubscribedCallback
     * once its last listener unsubscribes.
     */
    private HashMap<String, PubSubManager> channelWithCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        channelWithCallback = new HashMap<>();
    }

    /**
     * The identity is read again on each call: the auth key is the md5 of the login id and the
     * uuid is the base64 form of the profile nickname, so a change of login or nickname reaches
     * the existing client on the next call.
     */
    private PubNub getPubNub() {
        String pubNubUserId = IliApplication.getInstance().getPreferencesManager().getLoginId();
        Tree tree = IliApplication.getInstance().getCacheTree();
        String nickname = null;
        String pubNubUserIdHash = null;
        if (pubNubUserId != null) {
            pubNubUserIdHash = PubNubFunctions.md5(pubNubUserId);
        }
        if(tree != null) {
            nickname = tree.getProfile().getNickname();
            if(nickname != null && !nickname.isEmpty()) {
                nickname = IliHelperMethods.base64Encoding(nickname);
            }
        }

        // Only the first call builds the client, from the subscribe and publish keys in resources;
        // an origin from the properties replaces the default host.
        if(pubNub == null) {
            String subKey = getString(R.string.pubnub_sub_key);
            String pubKey = getString(R.string.pubnub_pub_key);
            PNConfiguration config = new PNConfiguration()
                    .setSubscribeKey(subKey)
                    .setPublishKey(pubKey);
            String origin = IliProperties.getInstance().getPubnubOrigin();
            if (origin != null) {
                config.setOrigin(origin).setSecure(false);
            }

            if(pubNubUserIdHash != null) {
                config.setAuthKey(pubNubUserIdHash);
            }

            if(nickname != null) {
                config.setUuid(nickname);
            }
            pubNub = new PubNub(config);
        } else {
            // A null login id or nickname leaves the client's previous value in place rather than
            // clearing it, and equal values are not set again.
            String uuid = pubNub.getConfiguration().getUuid();
            String authkey = pubNub.getConfiguration().getAuthKey();
            if(nickname != null && !nickname.equals(uuid)) {
                pubNub.getConfiguration().setUuid(nickname);
            }
            if(pubNubUserIdHash != null && !pubNubUserIdHash.equals(authkey)) {
                pubNub.getConfiguration().setAuthKey(pubNubUserIdHash);
            }
        }
        return pubNub;
    }

    /**
     * The next getPubNub call builds a new client; managers already in the map are left as they
     * are.
     */
    public void destroyPubnub() {
        if(pubNub != null) {
            pubNub.destroy();
        }
        pubNub = null;
    }

    /**
     * Synchronized so two callers subscribing to the same channel share one manager; the manager's
     * own state decides whether a network subscribe is sent or the listener only waits or is
     * attached.
     */
    public synchronized void subscribe(String channel, IliPubNubListener iliPubNubListener) {
        if (!channelWithCallback.containsKey(channel)) {
            PubSubManager pubSubManager = new PubSubManager(channel, this);
            channelWithCallback.put(channel, pubSubManager);
            pubSubManager.subscribe(getPubNub(), iliPubNubListener);
        } else {
            channelWithCallback.get(channel).subscribe(getPubNub(), iliPubNubListener);
        }
    }

    public synchronized void unsubscribe(String channel, IliPubNubListener iliPubNubListener) {
        // A channel with no manager is ignored, so unsubscribing twice does nothing.
        if (channelWithCallback.containsKey(channel)) {
            channelWithCallback.get(channel).unsubscribe(getPubNub(), iliPubNubListener);
        }
    }

    /**
     * Reached from the manager's unsubscribe, which runs inside the synchronized unsubscribe
     * above, so the map is not changed concurrently by these paths.
     */
    public void removeSubscribedCallback(String channelId) {
        channelWithCallback.remove(channelId);
    }


    public void publish(ChatMessage chatMessage, String channel, final IliPubNubListener.OnPublishMessage onPublishMessage) {
        try {
            // The message is turned into nested maps and lists of plain values before publishing;
            // a JSONException is only printed and the callback is then never called.
            getPubNub().publish().message(toMap(chatMessage.toJson())).channel(channel).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    if (status.isError()) {
                        onPublishMessage.onError(status.getStatusCode(), status.getErrorData().toString());
                    } else {
                        onPublishMessage.onMessagePublished();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses through nested objects and arrays and keeps scalars as they are; for example
     * {"a":[1,{"b":2}]} becomes a map from a to a list holding 1 and a map from b to 2.
     */
    private Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps element order, converting nested arrays and objects the same way toMap does.
     */
    private List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * History can be fetched only for a channel that already has a manager, so callers subscribe
     * first; otherwise the listener is never called.
     */
    public synchronized void fetchHistory(String channel, IliPubNubListener onHistoryFetched) {
        if (channelWithCallback.containsKey(channel)) {
            channelWithCallback.get(channel).fetchHistory(getPubNub(), onHistoryFetched);
        }
    }

    public void hereNow(final String channelId, final boolean displayOnlineUsers, final IliPubNubListener.OnFetchOnlineUsers onFetchOnlineUsers) {
        HereNow hereNow = getPubNub().hereNow().channels(Collections.singletonList(channelId));
        // UUIDs and state are requested so the occupant list can be built from the uuids.
        hereNow.includeUUIDs(true).includeState(true).async(new PNCallback<PNHereNowResult>() {
            @Override
            public void onResponse(PNHereNowResult result, PNStatus status) {
                if (status.isError()) {
                    Log.e(getClass().getSimpleName(), "Failed to fetch online users", status.getErrorData().getThrowable());
                    onFetchOnlineUsers.onError(status.getStatusCode(), status.getErrorData().toString());
                } else {
                    // The result is keyed by channel, and only the one requested channel is read.
                    PNHereNowChannelData hereNowData = result.getChannels().get(channelId);
                    int occupancy = hereNowData.getOccupancy();
                    HashSet<String> users = new HashSet<>();
                    for (PNHereNowOccupantData hereNowOccupantData : hereNowData.getOccupants()) {
                        // Each uuid is an encoded nickname, so it is decoded back; the set drops
                        // repeats, and the occupancy count comes from the server rather than from
                        // the size of this set.
                        users.add(IliHelperMethods.base64Decode(hereNowOccupantData.getUuid()));
                    }
                    // displayOnlineUsers is passed through unchanged for the caller to act on.
                    onFetchOnlineUsers.onPubNubOnlineUsersFetched(occupancy, users, displayOnlineUsers);
                }

            }
        });
    }

    public void setUserState(String channel, JSONObject state) {
        // State is set only when the client has a non-empty uuid, that is when a nickname was
        // configured; the result is ignored.
        if (!getPubNub().getConfiguration().getUuid().isEmpty()) {
            getPubNub().setPresenceState().channels(Collections.singletonList(channel)).state(state).async(new PNCallback<PNSetStateResult>() {
                @Override
                public void onResponse(PNSetStateResult result, PNStatus status) {
                }
            });
        }
    }

    public void getPresenceState(final String channel, final String user, final IliPubNubListener.OnPresenceState onPresenceState) {
        // The state of the given user, whose uuid is the encoded nickname.
        getPubNub().getPresenceState().channels(Collections.singletonList(channel)).uuid(IliHelperMethods.base64Encoding(user)).async(new PNCallback<PNGetStateResult>() {
            @Override
            public void onResponse(PNGetStateResult result, PNStatus status) {
                if (status.isError()) {
                    onPresenceState.onError(status.getStatusCode(), status.getErrorData().toString());
                } else {
                    // For a single channel the states are keyed by that channel.
                    JsonElement state = result.getStateByUUID().get(channel);
                    onPresenceState.onPresenceState(user,state);
                }
            }
        });
    }

    public boolean isSubscribedToChannel(String channel){
        // Asks the client rather than the map, so a channel whose manager is still waiting for its
        // subscribe may not be listed yet.
        List<String> subscribedChannels = getPubNub().getSubscribedChannels();
        return subscribedChannels != null && subscribedChannels.contains(channel);
    }

    public String getUuid() {
        // The uuid is the encoded nickname, or the client's own value if no nickname was set.
        return getPubNub().getConfiguration().getUuid();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PubnubClient(this);
    }


}
