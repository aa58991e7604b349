/*
 * Tests the authentication screen against the stub backend server. The tests cover the login and
 * sign-up pages that the server describes, form checks made on the device and those answered by
 * the server, the skip-as-guest path, social buttons, phone fields and the forgot-password dialog.
 * Most tests launch the app, type the PIN through Members.openAuthentication, and then read the
 * server's user records to check what a form really created. Field views are found by the tags the
 * server gives them: "1" for email, "2" for password, "2_confirm", "3" for nickname, and so on.
 */
package com.zalsatix.eventbrowser.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.AppLockItem;
import com.zalsatix.eventbrowser.utils.CountriesInfoUtil;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.host.AppHost;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.stubserver.AuthRoutes;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.Users;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

@RunWith(com.zalsatix.AppTestRunner.class)
public class AuthenticationActivityTest {

    /**
     * The preferences manager holds the login id and logged-in flags that the tests check after
     * each sign-in.
     */
    private static IliPreferencesManager prefs() {
        return IliApplication.getInstance().getPreferencesManager();
    }

    @Test
    public void showsTheServersPagesAndSkipSignsInAsGuest() throws Exception {
        AppHost.launchApp();
        AppHost.typePin(Members.PIN).findViewById(R.id.confirm_button).performClick();
        // The activity is built from the intent the PIN screen started, so it gets the same extras
        // a real launch would.
        ActivityController<AuthenticationActivity> controller =
                Robolectric.buildActivity(AuthenticationActivity.class, AppHost.nextStartedActivity()).setup();
        // A recreated screen (e.g. turned) builds from its saved page, without loading it again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Recreating rebuilds the screen from its saved state, so no new loading dialog may
        // appear.
        controller.recreate();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        AuthenticationActivity auth = controller.get();
        TabLayout tabs = auth.findViewById(R.id.sliding_tabs_authentication);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Log in", tabs.getTabAt(0).getText().toString());
        assertEquals("Sign up", tabs.getTabAt(1).getText().toString());
        // The window background comes from the server's page description.
        assertEquals(0xFF0D47A1, ((ColorDrawable) auth.getWindow().getDecorView().getBackground()).getColor());
        for (int button : new int[]{R.id.login_facebook, R.id.twitter, R.id.google_plus}) {
            assertEquals(View.VISIBLE, auth.findViewById(button).getVisibility());
        }
        // The email field is found by its server tag "1" inside the login fields layout.
        EditText email = ((LinearLayout) auth.findViewById(R.id.loginPageFieldsLayout)).findViewWithTag("1");
        assertEquals("", email.getText().toString());
        assertEquals("Email", email.getHint().toString());

        Button skip = auth.findViewById(R.id.skipAuthentication);
        assertEquals("Skip for now", skip.getText().toString());
        // Skipping signs in as a guest on the server but does not mark the app as logged in.
        skip.performClick();
        Members.toMainScreen();
        // The stub server knows the guest by the login id the app stored.
        Users.User guest = BackendServer.start().users().get(prefs().getLoginId());
        assertTrue(guest.guest);
        assertEquals(Members.APP, guest.appId);
        assertFalse(prefs().getLoggedIn());
    }

    @Test
    public void loginFormSignsInWithTheStoredPasswordOnly() throws Exception {
        AppHost.launchApp();
        // The member exists on the server before the app tries to log in.
        String id = Members.signUpOnServer("ada@example.org", "secret1");
        AuthenticationActivity auth = Members.openAuthentication();
        LinearLayout form = auth.findViewById(R.id.loginPageFieldsLayout);
        ((EditText) form.findViewWithTag("1")).setText("ada@example.org");
        ((EditText) form.findViewWithTag("2")).setText("secret2");
        auth.findViewById(R.id.login_button).performClick();
        Members.waitForToast("Wrong email or password.");
        // An empty password is left out of the form, and the server asks for it.
        ((EditText) form.findViewWithTag("2")).setText("");
        auth.findViewById(R.id.login_button).performClick();
        Members.waitForToast("Password is required.");
        assertFalse(prefs().getLoggedIn());

        // After the failures, the right password logs in on the same form.
        Members.logIn(auth, "ada@example.org", "secret1");
        assertEquals(id, prefs().getLoginId());
        assertTrue(prefs().getLoggedIn());
    }

    @Test
    public void signUpFormMakesTheMemberWithTheGivenFields() throws Exception {
        AppHost.launchApp();
        Members.signUpOnServer("ada@example.org", "secret1");
        AuthenticationActivity auth = Members.openAuthentication();
        ((ViewPager) auth.findViewById(R.id.viewpager)).setCurrentItem(1);
        LinearLayout form = auth.findViewById(R.id.main_body_signUp_page);
        fillSignUp(form, "bob@example.org", "hunter22", "hunter23", "");
        auth.findViewById(R.id.submit_signUp).performClick();
        // The confirm check happens on the device, so the toast is already shown right after the
        // click and needs no wait.
        assertEquals("Confirm Password does not match.", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewWithTag("2_confirm")).setText("hunter22");
        auth.findViewById(R.id.submit_signUp).performClick();
        // The nickname check comes from the server, because an empty field is left out of the
        // form.
        Members.waitForToast("Nickname is required.");
        fillSignUp(form, "ada@example.org", "hunter22", "hunter22", "Bob");
        auth.findViewById(R.id.submit_signUp).performClick();
        // An email already used by a member is refused by the server.
        Members.waitForToast("An account with ada@example.org already exists.");

        // The optional fields below are tag 4 (first name), tag 7 (country spinner) and tag 9
        // (checkbox).
        fillSignUp(form, "bob@example.org", "hunter22", "hunter22", "Bob");
        ((EditText) form.findViewWithTag("4")).setText("Robert");
        ((Spinner) form.findViewWithTag("7")).setSelection(2);
        ((CheckBox) form.findViewWithTag("9")).setChecked(true);
        auth.findViewById(R.id.submit_signUp).performClick();
        Members.toMainScreen();

        // The refused form (passwords not matching) was never sent on.
        assertFalse(ShadowToast.showedToast("Email is required."));
        // The new member is looked up on the server by the login id the app stored after sign-up.
        Users.User bob = BackendServer.start().users().get(prefs().getLoginId());
        assertFalse(bob.guest);
        assertEquals("bob@example.org", bob.fields.get("email").getAsString());
        assertEquals("Bob", bob.fields.get("nickName").getAsString());
        assertEquals("Robert", bob.fields.get("firstName").getAsString());
        assertTrue(prefs().getLoggedIn());
        JsonObject login = new JsonObject();
        login.addProperty("1", "bob@example.org");
        login.addProperty("2", "hunter22");
        // The server's login endpoint, called directly with the tagged fields, must return the
        // same id, which shows the password was stored.
        assertEquals(bob.id, Members.call("POST", Members.AUTH + "user_data/login/" + Members.APP, login).get("userId").getAsString());
    }

    @Test
    public void aLoginPageWithoutFieldsShowsItsSocialButtonsOnly() throws Exception {
        AppHost.launchApp();
        // The login page's fields are removed from the stub server's data before the screen is
        // opened, so the app builds the page from this changed description.
        BackendServer.start().data().getAsJsonObject("authenticationPages").getAsJsonObject(Members.APP)
                .getAsJsonObject("loginPage").remove("fields");
        AuthenticationActivity auth = Members.openAuthentication();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.twitter).getVisibility());
        // its forgot-password link asks for a login email, which this page has not
        assertEquals(View.GONE, auth.findViewById(R.id.forgot_password_login).getVisibility());
    }

    @Test
    public void aSecondLoginFormInTheSameContainerGetsAViewOfItsOwn() throws Exception {
        AppHost.launchApp();
        AuthenticationActivity auth = Members.openAuthentication();
        // The shown login fragment gives the arguments for a second copy.
        LoginFragment shown = (LoginFragment) auth.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LoginFragment).findFirst().get();
        LoginFragment again = new LoginFragment();
        again.setArguments(shown.getArguments());
        // The copy is added directly into the pager's own container.
        auth.getSupportFragmentManager().beginTransaction().add(R.id.viewpager, again).commitNow();
        // The copy inflates a view of its own instead of reusing the container.
        assertNotSame(auth.findViewById(R.id.viewpager), again.getView());
        assertNotNull(((LinearLayout) again.getView().findViewById(R.id.loginPageFieldsLayout)).findViewWithTag("1"));
    }

    private static void fillSignUp(LinearLayout form, String email, String password, String confirm, String nickname) {
        ((EditText) form.findViewWithTag("1")).setText(email);
        ((EditText) form.findViewWithTag("2")).setText(password);
        ((EditText) form.findViewWithTag("2_confirm")).setText(confirm);
        ((EditText) form.findViewWithTag("3")).setText(nickname);
    }

    @Test
    public void phoneNumberTakesTheCodeOfTheChosenCountry() throws Exception {
        AppHost.launchApp();
        AuthenticationActivity auth = Members.openAuthentication();
        LinearLayout form = auth.findViewById(R.id.main_body_signUp_page);
        Spinner code = form.findViewById(R.id.spinner_phone_code);
        // The country codes load asynchronously; the test data has four.
        AppHost.waitFor("the country codes", () -> code.getAdapter().getCount() == 4);
        ((Spinner) form.findViewWithTag("7")).setSelection(2);
        // Choosing a country moves the phone code spinner to it, after an asynchronous update.
        AppHost.waitFor("the code of Sweden", () -> "SE".equals(((CountryInfo) code.getSelectedItem()).getAlpha2Code()));
        ((EditText) form.findViewById(R.id.phone_number_edit_text)).setText("70 123 45 67");
        fillSignUp(form, "bob@example.org", "hunter22", "hunter22", "Bob");
        // With a phone number, sign-up goes to verification rather than straight to the main
        // screen.
        auth.findViewById(R.id.submit_signUp).performClick();

        Intent verification = AppHost.nextStartedActivity();
        assertEquals(IliVerificationActivity.class.getName(), verification.getComponent().getClassName());
        // The number is sent in international form: the spaces in 70 123 45 67 are dropped and
        // Sweden's +46 is put in front, giving +46701234567.
        assertEquals(1, AuthRoutes.messagesTo("+46701234567").size());
    }

    @Test
    public void forgotPasswordSendsTheLinkToAMembersEmail() throws Exception {
        AppHost.launchApp();
        Members.signUpOnServer("ada@example.org", "secret1");
        AuthenticationActivity auth = Members.openAuthentication();
        auth.findViewById(R.id.forgot_password_login).performClick();
        // The dialog is a framework fragment, so it is looked up through getFragmentManager, not
        // the support manager.
        AppHost.waitFor("the dialog", () -> auth.getFragmentManager().findFragmentByTag("forgotpassword") != null);
        ForgotPasswordDialogFragment dialog = (ForgotPasswordDialogFragment) auth.getFragmentManager().findFragmentByTag("forgotpassword");
        EditText email = dialog.getView().findViewById(R.id.email);
        // An email without a dot in its domain is refused on the device, so the toast is read
        // right away.
        email.setText("ada@example");
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        email.setText("eve@example.org");
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        // A well-formed email that no member uses is refused by the server.
        Members.waitForToast("No account uses eve@example.org.");

        email.setText("ada@example.org");
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait skips it and stops only at the
        // answer.
        AppHost.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals("We have sent a link to choose a new password to ada@example.org.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The stub server records exactly one message for the member.
        assertEquals(1, AuthRoutes.messagesTo("ada@example.org").size());
    }

    @Test
    public void screenThatNeedsALoginOffersTheAuthenticationScreenToAGuest() throws Exception {
        AppHost.launchApp();
        // Skipping leaves the app with a guest login.
        Members.openAuthentication().findViewById(R.id.skipAuthentication).performClick();
        PageActivity main = Members.toMainScreen();
        Members.clickSideMenuItem(main, AppLockItem.class);
        AppLockActivity lock = AppHost.launchNext(AppLockActivity.class);
        // A guest gets the log-in dialog instead of the lock screen's form.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to log in to do this.", shadowOf(dialog).getMessage().toString());
        // Agreeing opens the authentication screen and closes the lock screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AuthenticationActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    /**
     * A phone field takes a background given before its setup (as from XML), reads its number
     * before the country list has come, and without a SIM card (as on this host) then starts at
     * its own region.
     */
    @Test
    public void phoneFieldTakesAnEarlyBackgroundReadsBeforeTheCountriesAndStartsAtItsRegion() throws Exception {
        CompoundPhoneNumberLayout layout = new CompoundPhoneNumberLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#FFFFFF").build());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) layout.getBackground()).getColor());

        AppHost.launchApp();
        // a fresh start of the app, with no country list loaded yet
        java.lang.reflect.Field countries = CountriesInfoUtil.class.getDeclaredField("instance");
        countries.setAccessible(true);
        countries.set(null, null);
        CompoundPhoneNumberLayout phone = (CompoundPhoneNumberLayout) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.compound_phone_number, null);
        // NO is the region to start at; the test expects the code spinner to select Norway once
        // the list arrives.
        phone.setup("NO", false);
        ((EditText) phone.findViewById(R.id.phone_number_edit_text)).setText("70123456");
        // The typed number can be read before any country has loaded.
        assertEquals("70123456", phone.getText());
        Spinner code = phone.findViewById(R.id.spinner_phone_code);
        AppHost.waitFor("the country codes", () -> code.getAdapter().getCount() == 4);
        assertEquals("NO", ((CountryInfo) code.getSelectedItem()).getAlpha2Code());
    }
}
