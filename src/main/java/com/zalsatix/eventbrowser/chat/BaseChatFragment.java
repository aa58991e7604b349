/*
 * Runs one chat channel on screen for its subclasses, which supply the layouts and the room UI. On
 * attach it binds to PubnubService and keeps the returned PubnubClient. It subscribes to the
 * channel taken from the Chat model while resumed and unsubscribes on pause. Messages, history and
 * presence come back through the IliPubNubListener callbacks into ChatAdapter, and updateAdapter
 * then redraws on the UI thread. Outgoing messages pass a nickname check and a subscription check
 * before publish, which records their ids in ownMessages so the echo is dropped. The isBanned
 * flag, set from a server lookup and from ban control messages, blocks sending.
 */
package com.zalsatix.eventbrowser.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.pubnub.IliPubNubListener;
import com.zalsatix.eventbrowser.chat.pubnub.PubnubClient;
import com.zalsatix.eventbrowser.chat.pubnub.PubnubService;
import com.zalsatix.model.Chat;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.jsonobjects.BannedUserFromMessage;
import com.zalsatix.model.jsonobjects.BannedUserInfo;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.utils.IliAlertDialogUtils;
import com.zalsatix.utils.IliHelperMethods;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseChatFragment extends IliFragment implements IliPubNubListener {
    /**
     * These ban types are matched against banMessage in control messages and against bannedType
     * from the server lookup. Both revoke variants disable sending, and REVOKE_STREAM shows a
     * dialog that leaves the screen.
     */
    public static final String REVOKED = "revoked";
    public static final String REVOKED_24 = "revoked24";
    public static final String REVOKE_STREAM = "revokestream";
    private static final String TAG = BaseChatFragment.class.getSimpleName();

    protected Chat chatModel;
    protected ChatAdapter chatAdapter;
    /**
     * Ids of messages this client published. When the echo of one arrives, that message is skipped
     * once and its id removed. A new set is made in onCreateView.
     */
    protected HashSet<String> ownMessages;
    /**
     * Stays null until updateAdapter copies the adapter's set. While it is null, sendVideoLike
     * does nothing, and onCreateView hands it to a new adapter only if occupancy is also set.
     */
    protected HashSet<String> onlineUsers = null;
    /**
     * Non-null while a nickname update request is queued. askForNickname and the dialog's OK
     * button both bail out while it is set.
     */
    protected Integer updateFieldRequestId = null;
    protected Integer occupancy = null;

    protected String nickname;
    /**
     * Channel name from chatModel, refreshed on every resume by initializeChat. It is used for
     * subscribe, history, user state and publish.
     */
    protected String _id;

    protected FrameLayout base_container;

    public EditText messageText;
    public ImageView messageSend;
    /**
     * Null until the service connection delivers the binder. fetchHistory, isSubscribedToChannel
     * and the other callers use it directly, so they need the bind to have completed.
     */
    PubnubClient pubnubClient;
    /**
     * When true, taps on send are ignored and the text watcher no longer re-enables the send
     * button.
     */
    protected boolean isBanned;

    /**
     * Each history element is read twice: once as ban info and once as a chat message. For
     * history-remove entries, only the latest date per historyControlId is kept. Example: entries
     * for "u1" dated 100 and 250 leave {"u1": 250}, so deleteMessagesByUser("u1", 250) runs once.
     * The deletions run after the whole batch is added, so they reach messages placed anywhere in
     * the list.
     */
    @Override
    public void onPubNubHistoryFetched(List<JsonElement> jsonElements) {
        Gson gson = IliApplication.gson();
        HashMap<String, Double> originPubNubHistoryRemove = new HashMap<>();

        for (JsonElement jsonElement : jsonElements) {
            try {

                // If the element is not a JSON object this throws, and the catch below skips only
                // this element.
                JSONObject json = new JSONObject(jsonElement.toString());
                BannedUserFromMessage currentBannedUserInfo = gson.fromJson(jsonElement, BannedUserFromMessage.class);

                if (currentBannedUserInfo != null && currentBannedUserInfo.getData() != null) {
                    if (Boolean.parseBoolean(currentBannedUserInfo.getData().getHistoryRemove())) {
                        // A null result means this user has no removal date yet, so the current
                        // one is stored directly.
                        Double lastDate = originPubNubHistoryRemove.get(currentBannedUserInfo.getData().getHistoryControlId());
                        if (lastDate != null) {
                            if (currentBannedUserInfo.getData().getDate() > lastDate) {
                                originPubNubHistoryRemove.put(currentBannedUserInfo.getData().getHistoryControlId(), currentBannedUserInfo.getData().getDate());
                            }
                        } else {
                            originPubNubHistoryRemove.put(currentBannedUserInfo.getData().getHistoryControlId(), currentBannedUserInfo.getData().getDate());
                        }
                    }
                }
                // History messages are marked viewed before adding. Only public ones reach the
                // adapter, so private messages in history are dropped.
                ChatMessage chatMessage = ChatMessage.makeMessageFromJson(json).markViewed();
                if (chatMessage.isPublic()) {
                    chatAdapter.addMessage(chatMessage);
                }
            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), "ILLEGAL MESSAGE", e);
            }
        }

        for (String userId : originPubNubHistoryRemove.keySet()) {
            chatAdapter.deleteMessagesByUser(userId, originPubNubHistoryRemove.get(userId));
        }

        // One redraw for the whole batch, scrolled to the bottom.
        updateAdapter(true);
    }

    @Override
    public void onPubNubError(int code, String error) {
        // Only code 112 gets a response, the banned toast. Other error codes are ignored here.
        if (code == 112){
            showErrorMessage(R.string.bannedMessage);
        }
    }

    @Override
    public void onPubNubMessageReceived(JsonElement message) {
        // The client's uuid is base64-decoded before being compared with historyControlId, sender
        // and receiver below.
        String uuid = IliHelperMethods.base64Decode(pubnubClient.getUuid());

        Gson gson = IliApplication.gson();
        try {
            JSONObject json = new JSONObject(message.toString());
            try {
                BannedUserFromMessage currentBannedUserInfo = gson.fromJson(message, BannedUserFromMessage.class);

                // First stage: handle ban and history control data. Failures here are logged, and
                // processing still goes on to the regular-message stage.
                if (currentBannedUserInfo != null) {
                    String banMessage = currentBannedUserInfo.getData().getBanMessage();
                    // The history removal applies to whichever user the control message names, not
                    // just this one.
                    if (Boolean.parseBoolean(currentBannedUserInfo.getData().getHistoryRemove())) {
                        chatAdapter.deleteMessagesByUser(currentBannedUserInfo.getData().getHistoryControlId(), currentBannedUserInfo.getData().getDate());
                    }
                    // Ban UI changes only when the control message names this user. The match
                    // ignores case, while the sender and receiver checks below use exact equals.
                    if (uuid.equalsIgnoreCase(currentBannedUserInfo.getData().getHistoryControlId()) && banMessage != null ) {
                        // Both revoke variants disable send and show the banned alert.
                        // REVOKE_STREAM shows the stream ban dialog, and "granted" re-enables
                        // sending.
                        if (REVOKED_24.equals(banMessage)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    handleBannedUi(false);
                                }
                            });
                        } else if (REVOKED.equals(banMessage)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    handleBannedUi(false);
                                }
                            });
                        } else if (REVOKE_STREAM.equals(banMessage)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    showStreamBanDialog();
                                }
                            });
                        }else if ("granted".equals(banMessage)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    handleBannedUi(true);
                                }
                            });
                            // A grant message stops here, so it is never added to the chat list.
                            return;
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unhandled exception while handling ban message", e);
            }

            try {
                // Second stage: the same JSON is parsed as a chat message.
                ChatMessage chatMessage = ChatMessage.makeMessageFromJson(json);
                // Clear-history control messages skip the sender/receiver checks and go straight to the adapter
                if (!chatMessage.isControl() && !chatMessage.isHistoryControl() && !chatMessage.isClearHistory()) {
                    // Drops the echo of a message this client sent, since sendMessage already
                    // added it locally. Example: publish stores id "m1", the echo from this uuid
                    // with id "m1" returns here, and "m1" leaves the set.
                    if (uuid.equals(chatMessage.getSender())
                            && ownMessages != null
                            && ownMessages.contains(chatMessage.getId())) {
                        ownMessages.remove(chatMessage.getId());
                        return;
                    }

                    // A private message addressed to another user is ignored.
                    if (!chatMessage.isPublic() && !chatMessage.getReceiver().equals(uuid)) {
                        return;
                    }

                    // A private message from the partner of the open room is marked viewed. One
                    // from any other sender plays the notification sound instead.
                    if (!chatMessage.isPublic() && this.chatAdapter.getRoomName().equals(chatMessage.getSender())) {
                        chatMessage.markViewed();
                    } else if (!chatMessage.isPublic() && !this.chatAdapter.getRoomName().equals(chatMessage.getSender())) {
                        makeNotificationSound();
                    }
                }
                // Public messages, control messages and private messages to this user all end up
                // here.
                chatAdapter.addMessage(chatMessage);
                updateAdapter(true);
            } catch (Exception e) {
                Log.e(TAG, "Unhandled exception while handling regular message", e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the subscription completes: online users load without a dialog, then history, then
     * this user's loginTime state.
     */
    @Override
    public void onPubNubConnectedAndSubscribed() {
        fetchOnlineUsers(false);
        fetchHistory();
        setCurrentUserStateInformation();
    }

    @Override
    public void onPubNubPresence(int occupancy, String user, final String presenceType) {
        // Presence updates the adapter's user list, and occupancy is only stored, with no redraw
        // here.
        chatAdapter.userPresence(user, presenceType);
        setOccupancy(occupancy);
    }

    /**
     * Inflates the shell layout and places the subclass layout inside base_container. The subclass
     * layout must contain chat_send and message_text, because they are looked up there. A fresh
     * adapter and ownMessages set are made each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.base_chat_fragment, container, false);

        base_container = rootView.findViewById(R.id.base_chat_fragment_layout);
        // The cached nickname may be empty; testAndSetNickname checks it again before any send.
        nickname = IliApplication.getInstance().getCacheTree().getProfile().getNickname();
        int layoutId = getLayoutRes();
        View child = inflater.inflate(layoutId, container, false);
        base_container.addView(child);
        messageSend = base_container.findViewById(R.id.chat_send);
        messageText = base_container.findViewById(R.id.message_text);

        chatAdapter = new ChatAdapter(getActivity(), getChatMessageLayout(), this, nickname, chatModel);

        ownMessages = new HashSet<>();

        // When the view is rebuilt after users were already fetched, the new adapter gets the
        // saved online set.
        if (occupancy != null && onlineUsers != null) {
            chatAdapter.setOnlineUsers(onlineUsers);
            chatAdapter.notifyDataSetChanged();
        }

        initializeListeners();

        return rootView;
    }

    private void initializeListeners() {
        messageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Banned users' taps do nothing.
                if (!isBanned) {
                    String message = messageText.getText().toString().trim();
                    // A null channel sends to the main chat. Otherwise the open room's name is the
                    // private target.
                    sendMessage(chatAdapter.onMainChat() ? null : chatAdapter.getRoomName(), message);
                }
            }
        });

        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only for non-empty text. While banned, it stays as
                // the ban left it.
                if (!isBanned) {
                    enableSend(getContext(), !s.toString().isEmpty());
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a Serializable "node" whose model is a Chat, or these casts
        // fail.
        node= (Node) getArguments().getSerializable("node");
        this.chatModel =(Chat) node.getModel();
        this._id = chatModel.getChannel();

        // onCreateEnd runs only after chatModel and _id are set.
        super.onCreateEnd(savedInstanceState);
    }

    /**
     * The bind made here pairs with the unbind in onDetach. BIND_AUTO_CREATE starts the service if
     * it is not running.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Intent bindIntent = new Intent(getActivity(), PubnubService.class);
        getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        getActivity().unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder the service returns must be a PubnubClient.
            pubnubClient = (PubnubClient) service;

            // The nickname is refreshed before subscribing, so the adapter has it when messages
            // arrive.
            testAndSetNickname();

            // Subscribed while resumed; onResume subscribes when the bind completes before it.
            if (isResumed()) {
                pubnubClient.subscribe(_id, BaseChatFragment.this);
            }
            // Ban status is checked with the server each time the service connects.
            checkIfBanned();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The old pubnubClient reference is kept; this only logs.
            Log.d(TAG, "onServiceDisconnected: Disconnected pubnub service");
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // _id is refreshed before subscribing, so the subscription uses the model's current
        // channel.
        initializeChat();
        // onPause unsubscribed, so the chat goes on from here.
        if (pubnubClient != null) {
            pubnubClient.subscribe(_id, BaseChatFragment.this);
        }
        super.onResumeEnd();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing focus and unsubscribing stop input and callbacks while paused.
        messageText.clearFocus();
        if (pubnubClient != null) {
            pubnubClient.unsubscribe(_id, BaseChatFragment.this);
        }
        super.onPauseEnd();
    }

    private void initializeChat() {
        this._id = chatModel.getChannel();
        childInitializeChat();
    }

    abstract void childInitializeChat();

    /**
     * A status of true means allowed: send is enabled, the normal colour is used and isBanned is
     * cleared. False disables send, greys it out and shows an alert. Each call with false shows
     * its own alert.
     */
    public void handleBannedUi(boolean status) {
        messageSend.setEnabled(status);
        isBanned = !status;
        if (status) {
            messageSend.setColorFilter(ContextCompat.getColor(getContext(), R.color.chatSendButton));
        } else {
            messageSend.setColorFilter(ContextCompat.getColor(getContext(), R.color.chatSendButtonDeactivated));
        }
        if (!status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                    .setTitle(R.string.actionRequired)
                    .setMessage(R.string.bannedMessage);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }

    }

    /**
     * Asks the server about this channel and nickname. A null reply or a status of "allowed"
     * clears isBanned. Otherwise bannedType picks the UI, and any other type changes nothing.
     */
    private void checkIfBanned() {
        IliApplication.getInstance().getIliRequester()
                .getBannedUserInfo(_id, nickname, new NetworkResponseHandler<BannedUserInfo>() {
                    @Override
                    public void onSuccess(BannedUserInfo bannedUserInfo) {
                        if (bannedUserInfo == null) {
                            Log.e(TAG, "bannedUsrInfo was empty");
                            isBanned = false;
                        } else {
                            if (bannedUserInfo.getStatus() != null && "allowed".equals(bannedUserInfo.getStatus())) {
                                isBanned = false;
                            } else {
                                String bannedType = bannedUserInfo.getBannedType();
                                switch (bannedType) {
                                    case REVOKED_24:
                                        handleBannedUi(false);
                                        break;
                                    case REVOKED:
                                        handleBannedUi(false);
                                        break;
                                    case REVOKE_STREAM:
                                        showStreamBanDialog();
                                        break;
                                }
                            }
                        }

                    }

                    // Request errors leave isBanned as it was.
                    @Override
                    public void handleCommonErrorBehaviour() {
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {

                    }
                });
    }

    abstract int getChatMessageLayout();

    abstract int getLayoutRes();

    /**
     * Clearing the text fires the watcher, which disables send again unless the user is banned.
     */
    public void handleSendMessageUI() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
        messageText.setText("");
        messageText.clearFocus();
    }

    public void enableSend(Context context, boolean enable) {
        messageSend.setEnabled(enable);
        if (enable) {
            messageSend.setColorFilter(ContextCompat.getColor(context, R.color.chatSendButton));
        } else {
            messageSend.setColorFilter(ContextCompat.getColor(context, R.color.chatSendButtonDeactivated));
        }
    }

    /**
     * The steps run in this order: nickname check, subscription check, clear the input, then
     * publish. Example: "  " trimmed to "" passes both checks, the input is cleared, and nothing
     * is sent.
     */
    protected void sendMessage(String channel, String message) {
        if (!testAndSetNickname()) {
            askForNickname();
            return;
        }

        if (!isSubscribedToChannel()) {
            this.showErrorMessage(R.string.sendErrorMessage);
            return;
        }

        handleSendMessageUI();

        if (message.isEmpty()) {
            return;
        }

        String imageURL = IliApplication.getInstance().getCacheTree().getProfile().getImageURL();
        ChatMessage msg = ChatMessage.createTextMessage(nickname,  imageURL, System.currentTimeMillis(), channel, message);

        //When we send message, it is automatically viewed
        msg.markViewed();

        // publish records the id in ownMessages before the network call, so the echo is
        // recognised. The message is then added locally right away.
        publish(msg);

        chatAdapter.addMessage(msg);
        updateAdapter(true);
    }

    /**
     * Same checks as sendMessage, but the input is not cleared and the message carries the
     * emoticon and its placement.
     */
    public void sendEmoticon(Emoticon emoticon, int placement) {
        if (!testAndSetNickname()) {
            askForNickname();
            return;
        }

        if (!isSubscribedToChannel()) {
            this.showErrorMessage(R.string.sendErrorMessage);
            return;
        }

        String imageURL = IliApplication.getInstance().getCacheTree().getProfile().getImageURL();
        ChatMessage msg = ChatMessage.createEmoticonMessage(nickname, imageURL, System.currentTimeMillis(), emoticon, placement);

        //When we send message, it is automatically viewed
        msg.markViewed();

        publish(msg);

        chatAdapter.addMessage(msg);
        updateAdapter(true);
    }

    /**
     * Sends the like or dislike text privately to each online user whose name starts with
     * "moderator - ". Example: {"moderator - a", "bob"} sends one message to "moderator - a".
     * These messages are not added to the local chat list.
     */
    public void sendVideoLike(boolean likeStatus) {
        if (onlineUsers == null) {
            return;
        }

        if (!testAndSetNickname()) {
            askForNickname();
            return;
        }

        if (!isSubscribedToChannel()) {
            this.showErrorMessage(R.string.sendErrorMessage);
            return;
        }

        String imageURL = IliApplication.getInstance().getCacheTree().getProfile().getImageURL();
        String message = likeStatus ? getResources().getString(R.string.likes_this_channel) : getResources().getString(R.string.dislikes_this_channel);

        for (String channel : onlineUsers) {
            if (channel.startsWith("moderator - ")) {
                ChatMessage msg = ChatMessage.createTextMessage(nickname, imageURL, System.currentTimeMillis(), channel, message);

                //When we send message, it is automatically viewed
                msg.markViewed();

                publish(msg);
            }
        }
    }

    /**
     * Needs pubnubClient to be set.
     */
    private boolean isSubscribedToChannel() {
        return this.pubnubClient.isSubscribedToChannel(this._id);
    }

    /**
     * An Integer is shown as a string resource and a String as plain text. Any other type throws
     * IllegalArgumentException inside the runnable on the UI thread. Nothing is shown when the
     * fragment is detached.
     */
    public void showErrorMessage(final Object errorMessage) {
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                if (errorMessage instanceof Integer) {
                    Toast.makeText(getActivity(), (Integer) errorMessage, Toast.LENGTH_SHORT).show();
                } else if (errorMessage instanceof String) {
                    Toast.makeText(getActivity(), (String) errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    throw new IllegalArgumentException("Error mesage must be an integer or string");
                }
            }
        });
    }

    /**
     * Plays the default notification sound, for a private message to a room that is not open.
     */
    public void makeNotificationSound() {
        // getRingtone can return null, for example when no default notification sound is set, so
        // it is checked before playing.
        Ringtone ringtone = RingtoneManager.getRingtone(IliApplication.getInstance(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void setOccupancy(Integer occupancy) {
        // Stored only; the subclasses read it when they draw.
        this.occupancy = occupancy;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        super.onSaveInstanceStateEnd(outState);
    }

    /**
     * On the UI thread this copies the adapter's online set into onlineUsers, which sendVideoLike
     * and onCreateView read, then redraws and calls the subclass hook. Exceptions are logged, not
     * thrown.
     */
    public void updateAdapter(final boolean scrollToBottom) {
        this.safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    onlineUsers = BaseChatFragment.this.chatAdapter.getOnlineUsersSet();
                    BaseChatFragment.this.chatAdapter.notifyDataSetChanged();
                    updateAdapterUi(scrollToBottom);
                } catch (Exception e) {
                    Log.e("ChatFragment", "crash crash burn", e);
                }
            }
        });
    }

    abstract void updateAdapterUi(boolean scrollToBottom);

    abstract void switchRooms(String roomName);

    public void safeRunOnUI(Runnable runnable) {
        // If the fragment is detached, the runnable is dropped.
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    /**
     * When a nickname is already set, it is pushed to the adapter and the loginTime state is
     * refreshed, which needs pubnubClient. Otherwise the nickname is reread from the cached
     * profile and pushed to the adapter without the state update. Returns false when both are
     * empty.
     */
    protected boolean testAndSetNickname() {
        boolean nicknameNotEmpty = this.nickname != null && !this.nickname.isEmpty();
        if (nicknameNotEmpty) {
            this.chatAdapter.setNickname(this.nickname);
            setCurrentUserStateInformation();
            return true;
        }

        this.nickname = IliApplication.getInstance().getCacheTree().getProfile().getNickname();

        nicknameNotEmpty = this.nickname != null && !this.nickname.isEmpty();
        if (nicknameNotEmpty) {
            this.chatAdapter.setNickname(this.nickname);
            return true;
        }

        return false;
    }

    protected void askForNickname() {
        if (getActivity() == null) {
            return;
        }

        // The profile-required flow runs first. The nickname dialog is shown only if no update
        // request is pending.
        IliApplication.getInstance()
                .getDispatcher()
                .getProfileDataRequired()
                .loginRequired(getContext(), false);
        if (updateFieldRequestId != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppSpecializedDialogs);
        final EditText input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        if (IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
            input.setGravity(Gravity.RIGHT);
        }
        builder.setMessage(R.string.fill_nickname)
                .setView(input);
        IliAlertDialogUtils.setPositiveButton(builder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                synchronized (this) {
                    if (updateFieldRequestId != null) {
                        return;
                    }

                    String nickname = input.getText().toString();
                    // Empty input is ignored, so no request is made.
                    if (nickname.isEmpty()) {
                        return;
                    }

                    BaseChatFragment.this.setNickname(nickname);
                }
            }
        });
        builder.show();
    }

    /**
     * updateFieldRequestId is set once the request is queued. It is cleared on success with a
     * profile or on a common error, and the loading wheel is hidden in both cases.
     */
    protected void setNickname(final String nickname) {
        showLoadingWheel(true);

        IliApplication.getInstance().getIliRequester()
                .updateField("nickName", nickname,
                        new NetworkResponseHandler<Profile>() {
                            @Override
                            public void onRequestAddedToQueue(int requestId) {
                                updateFieldRequestId = requestId;
                            }

                            @Override
                            public void onSuccess(Profile profile) {
                                if (profile != null) {
                                    handlePostExecute(nickname);
                                    updateFieldRequestId = null;
                                }
                            }

                            @Override
                            public void handleCommonErrorBehaviour() {
                                showLoadingWheel(false);
                                updateFieldRequestId = null;
                            }

                            @Override
                            public void onServerFailed(GeneralResponse.Error errorBody) {
                                super.onServerFailed(errorBody);
                                // The server's error text is shown only while the fragment is
                                // attached.
                                Context context = getContext();
                                if (context != null) {
                                    Toast.makeText(context, errorBody.getMessage(context), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
    }

    /**
     * Saves the nickname to the cached profile and persists the tree, so later reads of the
     * profile see it.
     */
    private void handlePostExecute(String nickname) {
        showLoadingWheel(false);
        Profile profile = IliApplication.getInstance().getCacheTree().getProfile();
        profile.setNickname(nickname);
        IliApplication.getInstance().getCacheTree().setProfile(profile);
        IliApplication.getInstance().getCacheTree().saveTree();
        this.nickname = nickname;
    }

    /**
     * Marks the user banned. The dialog cannot be cancelled, and OK goes back out of the screen.
     */
    public void showStreamBanDialog() {
        isBanned = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                .setTitle(R.string.actionRequired)
                .setMessage(R.string.bannedFromStreamMessage)
                .setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    /**
     * The result sets the adapter's online users and occupancy. finishedLoadingRooms runs on
     * success and on error. The onlineUsers field catches up at the next updateAdapter.
     */
    public void fetchOnlineUsers(boolean showDialog) {
        pubnubClient.fetchOnlineUsers(_id, showDialog, new OnFetchOnlineUsers() {
            @Override
            public void onPubNubOnlineUsersFetched(int occupancy, HashSet<String> onlineUsers, boolean showDialog) {
                BaseChatFragment.this.chatAdapter.setOnlineUsers(onlineUsers);
                setOccupancy(occupancy);
                if (showDialog) {
                    displayOnlineUsersDialog();
                }
                finishedLoadingRooms();
            }

            @Override
            public void onError(int code, String error) {
                finishedLoadingRooms();
            }
        });
    }

    abstract void displayOnlineUsersDialog();

    abstract void finishedLoadingRooms();

    public void fetchHistory() {
        // The result arrives in onPubNubHistoryFetched.
        pubnubClient.fetchHistory(_id, BaseChatFragment.this);
    }

    /**
     * Publishes state {"loginTime": current ms} for this user, which getStateLogin reads back for
     * others.
     */
    public void setCurrentUserStateInformation() {
        try {
            JSONObject object = new JSONObject();
            object.put("loginTime", System.currentTimeMillis());
            pubnubClient.setUserState(_id, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A user counts as online only if their state has loginTime. Example: {"loginTime": 1000}
     * shows the logged-in-since toast with that time formatted, and {} shows the not-online toast.
     */
    public void getStateLogin(final String user) {
        pubnubClient.getUserState(_id, user, new OnPresenceState() {

            @Override
            public void onPresenceState(final String user, JsonElement jsonElement) {
                Gson gson = IliApplication.gson();
                JSONObject state = gson.fromJson(jsonElement, JSONObject.class);
                try {
                    final boolean online;
                    final long loginTime;
                    if (state.has("loginTime")) {
                        loginTime = state.getLong("loginTime");
                        online = true;
                    } else {
                        online = false;
                        loginTime = 0;
                    }
                    safeRunOnUI(new Runnable() {
                        @Override
                        public void run() {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            if (!online) {
                                Toast.makeText(activity, String.format(getResources().getString(R.string.notOnlineMessage), user), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, String.format(getResources().getString(R.string.loggedInSince), PubNubFunctions.formatTimeStamp(loginTime)), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), "Error", e);
                }
            }

            @Override
            public void onError(int code, String error) {
                Log.e(getClass().getSimpleName(), "Failed to get state pubnub: " + error);
            }
        });
    }

    /**
     * The id is recorded before publishing so the echo can be matched. Error 112 shows the banned
     * toast, flags the message with the warning triangle and redraws without scrolling. Other
     * errors only show the send-error toast.
     */
    public void publish(final ChatMessage msg) {
        ownMessages.add(msg.getId());
        pubnubClient.publish(msg, _id, new OnPublishMessage() {
            @Override
            public void onMessagePublished() {
                // do nothing
            }

            @Override
            public void onError(int errorType, String errorMessage) {
                showErrorMessage(errorType == 112 ? R.string.bannedMessage : R.string.sendErrorMessage);
                if (errorType == 112) {
                    chatAdapter.toggleWarningTriangle(msg);
                    updateAdapter(false);
                }
            }
        });
    }

    abstract void showLoadingWheel(boolean enabled);
}
