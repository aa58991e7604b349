/*
 * Receives PubNub subscribe callbacks for one chat fragment and feeds them into its chat adapter
 * and the fragment. A successful subscribe connection registers the fragment's id with the history
 * manager, then asks the fragment for online users, history and the current user's state. Each
 * incoming message is recorded in the history manager, tried as a ban notice that can strip a
 * user's history or change the banned UI, then parsed as a ChatMessage, filtered, and passed to
 * the chat adapter and, when one is set, the admin adapter. Presence events update the adapter's
 * online set and the fragment's occupancy count.
 */
package com.zalsatix.eventbrowser.chat;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.jsonobjects.BannedUserFromMessage;
import com.zalsatix.utils.IliHelperMethods;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatCallbacks {
    public static class PubSubCallback extends SubscribeCallback {

        private static final String TAG = ChatCallbacks.class.getSimpleName();
        private BaseChatFragment chatFragment;
        private ChatAdapter chatAdapter;
        private AdminChatAdapter adminChatAdapter;
        /**
         * Ids of messages this client sent itself. When one of them comes back from the own uuid,
         * its id is removed from the set and the echo is dropped, so each stored id hides exactly
         * one echo.
         */
        private HashSet<String> ownMessages;

        public PubSubCallback(BaseChatFragment baseChatFragment, ChatAdapter chatAdapter, HashSet<String> ownMessages) {
            this.chatFragment = baseChatFragment;
            this.chatAdapter = chatAdapter;
            this.ownMessages = ownMessages;
        }

        /**
         * Optional; while it is null, message() forwards to the chat adapter only.
         */
        public void setAdminChatAdapter(AdminChatAdapter adminChatAdapter) {
            this.adminChatAdapter = adminChatAdapter;
        }

        @Override
        public void status(final PubNub pubnub, final PNStatus status)
        {
            if (status.isError()) {
                // Code 112 also shows the banned message to the user; every error, including this
                // one, is still logged below.
                if (status.getStatusCode() == 112) {
                    chatFragment.showErrorMessage(R.string.bannedMessage);
                }

                Log.d(this.getClass().getSimpleName(), "Error #" + status.getStatusCode() + ": " + status.getErrorData().toString());
            }
            else if (status.getCategory() == PNStatusCategory.PNConnectedCategory &&
                    status.getOperation() == PNOperationType.PNSubscribeOperation) {

                Log.d(this.getClass().getSimpleName(), "Connect: " + status.toString());

                // Registration with the history manager comes before the fetches that follow.
                IliPubNubHistoryManager.getInstance().subscribed(chatFragment._id);

                chatFragment.fetchOnlineUsers(false);
                chatFragment.fetchHistory();
                chatFragment.setCurrentUserStateInformation();
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // The configured UUID is base64-encoded; decoding it gives the form that is compared
            // with senders, receivers and ban control ids below.
            String ownUuid = IliHelperMethods.base64Decode(pubnub.getConfiguration().getUuid());
            JsonElement jsonMessage = message.getMessage();
            // Every message is recorded here before any parsing, including ones that are later
            // dropped or fail to parse.
            IliPubNubHistoryManager.getInstance().addMessage(chatFragment._id, jsonMessage);

            Log.e(TAG, "Message: " + message.toString());

            Gson gson = IliApplication.gson();
            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(jsonMessage.toString());

                try {
                    // Every message is first tried as a ban notice; any exception in this step is
                    // caught and logged, so regular handling below still runs.
                    BannedUserFromMessage banMessage = gson.fromJson(jsonMessage, BannedUserFromMessage.class);
                    if(banMessage != null) {

                        final String chatStatus = banMessage.getData().getBanMessage();
                        // parseBoolean yields true only for the text "true", ignoring case; null
                        // or any other value leaves history in place.
                        final Boolean removeHistory = Boolean.parseBoolean(banMessage.getData().getHistoryRemove());

                        if(removeHistory) {
                            chatAdapter.deleteMessagesByUser(
                                    banMessage.getData().getHistoryControlId(),
                                    banMessage.getData().getDate());
                        }

                        // handle banning and unbanning
                        if (ownUuid.equalsIgnoreCase(banMessage.getData().getHistoryControlId()) && (chatStatus != null)) {
                            // Ban statuses act only when the control id matches the own uuid,
                            // ignoring case. Only "granted" returns early; the other statuses fall
                            // through, so the same JSON is also parsed as a chat message.
                            if ("revoked24".equals(chatStatus)) {
                                chatFragment.safeRunOnUI(new Runnable() {
                                    public void run() {
                                        chatFragment.handleBannedUi(false);
                                    }
                                });
                            } else if ("revoked".equals(chatStatus)) {
                                chatFragment.safeRunOnUI(new Runnable() {
                                    public void run() {
                                        chatFragment.handleBannedUi(false);
                                    }
                                });
                            } else if ("revokestream".equals(chatStatus)) {
                                chatFragment.safeRunOnUI(new Runnable() {
                                    public void run() {
                                        chatFragment.showStreamBanDialog();
                                    }
                                });
                            } else if ("granted".equals(chatStatus)) {
                                chatFragment.safeRunOnUI(new Runnable() {
                                    public void run() {
                                        chatFragment.handleBannedUi(true);
                                    }
                                });
                                return;
                            }

                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unhandled exception while handling ban message", e);
                }

                try {
                    ChatMessage chatMessage = ChatMessage.makeMessageFromJson(jsonObject);

                    // Control, history-control and clear-history messages skip these filters;
                    // ChatAdapter.addMessage applies them instead of storing them.
                    if (!chatMessage.isControl() && !chatMessage.isHistoryControl() && !chatMessage.isClearHistory()) {

                        // Example: if this client sent id "a1" and the echo arrives from the own
                        // uuid, "a1" is removed and the message is not added again; a second echo
                        // with "a1" would be added.
                        if(ownUuid.equals(chatMessage.getSender()) && ownMessages != null && ownMessages.contains(chatMessage.getId())) {
                            ownMessages.remove(chatMessage.getId());
                            return;
                        }

                        // ignore private messages addressed to someone else
                        if (!chatMessage.isPublic() && !chatMessage.getReceiver().equals(ownUuid)) {
                            return;
                        }

                        // A private message from the peer whose room is open is marked viewed at
                        // once; one from any other peer plays the notification sound instead.
                        if (!chatMessage.isPublic() && chatAdapter.getRoomName().equals(chatMessage.getSender())) {
                            chatMessage.markViewed();
                        } else if (!chatMessage.isPublic() && !chatAdapter.getRoomName().equals(chatMessage.getSender())) {
                            chatFragment.makeNotificationSound();
                        }
                    }

                    // The admin adapter receives the same message instance after the main adapter
                    // and its refresh.
                    chatAdapter.addMessage(chatMessage);
                    chatFragment.updateAdapter(true);

                    if (adminChatAdapter != null) {
                        adminChatAdapter.addMessage(chatMessage);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Unhandled exception while handling regular message", e);
                }
            } catch (JSONException e1) {
                // Only the JSONObject constructor can throw here; the message is then neither
                // parsed nor shown, though it is already in history.
                e1.printStackTrace();
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            int onlineOccupancy = presence.getOccupancy();
            // The presence uuid is decoded the same way as the own uuid. ChatAdapter.userPresence
            // ignores null, removes the user on leave or timeout, and adds it for any other
            // action.
            String adjustedActor = IliHelperMethods.base64Decode(presence.getUuid());
            String onlineAction = presence.getEvent();
            chatAdapter.userPresence(adjustedActor, onlineAction);
            chatFragment.setOccupancy(onlineOccupancy);
        }
    }
}
