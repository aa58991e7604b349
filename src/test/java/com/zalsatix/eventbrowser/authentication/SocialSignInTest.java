/*
 * Tests sign-in through Twitter, Google and Facebook. Each test feeds the provider's result to the
 * app the way that provider's library would deliver it, then checks that the app's server created
 * and signed in a member. signedInMember follows the restarted splash and reads the new member
 * back from the stub server. Twitter and the Facebook Graph call are answered through static hooks
 * that are reset in finally, so no other test sees the answer. Google and Facebook answer as
 * activity results for the intent the button started.
 */
package com.zalsatix.eventbrowser.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.host.AppHost;
import com.zalsatix.host.GraphApi;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.Users;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The sign-in providers are services that are not rebuilt: each test hands the provider's answer to
 * the app as its library would, and checks that the app's own server signs the user in.
 */
@RunWith(com.zalsatix.AppTestRunner.class)
public class SocialSignInTest {

    /**
     * The app is launched before the PIN is typed.
     */
    private static AuthenticationActivity openAuthentication() throws Exception {
        AppHost.launchApp();
        return Members.openAuthentication();
    }

    /** On the main screen as the member the server made for this social account. */
    private static Users.User signedInMember() throws Exception {
        // A social sign-in sets both the logged-in and the social-login flags.
        Members.toMainScreen();
        IliPreferencesManager prefs = IliApplication.getInstance().getPreferencesManager();
        assertTrue(prefs.getLoggedIn());
        assertTrue(prefs.getSocialMediaLogin());
        return BackendServer.start().users().get(prefs.getLoginId());
    }

    @Test
    public void twitterProfileSignsIn() throws Exception {
        AuthenticationActivity auth = openAuthentication();
        Profile profile = new Profile();
        // The validated id and full name are what the app sends to its server.
        profile.setValidatedId("tw-77");
        profile.setFullName("Grace Brewster Hopper");
        // A static answer, so it must be reset whatever the test's outcome.
        SocialAuthAdapter.answerWith(profile);
        try {
            auth.findViewById(R.id.twitter).performClick();
            Users.User member = signedInMember();
            // The full name is split into a first and a last name: Grace Brewster Hopper gives
            // Grace and Hopper, and the middle name is left out.
            assertEquals("Grace", member.fields.get("firstName").getAsString());
            assertEquals("Hopper", member.fields.get("lastName").getAsString());
        } finally {
            SocialAuthAdapter.answerWith(null);
        }
    }

    @Test
    public void aFailedTwitterSignInLeavesTheButtonToTryAgain() throws Exception {
        AuthenticationActivity auth = openAuthentication();
        // no answer from the provider: the sign-in fails
        auth.findViewById(R.id.twitter).performClick();
        // The button stays enabled after the failure.
        assertTrue(auth.findViewById(R.id.twitter).isEnabled());
    }

    @Test
    public void googleAccountSignsIn() throws Exception {
        AuthenticationActivity auth = openAuthentication();
        auth.findViewById(R.id.google_plus).performClick();
        // The intent that the Google button started is needed to deliver its result.
        Intent signIn = AppHost.nextStartedActivity();
        // What Google's sign-in screen answers with: the account, as play-services-auth stores it.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g-42\",\"email\":\"ada@example.org\","
                + "\"givenName\":\"Ada\",\"familyName\":\"Lovelace\",\"expirationTime\":\"4102444800\","
                + "\"obfuscatedIdentifier\":\"g-42\",\"grantedScopes\":[\"email\",\"profile\"]}");
        // The result is delivered as the answer to that intent, with the account under the extra
        // key the library reads.
        shadowOf(auth).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        Users.User member = signedInMember();
        assertEquals("ada@example.org", member.fields.get("email").getAsString());
        assertEquals("Lovelace", member.fields.get("lastName").getAsString());
    }

    @Test
    public void facebookLoginSignsIn() throws Exception {
        AuthenticationActivity auth = openAuthentication();
        auth.findViewById(R.id.login_facebook).performClick();
        Intent login = AppHost.nextStartedActivity();
        // What the SDK's own login screen answers with: a token for the request it was given.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-31",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The factory for a token result is not public, so it is reached by reflection.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // The app's profile request to the Graph API is answered with this member's data.
        GraphApi.answerMeWith(new JSONObject("{\"id\":\"fb-31\",\"first_name\":\"Alan\",\"last_name\":\"Turing\",\"email\":\"alan@example.org\"}"));
        try {
            // The server's member takes its name and email from the Graph answer, not from the
            // token.
            shadowOf(auth).receiveResult(login, Activity.RESULT_OK, answer);
            Users.User member = signedInMember();
            assertEquals("Turing", member.fields.get("lastName").getAsString());
            assertEquals("alan@example.org", member.fields.get("email").getAsString());
        } finally {
            GraphApi.answerMeWith(null);
        }
    }
}
