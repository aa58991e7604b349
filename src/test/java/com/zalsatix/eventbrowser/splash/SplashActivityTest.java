/*
 * Runs the splash start-up end to end against the stub backend: PIN entry, the app's
 * authentication schema, guest sign-up, location choice, and the token check that can lead to a
 * lock screen or wipe the session. Each PIN selects one stub app whose data decides the path: 2468
 * has several locations, 1357 a single one, 8642 a login page and 9753 a cancelled subscription.
 * Tests start the splash through AppHost.launchApp or launchWithPin, then follow the next started
 * activity, so the order is launch, PIN, then whatever screen comes after. What each step stored
 * is read back through the application's IliPreferencesManager.
 */
package com.zalsatix.eventbrowser.splash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;

import com.google.gson.JsonElement;
import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.balance.subscription.SubscriptionLockActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.Squares;
import com.zalsatix.eventbrowser.page.sidebar.LogoutItem;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.host.AppHost;
import com.zalsatix.host.Backend;
import com.zalsatix.model.dynamicauthentication.AuthenticationPage;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;

/** The start jobs of the splash: PIN, authentication schema, location, token check. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {

    /**
     * Both come from the running application, so they show what the app itself stored during a
     * test.
     */
    private final IliApplication app = IliApplication.getInstance();
    private final IliPreferencesManager prefs = app.getPreferencesManager();

    private ActivityController<MorningStarCCCSplashActivity> launchWithPin(String pin) throws Exception {
        // Starts the app, types the PIN into the dialog typePin returns and confirms it; the
        // controller is returned so tests can check whether the splash finishes.
        ActivityController<MorningStarCCCSplashActivity> splash = AppHost.launchApp();
        AppHost.typePin(pin).findViewById(R.id.confirm_button).performClick();
        return splash;
    }

    @Test
    public void wrongPinIsRefusedAndAskedAgainRightPinStoresTheAppId() throws Exception {
        AppHost.launchApp();
        // A one-character PIN is refused at once: the toast is already set when the click returns
        // and the same dialog stays open.
        Dialog first = AppHost.typePin("7");
        first.findViewById(R.id.confirm_button).performClick();
        assertEquals(app.getString(R.string.invalidPins), ShadowToast.getTextOfLatestToast());
        assertTrue("a one-character PIN keeps the dialog", first.isShowing());

        // 0000 passes that length check, so its refusal comes back later, which is why this toast
        // is waited for.
        AppHost.typePin("0000").findViewById(R.id.confirm_button).performClick();
        AppHost.waitFor("the invalid PIN toast", () ->
                app.getString(R.string.invalid_pin).equals(ShadowToast.getTextOfLatestToast()));
        // After the refused PIN a new dialog is shown, and no app id has been stored.
        Dialog again = AppHost.typePin("2468");
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertNull(prefs.getAppId());

        // 2468 is accepted; the app id arrives asynchronously, and with it the PIN flag is set.
        again.findViewById(R.id.confirm_button).performClick();
        AppHost.waitFor("the app id", () -> prefs.getAppId() != null);
        assertEquals("morningstar-guest", prefs.getAppId());
        assertTrue(prefs.getPinApp());
        // the app's own splash is registered once the app id is known, for later restarts
        assertSame(MorningStarCCCSplashActivity.class, app.getDispatcher().getSplashActivityClass());
        // and the start goes on to the authentication schema
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void appWithoutLoginOrSignupPageSignsUpAGuest() throws Exception {
        launchWithPin("2468");
        // With no login or sign-up page in the schema, the splash signs up a guest on its own; a
        // stored login id is the sign of it.
        AppHost.waitFor("the guest sign-up", () -> prefs.getLoginId() != null);
        // The stub server's record must be a guest of this app holding the same token the app
        // stored, while the app still counts itself as not logged in.
        Users.User user = BackendServer.start().users().get(prefs.getLoginId());
        assertTrue(user.guest);
        assertEquals("morningstar-guest", user.appId);
        assertEquals(user.token, prefs.getToken());
        assertFalse(prefs.getLoggedIn());
    }

    @Test
    public void appWithALoginPageOpensTheAuthenticationScreen() throws Exception {
        // 8642's app has a login page, so the splash hands its schema to AuthenticationActivity
        // under the AUTHENTICATION extra and finishes.
        ActivityController<MorningStarCCCSplashActivity> splash = launchWithPin("8642");
        Intent intent = AppHost.nextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        AuthenticationPage page = (AuthenticationPage) intent.getSerializableExtra("AUTHENTICATION");
        assertEquals("Log in", page.getLoginPage().getTitle());
        assertTrue(splash.get().isFinishing());
        assertTrue(prefs.getAppHasAuthentication());
        // No guest is created on this path, neither in the app's preferences nor on the server.
        assertNull("no guest is signed up", prefs.getLoginId());
        assertFalse(BackendServer.start().users().all().iterator().hasNext());
    }

    @Test
    public void severalLocationsGiveAPickerThatMustBeAnswered() throws Exception {
        ActivityController<MorningStarCCCSplashActivity> splash = launchWithPin("2468");
        // The picker cannot be closed by back press or an outside touch, so the start goes on only
        // once a location is chosen.
        AlertDialog picker = AppHost.locationPicker(splash);
        assertFalse(shadowOf(picker).isCancelable());
        assertFalse(shadowOf(picker).isCancelableOnTouchOutside());
        ListAdapter items = picker.getListView().getAdapter();
        // no last location is known here, so the data file's order stays
        assertArrayEquals(new Object[] {"Harbour Hall", "Park Stage", "Online"},
                new Object[] {items.getItem(0), items.getItem(1), items.getItem(2)});

        // Index 1 is Park Stage, whose id is stored once the main screen is up.
        AppHost.pick(picker, 1);
        AppHost.launchNext(PageActivity.class);
        assertEquals("loc-park", prefs.getLocationId());
    }

    @Test
    public void locationsThatCannotBeHadShowTheNoConnectionBarWhoseRetryAsksAgain() throws Exception {
        ActivityController<MorningStarCCCSplashActivity> splash = AppHost.launchApp();
        // The locations are taken out of the stub app's data before the PIN is confirmed, so the
        // request that follows fails and the splash shows a bar with a retry action.
        JsonElement locations = BackendServer.start().app("morningstar-guest").remove("locations");
        AppHost.typePin("2468").findViewById(R.id.confirm_button).performClick();
        AppHost.waitFor("the no-connection bar", () -> splash.get().findViewById(R.id.snackbar_action) != null);

        // Putting the same element back lets the retry succeed, and the picker follows as on a
        // normal start.
        BackendServer.start().app("morningstar-guest").add("locations", locations);
        splash.get().findViewById(R.id.snackbar_action).performClick();
        AppHost.pick(AppHost.locationPicker(splash), 0);
        AppHost.launchNext(PageActivity.class);
    }

    @Test
    public void aSingleLocationIsTakenWithoutAsking() throws Exception {
        // 1357's app has one location: it is stored without a picker and without asking for
        // location permission.
        ActivityController<MorningStarCCCSplashActivity> splash = launchWithPin("1357");
        AppHost.launchNext(PageActivity.class);
        assertEquals("loc-club", prefs.getLocationId());
        assertNull("no permission asked", shadowOf(splash.get()).getLastRequestedPermission());
        // The latest dialog is not one with a list, so no picker was shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
    }

    @Test
    public void tokenRefusedForACancelledSubscriptionOpensTheLockScreen() throws Exception {
        // The token check for 9753's user is refused for a cancelled subscription, which opens
        // SubscriptionLockActivity and closes the splash.
        ActivityController<MorningStarCCCSplashActivity> splash = launchWithPin("9753");
        SubscriptionLockActivity lock = AppHost.launchNext(SubscriptionLockActivity.class);
        assertEquals(app.getString(R.string.subscriptionRequired), lock.getTitle().toString());
        assertTrue(splash.get().isFinishing());
        // the session stays, for the subscription to be bought
        assertEquals(prefs.getToken(), BackendServer.start().users().get(prefs.getLoginId()).token);
    }

    @Test
    public void anAppThatNeedsNoProfileSavesItsTreeAndGoesOn() throws Exception {
        launchWithPin("1357");
        AppHost.launchNext(PageActivity.class);
        // as the server's app type says of an app without profiles
        prefs.setAppNeedsProfile(false);
        // The file name is built from the app id; after deleteCacheTree the next start reaches the
        // main screen and the file exists, so that start saved the tree though no profile is
        // needed.
        File saved = new File(app.getFilesDir(), "ILI" + prefs.getAppId() + ".data");
        app.deleteCacheTree();

        // setup runs the splash's full lifecycle, so its start-up jobs run as on a real launch.
        Robolectric.buildActivity(MorningStarCCCSplashActivity.class).setup();
        AppHost.launchNext(PageActivity.class);
        assertTrue(saved.exists());
    }

    @Test
    public void aTokenRefusalThatComesAfterTheSplashIsGoneIsDropped() throws Exception {
        launchWithPin("1357");
        AppHost.launchNext(PageActivity.class);
        // Cancelling the account on the server makes every later token check for this user fail.
        Backend.post("user_data/cancel/morningstar-single/" + prefs.getLoginId() + "/en", prefs.getToken());
        // get() builds the splash without running its lifecycle, and the check is given only a
        // weak reference to it.
        WeakReference<Activity> gone = new WeakReference<>(Robolectric.buildActivity(MorningStarCCCSplashActivity.class).get());
        new SplashActivity.CheckToken(gone).checkToken();
        // Clearing the reference before the answer arrives leaves the check with no activity to
        // act on, which is the case under test.
        gone.clear();

        // the next launch's own check is answered after it, and closes that splash
        ActivityController<MorningStarCCCSplashActivity> again = Robolectric.buildActivity(MorningStarCCCSplashActivity.class).setup();
        // The dropped answer must raise nothing, and the new splash's own refusal still has to
        // close it.
        AppHost.waitFor("the splash to close", () -> again.get().isFinishing());
    }

    /** Side menu → Log out → OK; returns the splash that the logout starts. */
    private static ActivityController<MorningStarCCCSplashActivity> logOut(PageActivity main) {
        // Taps the logout item, confirms the dialog, and builds the splash from the intent the
        // logout started, so it runs with that intent.
        Squares.tapSideBarItem(main, LogoutItem.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Robolectric.buildActivity(MorningStarCCCSplashActivity.class, AppHost.nextStartedActivity()).setup();
    }

    @Test
    public void anotherAppsPinAfterLogoutTakesThatAppsLocationStep() throws Exception {
        launchWithPin("1357");
        ActivityController<MorningStarCCCSplashActivity> splash = logOut(AppHost.launchNext(PageActivity.class));
        // After logout the PIN dialog shows again, and a different app's PIN takes that app's
        // path, here the picker of 2468's app.
        AppHost.typePin("2468").findViewById(R.id.confirm_button).performClick();
        // Index 2 is Online.
        AppHost.pick(AppHost.locationPicker(splash), 2);
        AppHost.launchNext(PageActivity.class);
        assertEquals("loc-online", prefs.getLocationId());
    }

    /**
     * The session ends on the server (the web site cancels the account) while the app is away: the
     * next launch wipes it and closes, and the launch after that, within seconds of the last tree
     * load, signs in again to the main screen.
     */
    @Test
    public void aStoredSessionTheServerRefusesIsWipedAndTheNextLaunchSignsInAgain() throws Exception {
        launchWithPin("1357");
        AppHost.launchNext(PageActivity.class);
        File saved = new File(app.getFilesDir(), "ILI" + prefs.getAppId() + ".data");
        // The account is cancelled while the main screen is up, so only the next launch's token
        // check meets the refusal.
        Backend.post("user_data/cancel/morningstar-single/" + prefs.getLoginId() + "/en", prefs.getToken());

        // That launch clears the stored login and deletes the saved tree file, then finishes.
        ActivityController<MorningStarCCCSplashActivity> again = Robolectric.buildActivity(MorningStarCCCSplashActivity.class).setup();
        AppHost.waitFor("the splash to close", () -> again.get().isFinishing());
        assertNull(prefs.getLoginId());
        assertFalse(saved.exists());

        // A further launch starts from nothing, signs up a new guest and reaches the main screen.
        Robolectric.buildActivity(MorningStarCCCSplashActivity.class).setup();
        AppHost.launchNext(PageActivity.class);
        assertTrue(BackendServer.start().users().get(prefs.getLoginId()).guest);
    }
}
