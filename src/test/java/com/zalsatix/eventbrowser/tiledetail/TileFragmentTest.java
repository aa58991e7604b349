/*
 * Exercises the tile detail screen: a WebView showing a tile's page, and the object registered as
 * iliInterface that the page's script calls. Tests reach the screen through openWelcomeTile, which
 * enters with PIN 2468, opens the Welcome square and builds the TileActivity from the intent that
 * tap started. The bridge's methods are then called by reflection through js, and each outcome is
 * checked where it lands: a started activity, a dialog, a toast, a stub server counter, or the
 * script the WebView last evaluated. Picked or scanned data goes back through the activity's
 * result path, after which the page's callback or the upload answer is awaited.
 */
package com.zalsatix.eventbrowser.tiledetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.balance.BalanceActivity;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.Squares;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.host.AppHost;
import com.zalsatix.host.Backend;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.MoneyRoutes;
import com.zalsatix.utils.IliProperties;
import com.zalsatix.utils.QRCodeScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class TileFragmentTest {

    @Test
    public void pageScriptCallsOfTheBridgeReachTheirTargets() throws Exception {
        ActivityController<TileActivity> controller = openWelcomeTile();
        TileActivity tile = controller.get();
        ShadowActivity screen = shadowOf(tile);
        WebView web = tile.findViewById(R.id.tile_detail);
        // The page's URL is the CMS server address followed by /content/welcome, the Welcome
        // tile's link.
        assertEquals(IliProperties.getInstance().getCmsServerUrl() + "/content/welcome", shadowOf(web).getLastLoadedUrl());
        // Robolectric's shadow WebView keeps the object added under iliInterface, so the test can
        // call what the page's script would.
        Object bridge = shadowOf(web).getJavascriptInterface("iliInterface");

        // photo upload: camera or gallery, the gallery once the media may be read
        js(bridge, "uploadImage", "{\"album\":\"fans\"}");
        // Entry 1 of the source dialog is the gallery; the permission request it raises is granted
        // before the pick is started.
        AppHost.pick((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        AppHost.answerPermissionRequest(controller, true);
        // Each pick is checked by its action, the media collection it reads and its request code,
        // here 46.
        assertPick(screen.getNextStartedActivityForResult(), 46, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Adding an image to the page needs no chooser and no new permission answer; it goes
        // straight to a pick with request code 47.
        js(bridge, "addImageToHtml", "photo");
        assertPick(screen.getNextStartedActivityForResult(), 47, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A video upload raises its own permission request, then picks from the video collection
        // with code 48.
        js(bridge, "uploadVideo", "{\"album\":\"fans\"}");
        AppHost.answerPermissionRequest(controller, true);
        assertPick(screen.getNextStartedActivityForResult(), 48, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        // The JSON's title and beginTime become extras on an intent whose data is the calendar
        // events URI.
        js(bridge, "setCalender", "{\"title\":\"Winter concert\",\"beginTime\":1797708600000}");
        Intent event = screen.getNextStartedActivity();
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Winter concert", event.getStringExtra("title"));
        assertEquals(1797708600000L, event.getLongExtra("beginTime", 0));

        // The stream JSON becomes a Node for LiveStreamActivity whose model carries the given URL
        // as its HLS stream, under the node id asserted below.
        js(bridge, "openStream", "{\"_id\":\"x\",\"streamUrl\":\"" + IliProperties.getInstance().getCmsServerUrl() + "/content/stream.m3u8\"}");
        Intent stream = screen.getNextStartedActivity();
        assertEquals(LiveStreamActivity.class.getName(), stream.getComponent().getClassName());
        Node streamNode = (Node) stream.getSerializableExtra("node");
        assertEquals("livestreamtilewelcome", streamNode.getId());
        assertEquals(IliProperties.getInstance().getCmsServerUrl() + "/content/stream.m3u8", ((LiveStream) streamNode.getModel()).getStreamingUrls().getHls());

        IliPreferencesManager preferences = IliApplication.getInstance().getPreferencesManager();
        // A picture view is counted on the server; hits reads the count for picture_pic-7 until it
        // reaches 1.
        js(bridge, "trackPictureView", "pic-7", "slider-1");
        AppHost.waitFor("the picture hit", () -> hits("picture_pic-7", preferences) == 1);

        // A known menu page opens PageActivity on that page's node; an unknown target shows the
        // cannot_open_link toast instead.
        js(bridge, "openLinkInApp", "menu", "about");
        Intent about = screen.getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("pageabout", ((Node) about.getSerializableExtra("node")).getId());
        js(bridge, "openLinkInApp", "tilist", "nowhere");
        assertEquals(tile.getString(R.string.cannot_open_link), ShadowToast.getTextOfLatestToast());

        // The scanner is started for a result; returning qrResult calls the success callback named
        // in the call, with the text quoted.
        js(bridge, "readQRCode", "onScan", "onScanError");
        Intent scan = screen.getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        screen.receiveResult(scan, Activity.RESULT_OK, new Intent(scan).putExtra("qrResult", "ABC-123"));
        AppHost.waitFor("the scan's callback", () -> "javascript:onScan(\"ABC-123\")".equals(shadowOf(web).getLastEvaluatedJavascript()));

        // recording is for a tile shown on a live stream screen; this screen has none
        screen.clearNextStartedActivities();
        // Clearing the started activities first makes the null below mean that record started
        // nothing.
        js(bridge, "record");
        assertNull(screen.getNextStartedActivity());

        // a guest must sign in to update a profile
        js(bridge, "require_update_profile");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the sign-in prompt starts AuthenticationActivity.
        assertEquals(AuthenticationActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

        // A confirmed logout clears the stored login id and starts the splash again.
        js(bridge, "requestLogout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MorningStarCCCSplashActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertNull(preferences.getLoginId());
    }

    @Test
    public void aGalleryPhotoIsUploadedForThePage() throws Exception {
        ActivityController<TileActivity> controller = openWelcomeTile();
        TileActivity tile = controller.get();
        Object bridge = shadowOf((WebView) tile.findViewById(R.id.tile_detail)).getJavascriptInterface("iliInterface");
        // An 8 by 8 PNG written to the cache directory is the photo the gallery returns, passed on
        // as a media store URI from AppHost.mediaStoreFile.
        File photo = new File(tile.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        js(bridge, "uploadImage", "{\"album\":\"fans\"}");
        AppHost.pick((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        AppHost.answerPermissionRequest(controller, true);
        // The pick intent is read back so the result can be delivered against it.
        Intent pick = shadowOf(tile).getNextStartedActivityForResult().intent;
        AppHost.returnResult(tile, pick, Activity.RESULT_OK, new Intent().setData(AppHost.mediaStoreFile(photo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        // Done when the latest dialog is an AlertDialog whose message is photoUploadSuccessful.
        AppHost.waitFor("the upload's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && tile.getString(R.string.photoUploadSuccessful).contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void voteIsFreeOnceThenCostsACreditTheUserAgreesTo() throws Exception {
        TileActivity tile = openWelcomeTile().get();
        WebView web = tile.findViewById(R.id.tile_detail);
        Object bridge = shadowOf(web).getJavascriptInterface("iliInterface");
        BackendServer server = BackendServer.start();
        // the member has one credit left
        MoneyRoutes.balance(server, server.users().get(IliApplication.getInstance().getPreferencesManager().getLoginId()))
                .addProperty("credits", 1);

        // The first vote costs nothing and calls onVote with the clip id and 1.
        js(bridge, "vote", "clip-1", "onVote");
        AppHost.waitFor("the free vote", () -> "javascript:onVote(\"clip-1\", \"1\")".equals(shadowOf(web).getLastEvaluatedJavascript()));

        // A second vote on the same clip asks to spend a credit; agreeing reaches onVote with 2.
        js(bridge, "vote", "clip-1", "onVote");
        agreeTo("Your free vote is used. Vote again for 1 credits?");
        AppHost.waitFor("the paid vote", () -> "javascript:onVote(\"clip-1\", \"2\")".equals(shadowOf(web).getLastEvaluatedJavascript()));

        // the one credit is spent: the user is offered to buy more
        js(bridge, "vote", "clip-1", "onVote");
        // The third vote passes the same first prompt, but the one credit is gone, so a second
        // prompt offers to buy more.
        agreeTo("Your free vote is used. Vote again for 1 credits?");
        agreeTo("You have 0 credits, this takes 1. Buy credits now?");
        assertEquals(BalanceActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        // Agreeing to buy opens BalanceActivity and no vote is made, so the last script is still
        // the one with 2.
        assertEquals("javascript:onVote(\"clip-1\", \"2\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aScannedWebLinkOpensInThePageAndOtherTextGoesToItsScript() throws Exception {
        TileActivity tile = openWelcomeTile().get();
        WebView web = tile.findViewById(R.id.tile_detail);
        // a secure page loads no plain-HTTP content
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        Object bridge = shadowOf(web).getJavascriptInterface("iliInterface");
        // A scanned link on the CMS server is loaded into the WebView itself.
        String link = IliProperties.getInstance().getCmsServerUrl() + "/content/seat-12";
        scan(tile, bridge, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        // A file URL is not loaded: it reaches onScan as text, and the page's URL stays the
        // earlier link.
        scan(tile, bridge, "file:///sdcard/Download/ticket.pdf");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script != null && script.startsWith("javascript:onScan(") && script.contains("ticket.pdf"));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aTileGivenANewLinkLoadsIt() throws Exception {
        TileActivity tile = openWelcomeTile().get();
        // The fragment holds the tile's node; a copy of its Tile with a new link is set back
        // through setNode.
        TileFragment fragment = (TileFragment) tile.getSupportFragmentManager().findFragmentById(R.id.tile_detail_container);
        Tile moved = new Tile((Tile) fragment.getNode().getModel());
        String link = IliProperties.getInstance().getCmsServerUrl() + "/content/welcome-back";
        moved.setLinkTo(link);
        fragment.setNode(new Node(moved.getId(), "tile", moved));
        // setNode loads the new link with a _dt query parameter added, so only the start of the
        // URL is checked.
        String loaded = shadowOf((WebView) tile.findViewById(R.id.tile_detail)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(link + "?_dt="));
    }

    private static ActivityController<TileActivity> openWelcomeTile() throws Exception {
        // 2468 enters an app whose main screen has a Welcome square; opening it starts
        // TileActivity.
        Squares.open(AppHost.startToMainScreen("2468"), "Welcome");
        // setup builds the activity from the intent the tap started, and the wait covers the
        // WebView appearing after setup returns.
        ActivityController<TileActivity> controller = Robolectric.buildActivity(TileActivity.class, AppHost.nextStartedActivity()).setup();
        AppHost.waitFor("the tile page", () -> controller.get().findViewById(R.id.tile_detail) != null);
        return controller;
    }

    /** The page asks for a QR code and the scanner reads this text. */
    private static void scan(TileActivity tile, Object bridge, String text) throws Exception {
        js(bridge, "readQRCode", "onScan", "onScanError");
        Intent scan = shadowOf(tile).getNextStartedActivityForResult().intent;
        // returnResult delivers the scanner's answer, the text under qrResult, against the intent
        // the bridge started.
        AppHost.returnResult(tile, scan, Activity.RESULT_OK, new Intent(scan).putExtra("qrResult", text));
    }

    /** Calls the bridge as the page's script does: iliInterface.method(args). */
    private static void js(Object bridge, String method, String... args) throws Exception {
        // The bridge methods called here take only strings, so the parameter types are String, one
        // per argument.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        call.setAccessible(true);
        // The cast hands args over as the varargs array itself, one string per parameter.
        call.invoke(bridge, (Object[]) args);
        // Ends with an AppHost.waitFor on a condition already true, as Squares.open does after its
        // tap.
        AppHost.waitFor(method, () -> true);
    }

    private static void assertPick(ShadowActivity.IntentForResult pick, int requestCode, android.net.Uri collection) {
        // A pick is told apart by three things: the PICK action, the media collection it reads,
        // and the request code it was started with.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(collection, pick.intent.getData());
        assertEquals(requestCode, pick.requestCode);
    }

    private static void agreeTo(String message) {
        AppHost.waitFor(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        // The positive button is pressed and the dialog then dismissed, so a following agreeTo
        // with the same message, as in the vote test, cannot match this dialog while it still
        // shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.dismiss();
    }

    private static int hits(String object, IliPreferencesManager preferences) {
        try {
            // The server's view count for this object in the guest app; an IOException becomes an
            // AssertionError so the call fits inside a waitFor condition and fails the test.
            return Backend.post("presence/total/morningstar-guest/" + object + "/view_count", preferences.getToken()).getAsInt();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
