package com.zalsatix.eventbrowser.chat;

import android.os.Bundle;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;

/**
 * Shows the chat of the node given in the "node" extra on its own screen, through the dispatcher's
 * ChatFragment.
 */
public class ChatActivity extends IliActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first, so node is set before it goes into the fragment's arguments.
        super.initNode(savedInstanceState);

        // On recreation the fragment manager restores the fragment that was added before.
        if (savedInstanceState == null) {
            ChatFragment chatFragment = IliApplication.getInstance().getDispatcher().getChatFragmentInstance();
            Bundle args = new Bundle();
            // The node travels as a Serializable in the arguments and is restored with the
            // fragment.
            args.putSerializable("node", node);
            chatFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, chatFragment)
                    .commit();
        }

        super.onCreateEnd(savedInstanceState);
    }
}
