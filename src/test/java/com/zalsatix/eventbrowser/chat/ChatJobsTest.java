package com.zalsatix.eventbrowser.chat;

import static com.zalsatix.eventbrowser.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.PubNubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class ChatJobsTest {
    private PubNub ana;

    @After
    public void tearDown() {
        if (ana != null) {
            ana.destroy();
        }
    }

    /** J4: the lobby shows the history on entry, and two users chat in the room. */
    @Test
    public void lobbyChatShowsHistoryAndCarriesMessagesBothWays() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        PubNubServer pubNub = BackendServer.start().pubNub();
        List<JsonElement> toAna = new CopyOnWriteArrayList<>();
        ana = otherUser("Ana", "lobby", toAna);
        AppHost.waitFor("Ana in the lobby", () -> pubNub.present("lobby").contains(uuid("Ana")));
        say(ana, "lobby", "Ana", null, "Anyone here");

        tap(main, "Lobby chat");
        ChatActivity chat = AppHost.launchNext(ChatActivity.class);
        View root = chat.getWindow().getDecorView();
        AppHost.waitFor("the history", () -> shown(root).contains("Ana: Anyone here"));
        AppHost.waitFor("the guest in the lobby", () -> pubNub.present("lobby").contains(uuid("Guest")));

        ((EditText) root.findViewById(R.id.message_text)).setText("Hi Ana");
        root.findViewById(R.id.chat_send).performClick();
        AppHost.waitFor("Ana to get it", () -> toAna.toString().contains("Hi Ana"));
        assertTrue(pubNub.messages("lobby").get(1).toString().contains("\"username\":\"Guest\""));

        say(ana, "lobby", "Ana", null, "Welcome");
        AppHost.waitFor("Ana's answer", () -> shown(root).contains("Ana: Welcome"));
        assertEquals(3, shown(root).size());
    }

    /** J3: in full screen, the chat slides in over the video and carries the stream's chat. */
    @Test
    public void floatingChatOverTheVideoCarriesTheStreamChat() throws Exception {
        ActivityController<LiveStreamActivity> stream = openStream("Live now");
        List<JsonElement> toAna = new CopyOnWriteArrayList<>();
        ana = otherUser("Ana", "stream-main", toAna);
        View root = stream.get().getWindow().getDecorView();
        root.findViewById(R.id.fullSmallScreen).performClick();
        AppHost.turnAsRequested(stream);
        root.findViewById(R.id.layout_showChat).performClick();
        View floating = root.findViewById(R.id.frameLayout_floatingView);
        AppHost.waitFor("the floating chat", () -> floating.findViewById(R.id.chat_view) != null);
        assertEquals(View.VISIBLE, floating.getVisibility());

        say(ana, "stream-main", "Ana", null, "Great show");
        AppHost.waitFor("Ana's message over the video", () -> shown(floating).contains("Ana: Great show"));
        ((EditText) floating.findViewById(R.id.message_text)).setText("Loving it");
        floating.findViewById(R.id.chat_send).performClick();
        AppHost.waitFor("Ana to get it", () -> toAna.toString().contains("Loving it"));
    }
}
