/*
 * Starts the app through AppHost to its main screen with the code 2468. It then checks the menu
 * tree read back from disk and the tabs and texts built from it, and a logout from the side bar.
 * The texts helper gathers the visible text of a view tree so both tests find labels without
 * knowing the layout.
 */
package com.zalsatix.eventbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The menu tree the app loads and keeps, and the logout that drops it. */
@RunWith(AppTestRunner.class)
public class IliApplicationTest {

    /**
     * Depth-first: a visible TextView adds its text and a hidden one adds nothing, while a
     * ViewGroup is walked whether it is shown or not.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        // Returns the list it was given, so the result can be used at once.
        return into;
    }

    /**
     * A 2000dp tall screen lays out more of the first page before the text check at the end.
     */
    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void menuTreeLoadsIsSavedAndShowsOnTheMainScreen() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        IliApplication app = IliApplication.getInstance();

        // what a second process start reads
        Tree saved = app.loadTreeFromDisk();
        // A different object shows the tree was read back from the file rather than handed the
        // cached one.
        assertNotSame(app.getCacheTree(), saved);
        List<String> pages = new ArrayList<>();
        for (Node page : saved.getVisiblePagesNodes()) {
            pages.add(page.getId());
        }
        assertEquals(Arrays.asList("pagehome", "pageabout", "pagejoin"), pages);
        assertTrue("settings of the app", saved.getSettings().hasPushNotifications());
        // The saved profile id must equal the login id kept in the preferences.
        assertEquals(app.getPreferencesManager().getLoginId(), saved.getProfile().getId());

        TabLayout tabs = main.findViewById(R.id.page_tabs);
        // One tab for each of the three visible pages.
        assertEquals(3, tabs.getTabCount());
        View home = tabs.getTabAt(0).getCustomView();
        View about = tabs.getTabAt(1).getCustomView();
        assertEquals("About us", ((TextView) about.findViewById(R.id.tab_title)).getText().toString());
        // the badge of the data file marks the page that holds its tile list
        assertEquals(View.VISIBLE, home.findViewById(R.id.tab_badge).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.tab_badge).getVisibility());

        // Texts are gathered across the whole pager, so titles on any laid-out page count.
        List<String> shown = texts(main.findViewById(R.id.pager), new ArrayList<String>());
        // The message is the full list of found texts, so a failure shows what was on screen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "Welcome", "This week", "News", "Live now", "Lobby chat", "About us")));
    }

    @Test
    public void logoutClearsSessionAndCacheAndGoesBackToTheSplash() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        IliApplication app = IliApplication.getInstance();
        IliPreferencesManager prefs = app.getPreferencesManager();
        // The tree is saved under the app id; it must exist now for the deletion check after
        // logout to mean anything.
        File saved = new File(app.getFilesDir(), "ILI" + prefs.getAppId() + ".data");
        assertTrue(saved.exists());

        ListView sideBar = main.findViewById(R.id.left_drawer);
        // Each side-bar row is built through the adapter and clicked when its texts include the
        // logout label; the loop does not stop after a match.
        for (int i = 0; i < sideBar.getAdapter().getCount(); i++) {
            View row = sideBar.getAdapter().getView(i, null, sideBar);
            if (texts(row, new ArrayList<String>()).contains(app.getString(R.string.logout))) {
                sideBar.performItemClick(row, i, i);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously, so the test waits until the login id is cleared.
        AppHost.waitFor("the logout", () -> prefs.getLoginId() == null);

        // The token becomes an empty string while the app id becomes null.
        assertEquals("", prefs.getToken());
        assertNull("a PIN app asks for its PIN again", prefs.getAppId());
        assertNull(app.getCacheTree());
        assertFalse(saved.exists());
        assertTrue(main.isFinishing());

        // The restart must target the splash with a cleared task, so the old screens are gone from
        // the back stack.
        Intent restart = AppHost.nextStartedActivity();
        assertEquals(MorningStarCCCSplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Ends by launching the restart intent and entering the same code on the new splash.
        AppHost.launch(MorningStarCCCSplashActivity.class, restart);
        AppHost.typePin("2468");
    }
}
