/*
 * Robolectric tests of the screen that verifies a changed email and phone number. A helper signs a
 * member in, edits the profile form and builds the verification activity from the intent that the
 * profile screen starts. The tests move the main looper's clock with timePasses and fake the SMS
 * Retriever broadcast with smsRetrieved. They read the link and the code from the stub server's
 * outbox through AuthRoutes.messagesTo. Each flow is judged by the activity finishing and by the
 * email and phone stored on the server's user record.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.Members;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.ProfileItem;
import com.zalsatix.eventbrowser.profile.ProfileActivity;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.AuthRoutes;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(com.zalsatix.AppTestRunner.class)
public class IliVerificationActivityTest {

    /** The link of a verification email opens the app's scheme, as the browser hands it over. */
    private static Intent linkToTheApp() {
        // CATEGORY_BROWSABLE is added as a browser adds it, so the intent resolves only to an
        // activity whose manifest entry accepts browsable links for this scheme.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zalsatix.morningstar://verified"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving with flags 0 asks the package manager which activity the manifest maps the
        // intent to, which proves the scheme is registered before any test relies on the intent.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(VerificationSchemeActivity.class.getName(), target.activityInfo.name);
        return view;
    }

    private static void timePasses(long millis) {
        // idleFor advances the paused main looper's clock and runs every task posted to be due by
        // then, so delayed work such as the one-second email check fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A member changes the email and phone of the profile: the screen that verifies both. */
    private static ActivityController<IliVerificationActivity> verificationOfNewEmailAndPhone() throws Exception {
        PageActivity main = Members.signedIn("ada@example.org", "secret1");
        Members.clickSideMenuItem(main, ProfileItem.class);
        ProfileActivity profile = AppHost.launchNext(ProfileActivity.class);
        LinearLayout form = profile.findViewById(R.id.main_body_layout_profile_page);
        // The form fields are built only after the profile has loaded, so the test waits for the
        // field tagged "3" before typing; the field tagged "1" is the email, as the later server
        // check on "email" confirms.
        AppHost.waitFor("the profile form", () -> form.findViewWithTag("3") != null);
        ((EditText) form.findViewWithTag("1")).setText("ada@lovelace.org");
        ((EditText) form.findViewById(R.id.phone_number_edit_text)).setText("701234567");
        profile.findViewById(R.id.submit_profile_page).performClick();
        // setup() runs create, start and resume on the activity the submit started; the controller
        // is returned so tests can pause, resume or recreate that same screen.
        return Robolectric.buildActivity(IliVerificationActivity.class, AppHost.nextStartedActivity()).setup();
    }

    /** The SMS Retriever hands the app the SMS (status SUCCESS) or tells it that it waited in vain (TIMEOUT). */
    private static void smsRetrieved(int status, String sms) {
        // The broadcast carries the SMS Retriever action, a Status and the message, and is sent
        // with SEND_PERMISSION as the receiver permission, the way Play services delivers it; for
        // TIMEOUT the message extra is null.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms), SmsRetriever.SEND_PERMISSION);
    }

    @Test
    public void newEmailAndPhoneAreVerifiedBeforeTheProfileIsSaved() throws Exception {
        ActivityController<IliVerificationActivity> controller = verificationOfNewEmailAndPhone();
        IliVerificationActivity verification = controller.get();

        // The email page checks by itself a second after it shows; a check before the link is
        // opened is refused, and the email can be sent again.
        timePasses(1000);
        // The hint becoming visible one simulated second after the screen opened shows that the
        // automatic check has run.
        AppHost.waitFor("the automatic check", () -> verification.findViewById(R.id.email_verification_hint).isShown());
        TextView report = verification.findViewById(R.id.email_report_message);
        verification.findViewById(R.id.email_verified_button).performClick();
        AppHost.waitFor("the refusal", () -> report.getText().toString().equals("Please open the link we sent to ada@lovelace.org first."));
        verification.findViewById(R.id.resend_email).performClick();
        // Two messages means the one sent when the profile was submitted plus the one the resend
        // button asked for.
        AppHost.waitFor("the email sent again", () -> AuthRoutes.messagesTo("ada@lovelace.org").size() == 2);
        List<String> emails = AuthRoutes.messagesTo("ada@lovelace.org");

        // The user opens the link, whose page hands over to the app, which comes back to this screen.
        Matcher link = Pattern.compile("http\\S+").matcher(emails.get(1));
        assertTrue(link.find());
        // Fetching the link as the browser would returns JSON whose openApp field is the same URI
        // that linkToTheApp opens.
        assertEquals("com.zalsatix.morningstar://verified", Members.call("GET", link.group(), null).get("openApp").getAsString());
        // Pausing first mirrors the user leaving for the browser; the scheme activity finishes at
        // once, and resuming makes the screen check the email again after the same one-second
        // delay.
        controller.pause();
        assertTrue(AppHost.launch(VerificationSchemeActivity.class, linkToTheApp()).isFinishing());
        controller.resume();
        timePasses(1000);
        AppHost.waitFor("the email verified", () -> report.getText().toString().equals("Your email address is verified."));
        // A further 1.5 seconds lets the pager move on by itself from the email page, item 0, to
        // the phone page, item 1.
        timePasses(1500);
        assertEquals(1, ((ViewPager) verification.findViewById(R.id.verification_view_pager)).getCurrentItem());

        // A wrong code typed in is refused; the code the SMS brought, which the SMS Retriever
        // hands to the app, verifies the phone.
        LinearLayout boxes = verification.findViewById(R.id.linearLayout_codeEditTexts);
        // One box per digit, so six boxes are filled with "0" to make the wrong code "000000".
        assertEquals(6, boxes.getChildCount());
        for (int i = 0; i < 6; i++) {
            ((EditText) boxes.getChildAt(i)).setText("0");
        }
        verification.findViewById(R.id.submit_sms_validation).performClick();
        TextView message = verification.findViewById(R.id.message_box);
        AppHost.waitFor("the wrong code refused", () -> message.getText().toString().equals("The code is not correct."));
        // The code arrives through the retriever broadcast, not the boxes: the first message the
        // server sent to the number is handed over whole, and the screen finishes once the profile
        // is saved.
        smsRetrieved(CommonStatusCodes.SUCCESS, AuthRoutes.messagesTo("+46701234567").get(0));
        AppHost.waitFor("the profile saved", verification::isFinishing);
        Users.User ada = BackendServer.start().users().get(IliApplication.getInstance().getPreferencesManager().getLoginId());
        assertEquals("ada@lovelace.org", ada.fields.get("email").getAsString());
        assertEquals("+46701234567", ada.fields.get("cellPhone").getAsString());
    }

    @Test
    public void anEmailVerifiedBeforeTheScreenIsRecreatedStaysVerified() throws Exception {
        ActivityController<IliVerificationActivity> controller = verificationOfNewEmailAndPhone();
        Matcher link = Pattern.compile("http\\S+").matcher(AuthRoutes.messagesTo("ada@lovelace.org").get(0));
        assertTrue(link.find());
        // The link is fetched directly, without the scheme activity, so the email is verified on
        // the server and only the screen's own check a second later can find it.
        Members.call("GET", link.group(), null);
        timePasses(1000);
        TextView report = controller.get().findViewById(R.id.email_report_message);
        AppHost.waitFor("the email verified", () -> report.getText().toString().equals("Your email address is verified."));

        // e.g. turned; the phone's SMS then completes the verification
        controller.recreate();
        smsRetrieved(CommonStatusCodes.SUCCESS, AuthRoutes.messagesTo("+46701234567").get(0));
        AppHost.waitFor("the profile saved", controller.get()::isFinishing);
    }

    @Test
    public void theScreenPausesAfterTheSmsWaitTimedOut() throws Exception {
        ActivityController<IliVerificationActivity> controller = verificationOfNewEmailAndPhone();
        smsRetrieved(CommonStatusCodes.TIMEOUT, null);
        // idle runs the tasks the broadcast posted, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.smsTimedOut), ShadowToast.getTextOfLatestToast());
        // The pause is the step under test: it has to complete once the SMS wait has timed out.
        controller.pause();
    }

    @Test
    public void linkOpenedWhileTheAppIsClosedStartsIt() {
        // With no screen of the app open, the scheme activity finishes and starts the splash
        // screen, so the link still brings the user into the app.
        assertTrue(AppHost.launch(VerificationSchemeActivity.class, linkToTheApp()).isFinishing());
        assertEquals(SplashActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
    }
}
