// The program's start under Robolectric, its host here (README: "Start the program"): starts the
// stand-in servers, lets Robolectric create MorningStarCCCApplication from the manifest, launches the
// launcher activity and, as a user would, enters the PIN and picks a location until the main screen
// shows. Each screen reached is saved to target/screens/.
package com.zalsatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.stubserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The PIN of the data file's app that signs in as a guest and has several locations. */
    private static final String PIN = System.getProperty("pin", "2468");

    @Test
    public void start() throws Exception {
        BackendServer.start().reset();

        ActivityController<MorningStarCCCSplashActivity> splash =
                Robolectric.buildActivity(MorningStarCCCSplashActivity.class).setup();
        AppHost.waitFor("the PIN dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.appPin)).setText(PIN);
        AppHost.shot(pinDialog, "01-pin");
        pinDialog.findViewById(R.id.confirm_button).performClick();

        AppHost.waitFor("the location picker or the location permission request", () ->
                locationPicker() != null || shadowOf(splash.get()).getLastRequestedPermission() != null);
        if (locationPicker() == null) {
            AppHost.answerPermissionRequest(splash, true);
            AppHost.waitFor("the location picker", () -> locationPicker() != null);
        }
        AlertDialog picker = locationPicker();
        AppHost.shot(picker, "02-location");
        ListView locations = picker.getListView();
        locations.performItemClick(locations.getAdapter().getView(0, null, locations), 0, 0);

        PageActivity main = AppHost.launchNext(PageActivity.class);
        AppHost.shot(main, "03-main");
    }

    /** The showing dialog with a list of locations to pick from, if any. */
    private static AlertDialog locationPicker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null
                ? (AlertDialog) dialog : null;
    }
}
