/*
 * Runs a chat screen that shows one room at a time. It has a header that names the room and can
 * show an occupancy count, a button that toggles between the public and moderator rooms, and a
 * room picker for private chats. The chat adapter holds the current room as a string: "mainChat",
 * "moderator - ", or any other name for a private room. onCreateView binds the views, and the
 * base-class hooks overridden here (childInitializeChat, updateAdapterUi, switchRooms,
 * showLoadingWheel, finishedLoadingRooms, displayOnlineUsersDialog) then drive the UI. A layout
 * listener detects the soft keyboard opening and scrolls to the newest message once each time it
 * opens.
 */
package com.zalsatix.eventbrowser.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.IliAlertDialogUtils;

import java.util.HashSet;

/**
 * Adds room-specific header controls, a gift button and a user-picker dialog on top of
 * BaseChatFragment. chatAdapter, chatModel, occupancy and updateFieldRequestId are not declared
 * here, so they come from the superclass.
 */
public class ChatFragment extends BaseChatFragment {

    public static final String TAG = "ChatFragment";
    public static final String INTENT_ID = "_id";
    /**
     * Copied from chatModel in childInitializeChat. It chooses whether the moderator toggle or the
     * room picker is shown.
     */
    private boolean hasPrivateChat;
    /**
     * True while the keyboard is judged open, so the layout listener scrolls only on the first
     * layout pass after it opens rather than on every pass.
     */
    private boolean scrollerLocked;
    protected TextView listChats, talkToModerator, numberOfOnlineUsers;
    private ListView messageList;
    private LinearLayout listChatsLayout;
    private ImageView giftView;
    private ProgressDialog loadingWheel, chatRoomDialog;
    private View rootView;
    /**
     * Lets hideGiftView be called before the view exists; onCreateView applies the stored value
     * when it sets the gift button's visibility.
     */
    private boolean giftsToBeHidden = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle args) {
        // Every findViewById below depends on the superclass's root view containing these ids,
        // which come from the layout returned by getLayoutRes.
        rootView = super.onCreateView(inflater, parent, args);
        messageList = (ListView) rootView.findViewById(R.id.chat_view);
        listChatsLayout = ((LinearLayout) rootView.findViewById(R.id.list_chat_layout));
        listChats = (TextView) rootView.findViewById(R.id.selectChats);
        talkToModerator = (TextView) rootView.findViewById(R.id.talkToModerator);
        numberOfOnlineUsers = (TextView) rootView.findViewById(R.id.numberOfusers);
        giftView = (ImageView) rootView.findViewById(R.id.emoticons_gift);
        // Reads chatModel and chatAdapter, so both must already be set by the time the view is
        // created.
        updateChatHeader();

        messageList.setAdapter(chatAdapter);

        // Sending starts disabled. The enableSend override also re-tints the gift icon.
        enableSend(getContext(), false);
        // Hidden when the activity does not implement GiftOpener or hideGiftView was called first.
        // Example: the host implements it and giftsToBeHidden is false, so the button is VISIBLE.
        giftView.setVisibility(
                (!(getActivity() instanceof GiftOpener) || giftsToBeHidden) ? View.GONE : View.VISIBLE);
        // The divider copies the gift button's visibility, so it disappears whenever the button
        // does.
        rootView.findViewById(R.id.view_break).setVisibility(giftView.getVisibility());

        initializeListeners();
        // Runs after the listeners are attached, so whatever the superclass does at the end of
        // setup already sees them.
        super.onCreateViewEnd(inflater, rootView, args);

        return rootView;
    }

    @Override int getLayoutRes() {
        return R.layout.chat_fragment;
    }

    @Override int getChatMessageLayout() {
        return R.layout.chat_message;
    }

    /**
     * Sets the label first and then the colours. The colour lookups need a Context, so a detached
     * fragment returns early after the label is written.
     */
    protected void updateChatHeader() {
        boolean showOccupancy = chatModel.getShowChattersCount();
        updateChatHeaderLabel(showOccupancy);

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Both header texts turn red while the adapter reports unread private messages, and go
        // back to black otherwise.
        if (chatAdapter.hasNewPrivateMessages()) {
            listChats.setTextColor(ContextCompat.getColor(context, R.color.red));
            talkToModerator.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            listChats.setTextColor(ContextCompat.getColor(context, R.color.black));
            talkToModerator.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    /**
     * Maps the room name to a display name. Example: room "alice" becomes chatWith formatted with
     * "alice", with no count. "mainChat" with occupancy 12 and showOccupancy true becomes the
     * publicChatRoom text followed by " (12)".
     */
    protected void updateChatHeaderLabel(boolean showOccupancy) {
        String roomName;
        String roomDisplayName;
        roomName = chatAdapter.getRoomName();
        if ("mainChat".equals(roomName)) {
            roomDisplayName = getResources().getString(R.string.publicChatRoom);
            talkToModerator.setText(R.string.speakToModerator);
        } else {
            // The match is exact, including the trailing space-dash-space, and must agree with the
            // literals used in the click handlers.
            if ("moderator - ".equals(roomName)) {
                roomDisplayName = getResources().getString(R.string.moderator);
                talkToModerator.setText(R.string.backToPublicChat);
            } else {
                roomDisplayName = String.format(getResources().getString(R.string.chatWith), roomName);
            }
            // The count is shown only in the public room, whatever the model says.
            showOccupancy = false;
        }
        // When occupancy is null, or the count is not wanted, only the plain name is shown.
        roomDisplayName = occupancy != null && showOccupancy ? String.format("%s (%d)", roomDisplayName, occupancy) : String.format("%s", roomDisplayName);
        numberOfOnlineUsers.setText(roomDisplayName);
    }

    /**
     * Called by the superclass to choose between the moderator-toggle header and the room-picker
     * header.
     */
    @Override void childInitializeChat() {
        hasPrivateChat = chatModel.getIsPrivateChatAvailable();
        if (!hasPrivateChat) {
            setUpPublicChat();
        } else {
            setUpPrivateChat();
        }
    }

    @Override
    public void handleBannedUi(boolean status) {
        super.handleBannedUi(status);
        // status is passed straight through as the enabled flag for the gift button.
        setUpSendAndGiftButtons(status);
    }

    public void setUpSendAndGiftButtons(boolean enabled) {
        giftView.setEnabled(enabled);
        if (enabled) {
            // The tint shows whether the button is enabled, because a disabled ImageView looks the
            // same by default.
            giftView.setColorFilter(ContextCompat.getColor(getContext(), R.color.chatSendButton));
        } else {
            giftView.setColorFilter(ContextCompat.getColor(getContext(), R.color.chatSendButtonDeactivated));
        }
    }

    /**
     * The public and private setups are mirror images: exactly one of the two header controls is
     * visible.
     */
    protected void setUpPublicChat() {
        listChatsLayout.setVisibility(View.GONE);
        talkToModerator.setVisibility(View.VISIBLE);
    }

    protected void setUpPrivateChat() {
        talkToModerator.setVisibility(View.GONE);
        listChatsLayout.setVisibility(View.VISIBLE);
    }

    private void initializeListeners() {

        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof GiftOpener) {
                    ((GiftOpener) activity).showGiftFragment();
                }
            }
        });

        talkToModerator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the public and moderator rooms. Any other room, such as a
                // private chat with a user name, throws IllegalStateException.
                if (chatAdapter.getRoomName().equals("moderator - ")) {
                    switchRooms("mainChat");
                } else {
                    if (chatAdapter.getRoomName().equals("mainChat")) {
                        switchRooms("moderator - ");
                    } else {
                        throw new IllegalStateException(chatAdapter.getRoomName() + " is not supported");
                    }
                }
            }
        });

        listChatsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a nickname, the user is asked for one instead. Otherwise the layout is
                // disabled to block repeat taps, and finishedLoadingRooms re-enables it and
                // dismisses chatRoomDialog.
                if (testAndSetNickname()) {
                    listChatsLayout.setEnabled(false);
                    // The progress dialog is created once and reused for later taps.
                    if (chatRoomDialog == null) {
                        chatRoomDialog = new ProgressDialog(getContext(), R.style.AppSpecializedDialogs);
                    }
                    chatRoomDialog.show();
                    fetchOnlineUsers(true);
                } else {
                    askForNickname();
                }
            }
        });

        // keyboard listener to control scroller
        final ViewTreeObserver observer = messageList.getViewTreeObserver();
        // Infers the keyboard state from how much of the root view's height the visible window
        // frame leaves uncovered.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // Example: root height 2000 and visible frame bottom 1200 give keypadHeight 800,
                // which is above 2000 × 0.15 = 300, so the keyboard counts as open.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is
                    // perhaps enough to
                    // determine keypad
                    // height.

                    // keyboard is opened
                    if (!scrollerLocked) {
                        // Scrolls to the newest message once; the lock stops later layout passes
                        // from jumping back to the bottom.
                        setFocusToBottom();
                        scrollerLocked = true;
                    }

                } else {
                    // keyboard is closed
                    scrollerLocked = false;
                }
            }
        });
    }

    /**
     * Pop up dialog to fill the initial nick name.
     */
    @Override protected void askForNickname() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The login-required prompt runs even when no nickname dialog follows.
        IliApplication.getInstance().getDispatcher().getProfileDataRequired().loginRequired(getContext(), false);

        // A non-null updateFieldRequestId means a nickname update is already pending, so no second
        // dialog opens.
        if (updateFieldRequestId != null) {
            return;
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppSpecializedDialogs);
        final EditText input = new EditText(alert.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // In right-to-left mode, the text is aligned to the right edge.
        if (IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
            input.setGravity(Gravity.RIGHT);
        }

        alert.setMessage(R.string.fill_nickname).setView(input);

        IliAlertDialogUtils.setPositiveButton(alert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Checks the pending-request state again, under the fragment's lock, because a
                // request may have started while the dialog was open. An empty entry sets nothing.
                synchronized (ChatFragment.this) {
                    if (ChatFragment.this.updateFieldRequestId != null) {
                        return;
                    }
                    String nick = input.getText().toString();
                    if (nick.isEmpty()) {
                        return;
                    }
                    ChatFragment.this.setNickname(nick);
                }
            }
        });

        alert.show();
    }

    /**
     * Accepts an Integer string-resource id or a String. Any other type throws
     * IllegalArgumentException inside the runnable, not at the call site.
     */
    @Override public void showErrorMessage(final Object errorMessage) {
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                if (errorMessage instanceof Integer) {
                    Toast.makeText(getActivity(), ((Integer) errorMessage).intValue(), Toast.LENGTH_SHORT).show();
                } else if (errorMessage instanceof String) {
                    Toast.makeText(getActivity(), (String) errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    throw new IllegalArgumentException("Error mesage must be an integer or string");
                }
            }
        });
    }

    public void setFocusToBottom() {
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                // Example: with 25 messages, row 24 is selected.
                messageList.setSelection(chatAdapter.getCount() - 1);
            }
        });
    }

    /**
     * The room name is set first because updateChatHeader reads it. The picker colour is
     * recomputed after markAsViewed, so it shows only the unread messages still left. The adapter
     * update asks for a scroll to the last row.
     */
    @Override public void switchRooms(String roomName) {
        chatAdapter.setRoomName(roomName);

        updateChatHeader();
        chatAdapter.markAsViewed();
        if (chatAdapter.hasNewPrivateMessages()) {
            listChats.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        } else {
            listChats.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        updateAdapter(true);
    }

    /**
     * The flag is stored before the view is touched, so a call made before onCreateView still
     * takes effect.
     */
    public void hideGiftView() {

        giftsToBeHidden = true;

        if (giftView != null) {
            giftView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the flag so that later view creation shows the button, then shows it at once if it
     * already exists.
     */
    public void showGiftView() {

        giftsToBeHidden = false;

        if (giftView != null) {
            giftView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the header on every adapter update. The jump to the last row happens only when the
     * caller asks for it.
     */
    @Override void updateAdapterUi(boolean scrollToLastRow) {
        updateChatHeader();
        if (scrollToLastRow) {
            messageList.setSelection(chatAdapter.getCount() - 1);
        }
    }

    /**
     * The builder is built on the calling thread, taking a snapshot of online users and unread
     * rooms; only show() is posted to the UI thread.
     */
    @Override public void displayOnlineUsersDialog() {
        if (getActivity() == null) {
            return;
        }

        final AlertDialog.Builder alertDialog = new OnlineUsersDialog(getActivity(), chatAdapter);
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        });
    }

    /**
     * Each show builds a new dialog in the field. Hiding cancels only the latest one, if it is
     * showing, and logs any exception instead of letting it propagate.
     */
    @Override void showLoadingWheel(boolean show) {
        if (show) {
            loadingWheel = new ProgressDialog(getContext(), R.style.AppSpecializedDialogs);
            loadingWheel.setMessage(getResources().getString(R.string.loadingMessage));
            loadingWheel.show();
        } else {
            if (loadingWheel != null && loadingWheel.isShowing()) {
                try {
                    loadingWheel.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                    IliApplication.getInstance().getIliLogger().log(e);
                }
            }
        }
    }

    /**
     * Posted to the UI thread. The null checks cover a call made before the views or the room
     * dialog exist.
     */
    @Override public void finishedLoadingRooms() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (listChatsLayout != null) {
                    listChatsLayout.setEnabled(true);
                }
                if (chatRoomDialog != null) {
                    chatRoomDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void enableSend(Context context, boolean enable) {
        super.enableSend(context, enable);
        // The gift icon gets the giftButton tint whatever the value of enable.
        giftView.setColorFilter(ContextCompat.getColor(context, R.color.giftButton));
    }

    /**
     * Builds the room-picker dialog: a searchable list of online users, a negative button for the
     * main chat and a positive button for the moderator. Tapping an entry, or either button,
     * switches rooms.
     */
    public class OnlineUsersDialog extends AlertDialog.Builder implements
            DialogInterface.OnClickListener {

        private ChatAdapter chatAdapter;
        private String[] onlineUsers;
        private ArrayAdapter<String> usersAdapter;
        private HashSet<String> coloredUsers;

        public OnlineUsersDialog(Activity activity, ChatAdapter chatAdapter) {
            super(activity);

            this.chatAdapter = chatAdapter;
            // Both the user list and the unread set are taken once, when the dialog is built, and
            // do not change while it is open.
            onlineUsers = this.chatAdapter.getSortedOnlineUsersForSelectChat();
            coloredUsers = this.chatAdapter.newChatRooms();

            // The title says no users are online when the sorted list is empty.
            setTitle(onlineUsers.length > 0 ? R.string.chatWithDefault : R.string.noUsersOnline);
            setupMainChatButton();
            setupModeratorButton();

            final EditText searchUser = new EditText(activity);
            searchUser.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            searchUser.setHint(R.string.searchUsersHint);

            setView(searchUser);
            searchUser.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing filters the list by the text entered. The null guard covers the
                    // window before usersAdapter is assigned further down.
                    if (usersAdapter != null) {
                        usersAdapter.getFilter().filter(s);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            usersAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, onlineUsers) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the recycled row when there is one. Users in coloredUsers, meaning
                    // those with unread messages, are drawn in red and the rest in black.
                    TextView textView = (TextView) convertView;
                    if (null == textView) {
                        textView = (TextView) getActivity().getLayoutInflater().
                                inflate(android.R.layout.simple_list_item_1, parent, false);
                    }
                    textView.setText(getItem(position));
                    //Check if user has an unread message
                    if (getItem(position) != null && coloredUsers.contains(getItem(position))) {
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    } else {
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    }

                    return textView;
                }
            };
            // The dialog itself handles item clicks, through onClick below.
            setAdapter(usersAdapter, this);
        }

        private void setupMainChatButton() {
            String mainChat = getResources().getString(R.string.takeMeToMainChat);
            // The label is wrapped in a red font tag while there are unread public messages.
            setNegativeButton(
                    Html.fromHtml(chatAdapter.hasNewPublicMessages() ? "<font color=\"red\">" +
                            mainChat + "</font>" : mainChat),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            switchRooms("mainChat");
                            dialog.dismiss();
                        }
                    }
            );
        }

        private void setupModeratorButton() {
            String moderatorChat = getResources().getString(R.string.speakToModerator);
            setPositiveButton(
                    Html.fromHtml(coloredUsers.contains("moderator - ") ?
                            "<font color=\"red\">" + moderatorChat + "</font>" : moderatorChat),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            switchRooms("moderator - ");
                            dialog.dismiss();
                        }
                    }
            );
        }

        @Override
        public void onClick(DialogInterface dialog, final int position) {
            // position refers to the filtered list, and ArrayAdapter.getItem returns from the
            // filtered items, so the user name matches the row that was tapped.
            String user = usersAdapter.getItem(position);
            getStateLogin(user);
            switchRooms(user);
        }
    }

    /**
     * Implemented by a host activity to open the gift screen. When the host does not implement it,
     * the gift button stays hidden.
     */
    public interface GiftOpener {
        void showGiftFragment();
    }
}
