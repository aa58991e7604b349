/*
 * Tests the app lock from end to end. A signed-in member sets a password from the side menu. The
 * app is then sent to the background and brought back, so the lock screen asks for the password,
 * and the same menu item later removes the lock. leaveAndComeBack drives the lifecycle by hand
 * through Instrumentation. enterPassword types into the lock screen and follows the restarted
 * splash to the main screen, so each call returns the fresh PageActivity that the next step must
 * use.
 */
package com.zalsatix.eventbrowser.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.AppLockItem;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(com.zalsatix.AppTestRunner.class)
public class AppLockActivityTest {

    /** The user goes to the home screen, so every screen of the app stops, then back to the app's top screen. */
    private static void leaveAndComeBack(Activity top) {
        // Pause comes before stop for every screen, as on a device, and only the given top screen
        // is then restarted, started and resumed, which is what makes the lock screen appear.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The resumed screens are copied into a list of their own, so the loops below do not read
        // the registry's sets while the calls change each screen's stage.
        List<Activity> shown = new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED));
        for (Activity activity : shown) {
            instrumentation.callActivityOnPause(activity);
        }
        // Screens that were started but not resumed are added, so every visible screen is stopped,
        // not just the one in front.
        shown.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.STARTED));
        for (Activity activity : shown) {
            instrumentation.callActivityOnStop(activity);
        }
        instrumentation.callActivityOnRestart(top);
        instrumentation.callActivityOnStart(top);
        instrumentation.callActivityOnResume(top);
    }

    private static PageActivity enterPassword(AppLockActivity lock, String password) throws ClassNotFoundException {
        ((EditText) lock.findViewById(R.id.editText_passwordLockEntry)).setText(password);
        // After the click, the lock screen restarts the splash, which toMainScreen follows to the
        // main screen.
        lock.findViewById(R.id.button_appLockNext).performClick();
        return Members.toMainScreen();
    }

    @Test
    public void lockSetFromTheSideMenuAsksForThePasswordOnReturn() throws Exception {
        IliPreferencesManager prefs = IliApplication.getInstance().getPreferencesManager();
        // Locking needs a signed-in member.
        PageActivity main = Members.signedIn("ada@example.org", "secret1");
        Members.clickSideMenuItem(main, AppLockItem.class);
        AppLockActivity lock = AppHost.launchNext(AppLockActivity.class);
        // With no password stored yet, the lock screen opens in its setting mode.
        assertEquals("Choose a password to lock the app", ((TextView) lock.findViewById(R.id.textView_passwordLockSetting)).getText().toString());
        main = enterPassword(lock, "2580");
        assertTrue(prefs.getIsAppLocked());

        // Coming back to the app now starts the lock screen, because a lock is stored.
        leaveAndComeBack(main);
        lock = AppHost.launchNext(AppLockActivity.class);
        // The forgot-password link shows only when the screen asks for an existing password.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.textView_forgotLockPassword).getVisibility());
        ((EditText) lock.findViewById(R.id.editText_passwordLockEntry)).setText("1234");
        lock.findViewById(R.id.button_appLockNext).performClick();
        // A wrong password is refused with a toast and keeps the lock screen open, so the right
        // one can be typed into the same screen next.
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        main = enterPassword(lock, "2580");

        // The side menu's item now removes the lock, once the password is given.
        Members.clickSideMenuItem(main, AppLockItem.class);
        // Removing the lock also clears the stored hash, which both asserts below check.
        enterPassword(AppHost.launchNext(AppLockActivity.class), "2580");
        assertFalse(prefs.getIsAppLocked());
        assertNull(prefs.getHashedAppPass());
    }

    @Test
    public void aCyrillicPasswordOpensOnlyWithItselfAndOneSetBeforeStillOpens() throws Exception {
        PageActivity main = Members.signedIn("ada@example.org", "secret1");
        Members.clickSideMenuItem(main, AppLockItem.class);
        // The six-letter Cyrillic password is stored with its own characters.
        main = enterPassword(AppHost.launchNext(AppLockActivity.class), "пароль");

        leaveAndComeBack(main);
        AppLockActivity lock = AppHost.launchNext(AppLockActivity.class);
        ((EditText) lock.findViewById(R.id.editText_passwordLockEntry)).setText("секрет");
        lock.findViewById(R.id.button_appLockNext).performClick();
        // Another six-letter Cyrillic word must not open the lock, even though both would turn
        // into the same six question marks.
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        main = enterPassword(lock, "пароль");

        // as a lock set before stored it: each character outside Latin-1 as '?'
        IliApplication.getInstance().getPreferencesManager().storeHashedAppPass(lock.sha1Hash("??????"));
        leaveAndComeBack(main);
        // The same typed password must still match after this replacement.
        enterPassword(AppHost.launchNext(AppLockActivity.class), "пароль");
    }
}
