/*
 * Robolectric tests of the chat screens over a stub PubNub server. Each test reaches the main
 * screen with PIN "2468" and sets up a second PubNub client, stored in ana, through
 * ChatTestSupport's otherUser, which collects what that client receives into a list. Messages are
 * published with say. What the app shows is read with shown and compared with the stub's presence
 * and message records. openLobby taps the lobby tile, builds ChatActivity and waits until the
 * app's user, "Guest", is present in "lobby". That way, messages published afterwards reach a
 * subscribed screen. tearDown destroys the ana client after every test.
 */
package com.zalsatix.eventbrowser.chat;

import static com.zalsatix.eventbrowser.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCInAppStreamingActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.PubNubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class ChatJobsTest {
    /**
     * The second client is kept in a field so tearDown can destroy it even when an assertion fails
     * partway through a test.
     */
    private PubNub ana;

    @After
    public void tearDown() {
        // Tests that create no second client leave ana null, so there is nothing to destroy.
        if (ana != null) {
            ana.destroy();
        }
    }

    /** J4: the lobby shows the history on entry, and two users chat in the room. */
    @Test
    public void lobbyChatShowsHistoryAndCarriesMessagesBothWays() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        PubNubServer pubNub = BackendServer.start().pubNub();
        // The list is read by the test's polling while the client's callbacks can append to it
        // from another thread, so a copy-on-write list is used.
        List<JsonElement> toAna = new CopyOnWriteArrayList<>();
        ana = otherUser("Ana", "lobby", toAna);
        // Ana's message is published before the lobby is opened, so it can only appear on the
        // screen through the history.
        say(ana, "lobby", "Ana", null, "Anyone here");

        tap(main, "Lobby chat");
        ChatActivity chat = AppHost.launchNext(ChatActivity.class);
        View root = chat.getWindow().getDecorView();
        AppHost.waitFor("the history", () -> shown(root).contains("Ana: Anyone here"));
        AppHost.waitFor("the guest in the lobby", () -> pubNub.present("lobby").contains(uuid("Guest")));

        ((EditText) root.findViewById(R.id.message_text)).setText("Hi Ana");
        root.findViewById(R.id.chat_send).performClick();
        AppHost.waitFor("Ana to get it", () -> toAna.toString().contains("Hi Ana"));
        // Index 1 is the app's message, because Ana's history message is index 0; the app
        // publishes it under the username "Guest".
        assertTrue(pubNub.messages("lobby").get(1).toString().contains("\"username\":\"Guest\""));

        say(ana, "lobby", "Ana", null, "Welcome");
        AppHost.waitFor("Ana's answer", () -> shown(root).contains("Ana: Welcome"));
        // Three lines are shown: the history message, "Hi Ana" and "Welcome".
        assertEquals(3, shown(root).size());
    }

    private ActivityController<ChatActivity> openLobby(PageActivity main) throws Exception {
        tap(main, "Lobby chat");
        // Waiting for Guest's presence before returning means that messages published after
        // openLobby find the screen already subscribed.
        ActivityController<ChatActivity> lobby = Robolectric.buildActivity(ChatActivity.class, AppHost.nextStartedActivity()).setup();
        PubNubServer pubNub = BackendServer.start().pubNub();
        AppHost.waitFor("the guest in the lobby", () -> pubNub.present("lobby").contains(uuid("Guest")));
        return lobby;
    }

    /** J4: the room list offers the users online; picking one tells since when and opens a direct chat. */
    @Test
    public void roomListOpensADirectChatWithAUserOnline() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        List<JsonElement> toAna = new CopyOnWriteArrayList<>();
        ana = otherUser("Ana", "lobby", toAna);
        // Ana's presence state carries a loginTime, which the "Logged in since" toast shown after
        // she is picked depends on.
        ana.setPresenceState().channels(Collections.singletonList("lobby"))
                .state(new JSONObject().put("loginTime", System.currentTimeMillis())).sync();
        View root = openLobby(main).get().getWindow().getDecorView();
        TextView header = root.findViewById(R.id.numberOfusers);
        say(ana, "lobby", "Ana", null, "Hello");
        // The header counts Ana and Guest in the lobby, which gives "Public chat (2)".
        AppHost.waitFor("the occupancy", () -> "Public chat (2)".equals(header.getText().toString()));

        root.findViewById(R.id.list_chat_layout).performClick();
        AppHost.waitFor("the room list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        // Entry 0 of the room list is Ana; picking it switches the header to the direct chat.
        AppHost.pick((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        assertEquals("Chat with Ana", header.getText().toString());
        AppHost.waitFor("since when Ana is here", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Logged in since"));

        ((EditText) root.findViewById(R.id.message_text)).setText("Just us");
        root.findViewById(R.id.chat_send).performClick();
        AppHost.waitFor("Ana to get it", () -> toAna.toString().contains("Just us"));
        // A message sent in the direct room carries messageTo naming the other user.
        assertTrue(toAna.toString().contains("\"messageTo\":\"Ana\""));
        say(ana, "lobby", "Ana", "Guest", "Only for you");
        say(ana, "lobby", "Ana", "Bob", "Only for Bob");
        say(ana, "lobby", "Ana", null, "For all");
        AppHost.waitFor("Ana's direct message", () -> shown(root).contains("Ana: Only for you"));
        // Of Ana's three messages, only the one addressed to Guest is shown in the direct room;
        // with "Just us", that makes two lines.
        assertEquals(2, shown(root).size());
    }

    /** J4: a direct message for a room not open is kept in its room, marked unread, whether or not a sound plays. */
    @Test
    public void directMessageForARoomNotOpenIsKeptInItsRoom() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        ana = otherUser("Ana", "lobby", new CopyOnWriteArrayList<>());
        say(ana, "lobby", "Ana", null, "Hello");
        View root = openLobby(main).get().getWindow().getDecorView();
        AppHost.waitFor("the history", () -> shown(root).contains("Ana: Hello"));
        // A message addressed to Guest arrives while the lobby is open; it is kept for Ana's room,
        // and the room selector's text turns red to mark it unread.
        say(ana, "lobby", "Ana", "Guest", "Only for you");
        TextView rooms = root.findViewById(R.id.selectChats);
        AppHost.waitFor("the unread mark", () -> rooms.getCurrentTextColor() == main.getColor(R.color.red));

        root.findViewById(R.id.list_chat_layout).performClick();
        AppHost.waitFor("the room list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AppHost.pick((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        // Ana's room holds only the direct message; her public "Hello" stays in the lobby.
        assertEquals(Collections.singletonList("Ana: Only for you"), shown(root));
    }

    /** J4: bad words are masked before they are sent, not inside longer words; a moderator's ban stops sending and hides the banned user's messages. */
    @Test
    public void badWordsAreMaskedAndAModeratorBanStopsSending() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        List<JsonElement> toModerator = new CopyOnWriteArrayList<>();
        // The second client's name is the same username that the historyControl message later
        // sends.
        ana = otherUser("moderator - Max", "lobby", toModerator);
        View root = openLobby(main).get().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.message_text)).setText("damn it");
        root.findViewById(R.id.chat_send).performClick();
        // Each letter of a masked word becomes "*", so "damn it" shows as "**** **"; the line
        // appears at once, and the moderator receives the masked text.
        assertEquals(Collections.singletonList("Guest: **** **"), shown(root));
        AppHost.waitFor("the moderator to get it", () -> toModerator.toString().contains("**** **"));
        ((EditText) root.findViewById(R.id.message_text)).setText("damned damn");
        root.findViewById(R.id.chat_send).performClick();
        // "damned" is left alone because the match covers whole words only, while the separate
        // "damn" is masked.
        assertEquals("Guest: damned ****", shown(root).get(1));

        // The control message names Guest as its historyControlId, asks for the history to be
        // removed and is dated one second ahead. The screen answers by disabling send, clearing
        // the shown messages and showing the banned dialog.
        ana.publish().channel("lobby").message(JsonParser.parseString("{\"type\":\"historyControl\",\"data\":{\"username\":"
                + "\"moderator - Max\",\"historyControlId\":\"Guest\",\"historyRemove\":\"true\",\"date\":"
                + (System.currentTimeMillis() + 1000) + ",\"banMessage\":\"revoked\"}}")).sync();
        AppHost.waitFor("the ban", () -> !root.findViewById(R.id.chat_send).isEnabled() && shown(root).isEmpty()
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.bannedMessage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** J4: a user the server has banned from the stream is told so on entry, and sent back. */
    @Test
    public void aUserBannedFromTheStreamIsSentBackOnEntry() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        // A "revokestream" ban for Guest in "lobby" is added to the server's chat data before the
        // lobby opens, so the screen finds it on entry.
        BackendServer.start().data().getAsJsonObject("chat").getAsJsonArray("bans").add(JsonParser.parseString(
                "{\"channel\":\"lobby\",\"nickName\":\"Guest\",\"bannedType\":\"revokestream\"}"));
        ChatActivity lobby = openLobby(main).get();
        AppHost.waitFor("the ban notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && main.getString(R.string.bannedFromStreamMessage)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the way back", lobby::isFinishing);
    }

    /** J3, J4: two chats open at once, the lobby and a stream's, each show only their own channel's messages. */
    @Test
    public void twoChatsOpenAtOnceShowOnlyTheirOwnMessages() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        ana = otherUser("Ana", "lobby", new CopyOnWriteArrayList<>());
        View lobby = openLobby(main).get().getWindow().getDecorView();
        // The stream screen is opened while the lobby screen still exists, so both chats are
        // subscribed at the same time, to "lobby" and to "stream-main".
        tap(main, "Live now");
        View stream = Robolectric.buildActivity(LiveStreamActivity.class, AppHost.nextStartedActivity()).setup().get().getWindow().getDecorView();
        PubNubServer pubNub = BackendServer.start().pubNub();
        AppHost.waitFor("the guest in the stream's chat", () -> pubNub.present("stream-main").contains(uuid("Guest")));

        say(ana, "lobby", "Ana", null, "In the lobby");
        say(ana, "stream-main", "Ana", null, "On the stream");
        AppHost.waitFor("both messages", () -> shown(lobby).contains("Ana: In the lobby") && shown(stream).contains("Ana: On the stream"));
        // Each screen lists only the message from its own channel, even though both were published
        // back to back.
        assertEquals(Collections.singletonList("Ana: In the lobby"), shown(lobby));
        assertEquals(Collections.singletonList("Ana: On the stream"), shown(stream));
    }

    /** J4: the chat goes on after the screen pauses and resumes. */
    @Test
    public void chatGoesOnAfterPauseAndResume() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        List<JsonElement> toAna = new CopyOnWriteArrayList<>();
        ana = otherUser("Ana", "lobby", toAna);
        ActivityController<ChatActivity> lobby = openLobby(main);
        PubNubServer pubNub = BackendServer.start().pubNub();
        // Stopping the screen removes Guest from the lobby's presence, and restarting it brings
        // Guest back before the chat is tried again.
        lobby.pause().stop();
        AppHost.waitFor("the guest to leave", () -> !pubNub.present("lobby").contains(uuid("Guest")));
        lobby.restart().start().resume();
        AppHost.waitFor("the guest back", () -> pubNub.present("lobby").contains(uuid("Guest")));

        View root = lobby.get().getWindow().getDecorView();
        say(ana, "lobby", "Ana", null, "Still there");
        AppHost.waitFor("Ana's message", () -> shown(root).contains("Ana: Still there"));
        ((EditText) root.findViewById(R.id.message_text)).setText("Yes");
        root.findViewById(R.id.chat_send).performClick();
        AppHost.waitFor("Ana to get it", () -> toAna.toString().contains("Yes"));
    }

    /** J3: in full screen, the chat slides in over the video and carries the stream's chat. */
    @Test
    public void floatingChatOverTheVideoCarriesTheStreamChat() throws Exception {
        ActivityController<LiveStreamActivity> stream = openStream("Live now");
        List<JsonElement> toAna = new CopyOnWriteArrayList<>();
        ana = otherUser("Ana", "stream-main", toAna);
        View root = stream.get().getWindow().getDecorView();
        // the stream has arrived, with the chat that the floating view carries
        AppHost.waitFor("the tabs", () -> find(root, "About the show") != null);
        root.findViewById(R.id.fullSmallScreen).performClick();
        // The full-screen tap asks for a new orientation, and turnAsRequested applies it to the
        // activity before the chat button is tapped.
        AppHost.turnAsRequested(stream);
        root.findViewById(R.id.layout_showChat).performClick();
        View floating = root.findViewById(R.id.frameLayout_floatingView);
        AppHost.waitFor("the floating chat", () -> floating.findViewById(R.id.chat_view) != null);
        // The floating view is visible and holds a chat_view, which carries the stream's channel
        // both ways.
        assertEquals(View.VISIBLE, floating.getVisibility());

        say(ana, "stream-main", "Ana", null, "Great show");
        AppHost.waitFor("Ana's message over the video", () -> shown(floating).contains("Ana: Great show"));
        ((EditText) floating.findViewById(R.id.message_text)).setText("Loving it");
        floating.findViewById(R.id.chat_send).performClick();
        AppHost.waitFor("Ana to get it", () -> toAna.toString().contains("Loving it"));
    }

    /** J5: in-app streaming started from a tile shows the stream's chat over the screen, and the user writes in it. */
    @Test
    public void inAppStreamingShowsTheStreamChatOverTheScreen() throws Exception {
        LiveStreamActivity stream = openStream("Live now").get();
        List<JsonElement> toAna = new CopyOnWriteArrayList<>();
        ana = otherUser("Ana", "stream-main", toAna);
        AppHost.waitFor("the tabs", () -> find(stream.getWindow().getDecorView(), "About the show") != null);
        // The "record" call leads the app to start MorningStarCCCInAppStreamingActivity, whose
        // window is then searched for the chat.
        bridge(stream, "record");
        View root = AppHost.launchNext(MorningStarCCCInAppStreamingActivity.class).getWindow().getDecorView();
        AppHost.waitFor("the floating chat", () -> root.findViewById(R.id.chat_view) != null);

        say(ana, "stream-main", "Ana", null, "Go live");
        AppHost.waitFor("Ana's message over the screen", () -> shown(root).contains("Ana: Go live"));
        ((EditText) root.findViewById(R.id.message_text)).setText("On air");
        root.findViewById(R.id.chat_send).performClick();
        // A message written over the in-app streaming screen reaches Ana on "stream-main".
        AppHost.waitFor("Ana to get it", () -> toAna.toString().contains("On air"));
    }
}
