/*
 * Tests that cancelling an account from the side menu signs the member out and stops the old
 * credentials from working. After the server confirms, the app restarts its splash with the login
 * cleared, and a direct login call to the auth server is expected to fail.
 */
package com.zalsatix.eventbrowser.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.CancelAccountItem;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(com.zalsatix.AppTestRunner.class)
public class CancelAccountActivityTest {

    @Test
    public void cancelledAccountIsSignedOutAndCanNoLongerLogIn() throws Exception {
        PageActivity main = Members.signedIn("ada@example.org", "secret1");
        Members.clickSideMenuItem(main, CancelAccountItem.class);
        CancelAccountActivity cancel = AppHost.launchNext(CancelAccountActivity.class);
        // The submit button stays disabled until the form has loaded from the server.
        AppHost.waitFor("the form to load", () -> cancel.findViewById(R.id.submit_cancel_account).isEnabled());
        cancel.findViewById(R.id.submit_cancel_account).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait skips it and stops at the server's
        // answer.
        AppHost.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your account has been cancelled. We are sorry to see you go.", shadowOf(answer).getMessage().toString());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The splash may be a subclass of SplashActivity, so the class is checked by assignability
        // rather than by name.
        assertTrue(SplashActivity.class.isAssignableFrom(Class.forName(AppHost.nextStartedActivity().getComponent().getClassName())));
        // The stored login id and logged-in flag are both cleared.
        assertNull(IliApplication.getInstance().getPreferencesManager().getLoginId());
        assertFalse(IliApplication.getInstance().getPreferencesManager().getLoggedIn());
        JsonObject login = new JsonObject();
        login.addProperty("1", "ada@example.org");
        login.addProperty("2", "secret1");
        // Members.call throws an IOException carrying the server's error, so reaching the next
        // line means the login was accepted.
        try {
            Members.call("POST", Members.AUTH + "user_data/login/" + Members.APP, login);
            throw new AssertionError("A cancelled account logged in");
        } catch (IOException refused) {
            // The server treats the cancelled account like an unknown one.
            assertTrue(refused.getMessage().contains("Wrong email or password."));
        }
    }
}
