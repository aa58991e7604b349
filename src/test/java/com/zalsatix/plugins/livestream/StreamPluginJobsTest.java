/*
 * Robolectric tests of the live stream screen's features against the host's backend server, its
 * chat and money routes, and a PubNub server. The features covered are coin gifts, view hits and
 * the viewer count, share, likes, votes and the vote timer, the top giver and crowned user
 * overlays, switching videos, and behaviour around pauses. Tests click views in the window's decor
 * view and poll with AppHost.waitFor. passTime and whileTimePasses move the main looper's clock so
 * timers and delayed tasks run. A second chat client, made by otherUser, collects what reaches the
 * moderator, and tearDown destroys it after each test.
 */
package com.zalsatix.plugins.livestream;

import static com.zalsatix.eventbrowser.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.PubNub;
import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceActivity;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.ChatRoutes;
import com.zalsatix.stubserver.MoneyRoutes;
import com.zalsatix.stubserver.PubNubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class StreamPluginJobsTest {
    /**
     * Set only by tests that need a moderator in the chat; null otherwise, which tearDown checks
     * before destroying it.
     */
    private PubNub moderator;

    @After
    public void tearDown() {
        if (moderator != null) {
            moderator.destroy();
        }
    }

    /** The main stream, once its chat tab is subscribed. */
    private static View openStreamChat() throws Exception {
        LiveStreamActivity stream = openStream("Live now").get();
        PubNubServer pubNub = BackendServer.start().pubNub();
        // The chat is ready once the PubNub server lists the guest's uuid as present on the
        // "stream-main" channel.
        AppHost.waitFor("the stream's chat", () -> pubNub.present("stream-main").contains(uuid("Guest")));
        return stream.getWindow().getDecorView();
    }

    /** Buys count of the stream's emoticon at index through the gift panel; returns the dialog the purchase ends in, if any. */
    private static void gift(View root, int index, int count) {
        // The flow is: open the panel, wait for the grid, click emoticon index, set the count in
        // the buy dialog and confirm.
        root.findViewById(R.id.emoticons_gift).performClick();
        AppHost.waitFor("the gift panel", () -> root.findViewById(R.id.emoticons_grid) != null);
        GridView grid = root.findViewById(R.id.emoticons_grid);
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        Dialog buy = ShadowDialog.getLatestDialog();
        ((NumberPicker) buy.findViewById(R.id.emoticons_dialog_number_picker)).setValue(count);
        buy.findViewById(R.id.emoticons_dialog_positive_button).performClick();
    }

    /** The signed-in user's balance on the server. */
    private static JsonObject balance() throws Exception {
        BackendServer server = BackendServer.start();
        // The balance is the JSON object the server keeps for the signed-in user, so coins writes
        // straight into the server's state.
        return MoneyRoutes.balance(server, server.users().get(IliApplication.getInstance().getPreferencesManager().getLoginId()));
    }

    private static void coins(int coins) throws Exception {
        balance().addProperty("coins", coins);
    }

    private static void passTime(int seconds) {
        // idleFor moves the main looper's clock forward and runs every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the condition while time passes, as it does on a device: Picasso hands its pictures over after a delay. */
    private static void whileTimePasses(String what, BooleanSupplier condition) {
        AppHost.waitFor(what, () -> {
            // Each poll advances time by 250 ms, so the wait itself lets delayed tasks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** J6: a gift is paid with coins and shows in the chat; without enough coins the balance screen is offered. */
    @Test
    public void giftsArePaidWithCoinsAndShownInTheChat() throws Exception {
        View root = openStreamChat();
        List<JsonElement> toModerator = new CopyOnWriteArrayList<>();
        moderator = otherUser("moderator - Max", "stream-main", toModerator);
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        coins(30);
        root.findViewById(R.id.emoticons_gift).performClick();
        // The coins view appears once the panel opens and must show the 30 set above; the panel is
        // closed again before gifting.
        AppHost.waitFor("the coins", () -> root.findViewById(R.id.view_coins) != null && text(root, R.id.view_coins).equals("Coins: 30"));
        root.findViewById(R.id.emoticons_close).performClick();

        gift(root, 0, 2);
        AppHost.waitFor("the gift in the chat", () -> toModerator.toString().contains("\"numberOfEmoticons\":\"2\""));
        // Two of emoticon 0 took 30 coins down to 20, so one costs 5.
        assertEquals(20, server.coins("user1"));
        assertTrue(toModerator.toString().contains("rose_1x.png"));

        gift(root, 1, 2);
        // Two of emoticon 1 would take 40, more than the 20 left, so the purchase is replaced by
        // an offer to buy coins.
        AppHost.waitFor("the offer to buy coins", () -> String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getMessage()).equals("You have 20 coins, this takes 40. Buy coins now?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(BalanceActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        // Accepting the offer only opens the balance screen; the coins on the server stay at 20.
        assertEquals(20, server.coins("user1"));
    }

    /** J7: the stream sends live view hits and shows how many watch. */
    @Test
    public void viewersAreCountedAndShown() throws Exception {
        View root = openStream("Live now").get().getWindow().getDecorView();
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        // One live hit arrives as the stream opens; after 30 s the count reaches 4, one hit at
        // start plus one per 10 s.
        AppHost.waitFor("a live hit", () -> server.hits("livestream_stream-main", "view_count_live") == 1);
        passTime(30);
        AppHost.waitFor("the viewers", () -> text(root, R.id.numberOfCurrentViewers).equals("1"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.views).getVisibility());
        AppHost.waitFor("a live hit every 10 s", () -> server.hits("livestream_stream-main", "view_count_live") == 4);
    }

    /** J8: share offers the stream's share message to other apps. */
    @Test
    public void shareOffersTheStreamsMessage() throws Exception {
        View root = openStream("Live now").get().getWindow().getDecorView();
        root.findViewById(R.id.share).performClick();
        Intent chooser = AppHost.nextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, whose text must match exactly.
        assertEquals("Watch Morning Star live: morningstar://share/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J9: a like is counted by the server, shown, and told to the moderators in the chat; a second tap takes it back. */
    @Test
    public void likeIsCountedShownAndToldToTheModerator() throws Exception {
        View root = openStreamChat();
        List<JsonElement> toModerator = new CopyOnWriteArrayList<>();
        moderator = otherUser("moderator - Max", "stream-main", toModerator);
        // The moderator speaks first and the test waits to see it in the chat before liking; the
        // like note is then addressed to that moderator.
        say(moderator, "stream-main", "moderator - Max", null, "Welcome");
        AppHost.waitFor("the moderator in the chat", () -> shown(root).contains("Max: Welcome"));
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        root.findViewById(R.id.likesLayout).performClick();
        AppHost.waitFor("the like", () -> text(root, R.id.numberOfLikes).equals("1"));
        assertEquals(1, server.likes("livestream_stream-main"));
        AppHost.waitFor("the moderator to hear of it", () -> toModerator.toString().contains("likes this channel"));
        assertTrue(toModerator.toString().contains("\"messageTo\":\"moderator - Max\""));

        // A second tap on the same layout takes the like back, both on screen and on the server.
        root.findViewById(R.id.likesLayout).performClick();
        AppHost.waitFor("the like taken back", () -> text(root, R.id.numberOfLikes).equals("0"));
        assertEquals(0, server.likes("livestream_stream-main"));
    }

    /** J10: the first vote is free; the next one, once accepted, costs the vote's price (a credit). */
    @Test
    public void freeVoteThenPaidVote() throws Exception {
        View root = openStream("Live now").get().getWindow().getDecorView();
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        root.findViewById(R.id.voteButton).performClick();
        AppHost.waitFor("the vote", () -> text(root, R.id.numberOfVotes).equals("1"));
        // The first vote's note reports it as free and gives the coins left.
        AppHost.waitFor("the vote's note", () -> "A free vote was cast. You have 120 Coins left."
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));

        // With the free vote used, the second tap asks before charging; confirming casts a paid
        // vote that the server counts.
        root.findViewById(R.id.voteButton).performClick();
        AppHost.waitFor("the offer of a paid vote", () -> String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getMessage()).startsWith("Your free vote is used"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the paid vote", () -> text(root, R.id.numberOfVotes).equals("2"));
        assertEquals(2, server.votes("stream-main"));
        // After the paid vote the user's balance holds 39 credits.
        assertEquals(39, balance().get("credits").getAsInt());
    }

    /** J11: the timer says a vote is free now, and counts down to the next free vote once it is used. */
    @Test
    public void timerCountsDownToTheNextFreeVote() throws Exception {
        View root = openStream("Live now").get().getWindow().getDecorView();
        // The "vote now" view shows while a free vote is available.
        AppHost.waitFor("vote now", () -> root.findViewById(R.id.textView_voteNow).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.voteButton).performClick();
        AppHost.waitFor("the vote", () -> text(root, R.id.numberOfVotes).equals("1"));
        passTime(15);
        // After the free vote and 15 s, the timer reads under an hour: "00:59:" followed by the
        // seconds.
        AppHost.waitFor("the countdown", () -> text(root, R.id.voteTimer).startsWith("00:59:"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.textView_freeVoteIn).getVisibility());
    }

    /** J12: the one who gave most to the stream shows over the video. */
    @Test
    public void topGiverShowsOverTheVideo() throws Exception {
        View root = openStreamChat();
        View topGiver = root.findViewById(R.id.mediaControllerTopGiverLayout);
        // The top giver overlay stays hidden until someone has given.
        assertEquals(View.GONE, topGiver.getVisibility());
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        coins(30);
        gift(root, 0, 3);
        // Three of emoticon 0 at 5 each take 30 down to 15, which is the 15 shown as the
        // contribution.
        AppHost.waitFor("the gift", () -> server.coins("user1") == 15);
        // Time is passed so that a refresh comes due and updates the overlay.
        passTime(15);
        AppHost.waitFor("the top giver", () -> topGiver.getVisibility() == View.VISIBLE);
        assertEquals("Guest", text(topGiver, R.id.topPersonNick));
        assertEquals("15", text(topGiver, R.id.contribution));
    }

    /** J13: a stream with a crowned user shows their name over the video. */
    @Test
    public void crownedUserShowsOverTheVideo() throws Exception {
        View root = openStream("Next concert").get().getWindow().getDecorView();
        // This stream's data names a crowned user, so the overlay shows that name without any
        // gift.
        AppHost.waitFor("the crowned user", () -> text(root, R.id.topPersonNick).equals("Lena"));
    }

    /** J13: the crowned user shown follows the stream: a new name, the old one back, the crown lost and won back. */
    @Test
    public void crownedUserFollowsTheStream() throws Exception {
        View root = openStream("Next concert").get().getWindow().getDecorView();
        View crowned = root.findViewById(R.id.mediaControllerTopGiverLayout);
        whileTimePasses("Lena crowned", () -> text(root, R.id.topPersonNick).equals("Lena") && crowned.getVisibility() == View.VISIBLE);
        JsonObject stream = null;
        // Finds the "sq-next" square on the first menu page and takes its data object; the loop
        // keeps the last match, and stream stays null if none is found.
        for (JsonElement square : BackendServer.start().data().getAsJsonArray("menu").get(0).getAsJsonObject().getAsJsonObject("page").getAsJsonArray("squares")) {
            stream = square.getAsJsonObject().get("_id").getAsString().equals("sq-next") ? square.getAsJsonObject().getAsJsonObject("data") : stream;
        }
        // Each change is written into the server's own data, so the screen's next refresh picks it
        // up; isCrown false hides the overlay.
        stream.addProperty("crownName", "Mia");
        AppHost.waitFor("Mia crowned", () -> text(root, R.id.topPersonNick).equals("Mia"));
        stream.addProperty("crownName", "Lena");
        AppHost.waitFor("Lena crowned again", () -> text(root, R.id.topPersonNick).equals("Lena"));
        stream.addProperty("isCrown", false);
        AppHost.waitFor("no crown", () -> crowned.getVisibility() == View.GONE);
        stream.addProperty("isCrown", true);
        whileTimePasses("the crown back", () -> crowned.getVisibility() == View.VISIBLE);
    }

    /** J7, J9, J16: a video that a tile switches to shows its own like state, and its view hits go on. */
    @Test
    public void switchedVideoShowsItsOwnLikeAndSendsViewHits() throws Exception {
        LiveStreamActivity stream = openStream("Live now").get();
        View root = stream.getWindow().getDecorView();
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        // The tabs are waited for so the stream is fully set up before the like and the switch.
        AppHost.waitFor("the tabs", () -> find(root, "About the show") != null);
        root.findViewById(R.id.likesLayout).performClick();
        AppHost.waitFor("the like", () -> text(root, R.id.numberOfLikes).equals("1"));
        // The bridge call opens a static video; its view hits go under the id with "livestream_"
        // in front, so "backstage" becomes "livestream_backstage".
        bridge(stream, "openStream", "{\"_id\":\"backstage\",\"vimeoId\":\"4711\",\"name\":\"Backstage\",\"streamType\":\"static\","
                + "\"streamUrl\":\"" + STREAM_URL + "\",\"emoticons\":[]}");
        AppHost.waitFor("a live hit for the video", () -> server.hits("livestream_backstage", "view_count_live") == 1);
        // The like icon is built from R.drawable.like, so the like given on the main stream does
        // not carry over to this video.
        assertEquals(R.drawable.like, shadowOf(((ImageView) root.findViewById(R.id.likeLiked)).getDrawable()).getCreatedFromResId());
    }

    /** J11: the timer goes on after the screen pauses while the timer waits for the server. */
    @Test
    public void timerGoesOnAfterAPauseDuringItsRequest() throws Exception {
        ActivityController<LiveStreamActivity> stream = openStream("Live now");
        View root = stream.get().getWindow().getDecorView();
        // One full pause and resume comes first, before the timed pause below.
        stream.pause().resume();
        // paused again as soon as the timer has asked the server
        new Handler(Looper.getMainLooper()).post(stream::pause);
        shadowOf(Looper.getMainLooper()).idle();
        stream.resume();
        root.findViewById(R.id.voteButton).performClick();
        AppHost.waitFor("the vote", () -> text(root, R.id.numberOfVotes).equals("1"));
        passTime(15);
        // The countdown still appears once time passes, so the timer survived the pause during its
        // request.
        AppHost.waitFor("the countdown", () -> text(root, R.id.voteTimer).startsWith("00:59:"));
    }

    /** J9, J10: a vote and a like answered once the screen is paused leave the counts unasked until the screen resumes. */
    @Test
    public void voteAndLikeAnsweredAfterAPauseAskNoCountsInTheBackground() throws Exception {
        ActivityController<LiveStreamActivity> stream = openStream("Live now");
        View root = stream.get().getWindow().getDecorView();
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        AppHost.waitFor("the counts", () -> text(root, R.id.numberOfVotes).equals("0") && text(root, R.id.numberOfLikes).equals("0"));
        root.findViewById(R.id.voteButton).performClick();
        root.findViewById(R.id.likesLayout).performClick();
        // The pause comes right after both clicks, so their answers arrive while the screen is
        // paused.
        stream.pause();
        AppHost.waitFor("the vote and the like", () -> text(root, R.id.numberOfVotes).equals("1") && text(root, R.id.numberOfLikes).equals("1"));
        // The count requests made so far are recorded, and must not grow while the screen stays
        // paused.
        int votes = server.hits("stream-main", "votes_count");
        int likes = server.hits("livestream_stream-main", "get_likes");
        passTime(60);
        // The real sleep gives background work time to run, on top of the 60 s moved on the
        // looper's clock.
        Thread.sleep(1000);
        assertEquals(votes, server.hits("stream-main", "votes_count"));
        assertEquals(likes, server.hits("livestream_stream-main", "get_likes"));
    }
}
