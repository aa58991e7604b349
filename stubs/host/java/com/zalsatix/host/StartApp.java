// The program's start under Robolectric, its host here (README: "Start the program"): starts the
// stand-in servers, lets Robolectric create MorningStarCCCApplication from the manifest, launches the
// launcher activity and, as a user would, enters the PIN and picks a location until the main screen
// shows. Each screen reached is saved to target/screens/.
package com.zalsatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** The PIN of the data file's app that signs in as a guest and has several locations. */
    private static final String PIN = "2468";

    @Test
    public void start() throws Exception {
        ActivityController<MorningStarCCCSplashActivity> splash = AppHost.launchApp();
        Dialog pinDialog = AppHost.typePin(PIN);
        AppHost.shot(pinDialog, "01-pin");
        pinDialog.findViewById(R.id.confirm_button).performClick();

        AlertDialog picker = AppHost.locationPicker(splash);
        AppHost.shot(picker, "02-location");
        AppHost.pick(picker, 0);

        PageActivity main = AppHost.launchNext(PageActivity.class);
        // the pictures arrive on the device's clock, which the image loader waits on to hand them over
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AppHost.shot(main, "03-main");
    }
}
