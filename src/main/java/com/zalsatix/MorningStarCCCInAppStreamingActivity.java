package com.zalsatix;

import android.os.Bundle;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.InAppStreamingActivity;

/**
 * Gives this app its own in-app streaming activity class, which fillDispatcher registers. It shows
 * the stream's floating chat, built by InAppStreamingActivity, over the screen.
 */
public class MorningStarCCCInAppStreamingActivity extends InAppStreamingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, so the fragment manager has already restored any saved fragments before the
        // check below.
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager restores the chat it showed.
        if (getFloatingChatFragment() != null && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.inapp_streaming_chat, getFloatingChatFragment()).commit();
        }
    }
}
