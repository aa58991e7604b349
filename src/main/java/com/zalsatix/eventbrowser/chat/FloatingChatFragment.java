/*
 * A chat fragment for a floating window: it reuses BaseChatFragment's setup and adapter, shows
 * messages in a single ListView with sending disabled, and leaves room switching, loading,
 * online-user and init hooks as no-ops.
 */
package com.zalsatix.eventbrowser.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsatix.eventbrowser.R;

public class FloatingChatFragment extends BaseChatFragment {
    private ListView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        messageView = (ListView) ret.findViewById(R.id.chat_view);
        messageView.setAdapter(chatAdapter);
        // Sending is switched off after the base view is built, so this view only displays
        // messages.
        enableSend(getContext(), false);

        return ret;
    }

    @Override
    int getLayoutRes() {
        return R.layout.chat_fragment_floating;
    }

    @Override
    int getChatMessageLayout() {
        return R.layout.chat_message_floating;
    }

    @Override
    void showLoadingWheel(boolean show) {}

    @Override
    void finishedLoadingRooms() {}

    @Override
    void updateAdapterUi(boolean isNewMessage) {
        // scroll to updates
        if (isNewMessage) {
            // Only new messages move the list, jumping to the last row; other adapter refreshes
            // keep the user's scroll position.
            messageView.setSelection(chatAdapter.getCount() - 1);
        }
    }

    @Override
    void childInitializeChat() {}

    @Override
    void displayOnlineUsersDialog() {}

    @Override
    void switchRooms(String roomId) {}
}
