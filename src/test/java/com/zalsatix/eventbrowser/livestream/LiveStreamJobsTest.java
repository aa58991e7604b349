/*
 * Covers the live stream screen against the stub backend: opening it from a home square, the
 * player's controls, the countdown, tabs that show tile lists, pages and tiles, the tile page's
 * JavaScript bridge, shared links, recreation and server updates. Tests open the stream either
 * with ChatTestSupport.openStream or by tapping a square on the main screen, then wait on visible
 * text, since the tabs arrive after the screen is set up. Several tests edit the server's data
 * through homeSquares and mainStream, some before the stream opens and some while it is shown, and
 * two pause their controller at the end so that the screen stops asking the server.
 */
package com.zalsatix.eventbrowser.livestream;

import static com.zalsatix.eventbrowser.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCInAppStreamingActivity;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.PageFragment;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Chat;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.host.AppHost;
import com.zalsatix.utils.IliProperties;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.ChatRoutes;
import com.zalsatix.view.IliVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class LiveStreamJobsTest {

    /** J1: the live stream square opens the stream with its tabs, and the view is counted. */
    @Test
    public void liveSquareOpensTheStreamWithItsTabs() throws Exception {
        // The "Programme" tab appearing is the sign that the tabs have loaded; the others are then
        // checked directly.
        View root = openStream("Live now").get().getWindow().getDecorView();
        AppHost.waitFor("the tabs", () -> find(root, "Programme") != null);
        assertNotNull(find(root, "Chat"));
        assertNotNull(find(root, "About the show"));
        assertNotNull(find(root, "More"));
        // The channel name is shown with three trailing spaces, as every name assertion in these
        // tests expects.
        assertEquals("Morning Star live   ", ((TextView) root.findViewById(R.id.channelName)).getText().toString());
        // The view is counted once, under the key "livestream_" followed by the stream's id.
        assertEquals(1, BackendServer.start().area(ChatRoutes.class).hits("livestream_stream-main", "view_count"));
    }

    /** J2: the stream plays; its controls pause and play, mute, turn the screen and leave. */
    @Test
    public void videoControlsPlayPauseMuteTurnAndLeave() throws Exception {
        // The stream URL is made playable, an hour long, before the screen opens, so the player
        // can start on it.
        AppHost.playable(STREAM_URL, 3600000);
        ActivityController<LiveStreamActivity> controller = openStream("Live now");
        View root = controller.get().getWindow().getDecorView();
        IliVideoView video = root.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
        AppHost.waitFor("the video to play", video::isPlaying);

        // The same control toggles: the first click pauses, the second plays again.
        root.findViewById(R.id.playPauseLayout).performClick();
        assertFalse(video.isPlaying());
        root.findViewById(R.id.playPauseLayout).performClick();
        assertTrue(video.isPlaying());

        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        // A non-zero volume first, so the mute click has something to drop to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        root.findViewById(R.id.muteUnmute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        root.findViewById(R.id.muteUnmute).performClick();
        // Unmuting sets half the maximum rather than the 8 set before; with a maximum of 15 the
        // integer division gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The full-screen control only requests landscape; turnAsRequested applies the turn, after
        // which the draggable video is hidden.
        root.findViewById(R.id.fullSmallScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        AppHost.turnAsRequested(controller);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.drag_video).getVisibility());

        // Leaving the live stream itself ends the screen, unlike leaving a switched video below.
        root.findViewById(R.id.exitStream).performClick();
        assertTrue(controller.get().isFinishing());
    }

    /** Before a scheduled stream starts, a countdown covers the video. */
    @Test
    public void scheduledStreamCountsDownToItsStart() throws Exception {
        View root = openStream("Next concert").get().getWindow().getDecorView();
        View counter = root.findViewById(R.id.counter_livestream);
        AppHost.waitFor("the countdown", () -> counter.getVisibility() == View.VISIBLE);
        // More than 365 days left means the scheduled start lies over a year ahead, so the
        // countdown stays up.
        assertTrue(Integer.parseInt(((TextView) root.findViewById(R.id.days)).getText().toString()) > 365);
    }

    /** J14: a tile of a tile list tab opens in place of the list, and closes back to it. */
    @Test
    public void tileOfAListTabOpensInPlace() throws Exception {
        LiveStreamActivity stream = openStream("Live now").get();
        View root = stream.getWindow().getDecorView();
        AppHost.waitFor("the tabs", () -> find(root, "Programme") != null);
        tap(stream, "Programme");
        // The Programme tab's fragment is taken right after the tap, and the tile then opens
        // inside its own child fragment manager.
        AnimationFragment list = (AnimationFragment) fragment(stream).getLiveStreamAdapter().getCurrentFragment();
        tap(stream, "First half");
        AppHost.waitFor("the tile", () -> list.getChildFragmentManager().findFragmentById(R.id.content_frame) instanceof TileFragment);
        // The tile opened is the one behind the row "First half".
        assertEquals("tileprog-first", ((TileFragment) list.getChildFragmentManager().findFragmentById(R.id.content_frame)).getNode().getId());
        // Closing puts the list back in the same frame.
        list.closeTile();
        AppHost.waitFor("the list again", () -> list.getChildFragmentManager().findFragmentById(R.id.content_frame) instanceof TileListFragment);
    }

    /** J15: a square of a page tab opens its screen. */
    @Test
    public void squareOfAPageTabOpensItsScreen() throws Exception {
        LiveStreamActivity stream = openStream("Live now").get();
        // The wait is for the page square's text, which must be laid out before the More tab is
        // tapped and then the square.
        AppHost.waitFor("the tabs", () -> find(stream.getWindow().getDecorView(), "Set list") != null);
        tap(stream, "More");
        tap(stream, "Set list");
        // A square of a page tab starts a TileActivity rather than opening in place, with its node
        // in the "node" extra.
        Intent tile = AppHost.nextStartedActivity();
        assertEquals(TileActivity.class.getName(), tile.getComponent().getClassName());
        assertEquals("tilesetlist", ((Node) tile.getSerializableExtra("node")).getId());
    }

    /** J16: a tile switches the player to another video, which plays and seeks; leaving it returns to the live stream. */
    @Test
    public void tileSwitchesTheVideoAndLeavingReturnsToTheStream() throws Exception {
        // A two-minute video made playable before the bridge asks for it.
        String backstage = IliProperties.getInstance().getCmsServerUrl() + "/content/backstage.mp4";
        AppHost.playable(backstage, 120000);
        LiveStreamActivity stream = openStream("Live now").get();
        View root = stream.getWindow().getDecorView();
        IliVideoView video = root.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
        AppHost.waitFor("the tabs", () -> find(root, "About the show") != null);
        // The bridge takes the stream as a JSON string, as the tile page's script would pass it.
        bridge(stream, "openStream", "{\"_id\":\"backstage\",\"vimeoId\":\"4711\",\"name\":\"Backstage\",\"streamType\":\"static\","
                + "\"streamUrl\":\"" + backstage + "\",\"emoticons\":[]}");
        AppHost.waitFor("the video to play", video::isPlaying);
        assertEquals("Backstage   ", ((TextView) root.findViewById(R.id.channelName)).getText().toString());
        ChatRoutes server = BackendServer.start().area(ChatRoutes.class);
        // The switched video is counted under "video_" followed by its id, and only once.
        AppHost.waitFor("the video hit", () -> server.hits("video_backstage", "view_count") == 1);

        SeekBar seek = root.findViewById(R.id.seekBar);
        // A user drag to 61000 ms; after a second of main-looper time the label reads 61 s as
        // minutes and seconds, "01:01".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 61000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:01", ((TextView) root.findViewById(R.id.seekCurrentTime)).getText().toString());

        // Leaving a switched video returns to the live stream's name and keeps the screen open.
        root.findViewById(R.id.exitStream).performClick();
        assertEquals("Morning Star live   ", ((TextView) root.findViewById(R.id.channelName)).getText().toString());
        assertFalse(stream.isFinishing());
    }

    /** J17: a tile starts in-app streaming, with the stream's chat floating over it; a stream without chat starts it without. */
    @Test
    public void tileStartsInAppStreamingWithOrWithoutChat() throws Exception {
        // Both streams open from the same main screen, one after the other, each through the
        // bridge's record call.
        PageActivity main = AppHost.startToMainScreen("2468");
        tap(main, "Live now");
        LiveStreamActivity stream = AppHost.launchNext(LiveStreamActivity.class);
        AppHost.waitFor("the tabs", () -> find(stream.getWindow().getDecorView(), "About the show") != null);
        bridge(stream, "record");
        InAppStreamingActivity streaming = AppHost.launchNext(MorningStarCCCInAppStreamingActivity.class);
        assertEquals("stream-main", streaming.getStreamId());
        // The chat node's channel is the stream's own id, which is how the floating chat finds its
        // room.
        assertEquals("stream-main", ((Chat) streaming.getChatNode().getModel()).getChannel());
        assertNotNull(streaming.getFloatingChatFragment());

        // Next concert has no chat, so in-app streaming starts without a floating chat fragment.
        tap(main, "Next concert");
        LiveStreamActivity next = AppHost.launchNext(LiveStreamActivity.class);
        AppHost.waitFor("the tabs", () -> find(next.getWindow().getDecorView(), "About the concert") != null);
        bridge(next, "record");
        InAppStreamingActivity alone = AppHost.launchNext(MorningStarCCCInAppStreamingActivity.class);
        assertEquals("stream-next", alone.getStreamId());
        assertNull(alone.getFloatingChatFragment());
    }

    /** J18: a shared link opens its stream through the link handler; a link the server does not know ends there. */
    @Test
    public void sharedLinkOpensItsStream() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("morningstar://share/live"));
        // The handler is looked up from the link as the system would resolve it, then checked to
        // be ShareUrlActivity.
        ComponentName handler = new ComponentName(main, main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals(ShareUrlActivity.class.getName(), handler.getClassName());
        ShareUrlActivity share = AppHost.launch(ShareUrlActivity.class, link.setComponent(handler));
        Intent opened = AppHost.nextStartedActivity();
        assertEquals(LiveStreamActivity.class.getName(), opened.getComponent().getClassName());
        // The node id is "livestream" followed by the stream id of the link's target.
        assertEquals("livestreamstream-main", ((Node) opened.getSerializableExtra("node")).getId());
        // The handler finishes once it has started the stream screen.
        assertTrue(share.isFinishing());

        // A link the server has no short link for only ends the handler.
        ShareUrlActivity unknown = AppHost.launch(ShareUrlActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("morningstar://share/gone")).setComponent(handler));
        AppHost.waitFor("the handler to end", unknown::isFinishing);

        // a link to a picture-taking square, which no screen of the app opens, ends there too
        BackendServer.start().data().getAsJsonObject("chat").getAsJsonObject("shortlinks").add("morningstar://share/photo",
                JsonParser.parseString("{\"action\":\"share\",\"targetId\":\"photo\",\"type\":\"takePicture\"}"));
        // A home square for the picture target, so the short link resolves to a square whose type
        // no screen handles.
        homeSquares().add(JsonParser.parseString("{\"_id\":\"sq-photo\",\"title\":\"Photo\",\"linkTo\":\"takePicture\","
                + "\"linkId\":\"photo\",\"data\":{\"_id\":\"photo\",\"tilesList\":[]}}"));
        // With activity checks on, starting an activity that is not declared throws, so the
        // handler must end without starting an undeclared screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShareUrlActivity photo = AppHost.launch(ShareUrlActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("morningstar://share/photo")).setComponent(handler));
        AppHost.waitFor("the handler to end", photo::isFinishing);
    }

    /** J1: the stream screen made anew, as the system does after a change it doesn't handle, shows one stream. */
    @Test
    public void streamScreenMadeAnewShowsOneStream() throws Exception {
        ActivityController<LiveStreamActivity> controller = openStream("Live now");
        // Recreating restores the saved fragments, and the screen must not add a second stream
        // fragment on top of the restored one.
        controller.recreate();
        AppHost.waitFor("the tabs", () -> find(controller.get().getWindow().getDecorView(), "Programme") != null);
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LiveStreamFragment).count());
    }

    /** J1: the stream's view made anew, while its fragment is kept (taken off the screen and put back), shows the tabs. */
    @Test
    public void streamViewMadeAnewShowsItsTabs() throws Exception {
        LiveStreamActivity stream = openStream("Live now").get();
        LiveStreamFragment fragment = fragment(stream);
        AppHost.waitFor("the tabs", () -> find(fragment.getView(), "Programme") != null);
        // Detaching and attaching with commitNow destroys and rebuilds the fragment's view while
        // the same fragment instance stays, so the tabs must be built again in the new view.
        stream.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        stream.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        AppHost.waitFor("the tabs again", () -> find(fragment.getView(), "Programme") != null);
    }

    /** J1: after a pause, a stream given once keeps its tabs, a tile of its own for each newtab tile, and the screen on. */
    @Test
    public void staticStreamKeepsItsTabsAndTheScreenOnAfterAPause() throws Exception {
        // The app is launched before the server data is changed, and the PIN and location are
        // given after it.
        ActivityController<MorningStarCCCSplashActivity> splash = AppHost.launchApp();
        String cms = IliProperties.getInstance().getCmsServerUrl();
        // The stream is marked static, and a square is added whose tile list has one tile with
        // newtab set and one without.
        mainStream().addProperty("isStatic", true);
        mainStream().getAsJsonArray("streamSquare").add(JsonParser.parseString("{\"_id\":\"stream-events\",\"title\":\"Events\","
                + "\"linkTo\":\"livestream-event\",\"linkId\":\"stream-events\",\"data\":{\"_id\":\"stream-events\",\"tilesList\":["
                + "{\"_id\":\"ev-warmup\",\"title\":\"Warm-up\",\"linkTo\":\"" + cms + "/content/warmup\",\"newtab\":true},"
                + "{\"_id\":\"ev-encore\",\"title\":\"Encore\",\"linkTo\":\"" + cms + "/content/encore\"}]}}"));
        AppHost.typePin("2468").findViewById(R.id.confirm_button).performClick();
        AppHost.pick(AppHost.locationPicker(splash), 0);
        tap(AppHost.launchNext(PageActivity.class), "Live now");
        ActivityController<LiveStreamActivity> controller = Robolectric.buildActivity(LiveStreamActivity.class, AppHost.nextStartedActivity()).setup();
        View root = controller.get().getWindow().getDecorView();
        // Both the newtab tile's title and the square's title must show before the pause.
        AppHost.waitFor("the tabs", () -> find(root, "Warm-up") != null && find(root, "Events") != null);

        controller.pause().resume();
        // Idling runs what resume posted, so the checks see the screen after the pause has been
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(root, "Warm-up"));
        assertNotNull(find(root, "Events"));
        // The keep-screen-on flag must still be set on the window after resume.
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** J15: a page tab that shows its one tile fills in the tile's link, as a tile tab does, and keeps it through the server's updates. */
    @Test
    public void pageTabOfOneTileFillsInItsLink() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        String cms = IliProperties.getInstance().getCmsServerUrl();
        // A page tab in detail with one tile square whose link carries the placeholders <appId>
        // and <livestreamId>.
        mainStream().getAsJsonArray("streamSquare").add(JsonParser.parseString("{\"_id\":\"stream-offer\",\"title\":\"Offer\","
                + "\"linkTo\":\"page\",\"linkId\":\"stream-offer\",\"data\":{\"_id\":\"stream-offer\",\"title\":\"Offer\",\"pageInDetail\":true,"
                + "\"squares\":[{\"_id\":\"sq-offer-tile\",\"title\":\"Your offer\",\"linkTo\":\"tile\",\"linkId\":\"offer-tile\","
                + "\"linkToId\":\"" + cms + "/content/offer/<appId>/<livestreamId>\"}]}}"));
        // the stream opens on that tab, so its tile is on screen when the server's update comes
        mainStream().addProperty("defaultTab", 5);
        tap(main, "Live now");
        ActivityController<LiveStreamActivity> controller = Robolectric.buildActivity(LiveStreamActivity.class, AppHost.nextStartedActivity()).setup();
        LiveStreamActivity stream = controller.get();
        AppHost.waitFor("the tabs", () -> find(stream.getWindow().getDecorView(), "Offer") != null);
        tap(stream, "Offer");
        TileFragment tile = (TileFragment) fragment(stream).getLiveStreamAdapter().getCurrentFragment();
        // The placeholders are filled with the app id and the stream id: morningstar-guest and
        // stream-main.
        assertEquals(cms + "/content/offer/morningstar-guest/stream-main", ((Tile) tile.getNode().getModel()).getLinkTo());
        // Adding another tab on the server is the update; the wait below sees it arrive through
        // the open screen.
        mainStream().getAsJsonArray("streamSquare").add(JsonParser.parseString("{\"_id\":\"stream-encore\",\"title\":\"Encore\","
                + "\"linkTo\":\"tile\",\"linkId\":\"stream-encore\",\"linkToId\":\"" + cms + "/content/encore\"}"));
        AppHost.waitFor("the update's new tab", () -> find(stream.getWindow().getDecorView(), "Encore") != null);
        // The filled link must survive the update and not revert to the placeholders.
        assertEquals(cms + "/content/offer/morningstar-guest/stream-main", ((Tile) tile.getNode().getModel()).getLinkTo());
        // left, so that it asks no more for a stream whose tabs the next test's server lacks
        controller.pause();
    }

    /** An update that drops the stream's last tab while it is shown leaves the other tabs working. */
    @Test
    public void updateThatDropsTheShownLastTabKeepsTheOthers() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        // The stream opens on the tab at index 4, which the wait below confirms is a page tab.
        mainStream().addProperty("defaultTab", 4);
        tap(main, "Live now");
        ActivityController<LiveStreamActivity> controller = Robolectric.buildActivity(LiveStreamActivity.class, AppHost.nextStartedActivity()).setup();
        LiveStreamActivity stream = controller.get();
        // The adapter is null until the tabs load, hence the null check before asking for its
        // current fragment.
        AppHost.waitFor("the last tab shown", () -> fragment(stream).getLiveStreamAdapter() != null
                && fragment(stream).getLiveStreamAdapter().getCurrentFragment() instanceof PageFragment);
        // Removing index 2 of streamSquare drops the shown page tab, as the wait below for "More"
        // gone shows.
        mainStream().getAsJsonArray("streamSquare").remove(2);
        // "Programme" still showing proves the remaining tabs were rebuilt rather than the pager
        // breaking.
        AppHost.waitFor("the update without it", () -> find(stream.getWindow().getDecorView(), "More") == null
                && find(stream.getWindow().getDecorView(), "Programme") != null);
        controller.pause();
    }

    /** The squares of the main page on the server. */
    private static JsonArray homeSquares() throws Exception {
        // The first menu entry's page holds the home squares; the tests edit this JsonArray in
        // place.
        return BackendServer.start().data().getAsJsonArray("menu").get(0).getAsJsonObject().getAsJsonObject("page").getAsJsonArray("squares");
    }

    /** The main stream on the server, as the app reads it. */
    private static JsonObject mainStream() throws Exception {
        // The main stream is found by its square's id "sq-live", and the square's data object is
        // returned for editing.
        for (JsonElement square : homeSquares()) {
            if (square.getAsJsonObject().get("_id").getAsString().equals("sq-live")) {
                return square.getAsJsonObject().getAsJsonObject("data");
            }
        }
        throw new AssertionError("No main stream");
    }

    /** A stream the server sends without emoticons still takes the server's update. */
    @Test
    public void streamWithoutEmoticonsTakesTheServersUpdate() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        // The fifth home square's stream data is edited before its screen opens.
        JsonObject next = BackendServer.start().data().getAsJsonArray("menu").get(0).getAsJsonObject().getAsJsonObject("page")
                .getAsJsonArray("squares").get(4).getAsJsonObject().getAsJsonObject("data");
        // With the emoticons gone and the name changed, the wait below passes only when the
        // server's update is applied to the open stream.
        next.remove("emoticons");
        next.addProperty("name", "Spring concert, moved");
        tap(main, "Next concert");
        TextView name = AppHost.launchNext(LiveStreamActivity.class).findViewById(R.id.channelName);
        AppHost.waitFor("the server's update", () -> "Spring concert, moved   ".equals(name.getText().toString()));
    }

    /** The time that a stream or the list of its tab carries, in English, is the server's on a device in another language. */
    @Test
    public void streamAndListTakeTheServersTimeInAnyLanguage() {
        Locale locale = Locale.getDefault();
        // A German default locale makes a locale-bound date parser reject the English day and
        // month names.
        Locale.setDefault(Locale.GERMANY);
        try {
            String answer = "{\"serverUTCtime\":\"Tue, 3 Jun 2014 10:15:30 GMT\"}";
            // Both models must parse the same server time to the same epoch milliseconds.
            assertEquals(1401790530000L, IliApplication.gson().fromJson(answer, LiveStream.class).getServerTime().getTime());
            assertEquals(1401790530000L, IliApplication.gson().fromJson(answer, Tiles.class).getServerTime().getTime());
        } finally {
            // The default locale is restored even if an assertion fails, so other tests keep their
            // locale.
            Locale.setDefault(locale);
        }
    }

    /**
     * The stream fragment lives in livestream_container; the cast fails if something else is
     * there.
     */
    private static LiveStreamFragment fragment(LiveStreamActivity stream) {
        return (LiveStreamFragment) stream.getSupportFragmentManager().findFragmentById(R.id.livestream_container);
    }
}
