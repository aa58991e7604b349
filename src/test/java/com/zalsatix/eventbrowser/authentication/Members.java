package com.zalsatix.eventbrowser.authentication;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.host.AppHost;

import com.zalsatix.utils.IliProperties;

import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The data file's app with sign-in (PIN 8642) and its members: a member is signed up on the auth
 * server as another device would, then the app is started and signed in through its login form.
 */
public final class Members {
    public static final String PIN = "8642";
    public static final String APP = "morningstar-members";
    /** Read when first used, after the app has loaded its properties. */
    public static final String AUTH = IliProperties.getInstance().getAuthServerUrl() + "/";

    private Members() {
    }

    /**
     * Signs a member up on the auth server by the sign-up form's endpoints, as another device would
     * (nickname: the email's local part, country: Sweden); returns the member's id.
     */
    public static String signUpOnServer(String email, String password) throws IOException {
        JsonObject fields = new JsonObject();
        fields.addProperty("1", email);
        fields.addProperty("2", password);
        fields.addProperty("3", email.substring(0, email.indexOf('@')));
        fields.addProperty("7", 203);
        JsonObject request = new JsonObject();
        request.add("fields", fields);
        // The ticket goes into the same fields object after the first call has already sent it, so
        // only the sign-up call carries "signupTicket".
        fields.add("signupTicket", call("POST", AUTH + "verification/request/" + APP + "/SIGNUP/en", request).get("signupTicket"));
        return call("POST", AUTH + "user_data/signup/" + APP, fields).get("userId").getAsString();
    }

    /** Enters the PIN of the launched app (AppHost.launchApp()) and waits for its authentication screen. */
    public static AuthenticationActivity openAuthentication() {
        AppHost.typePin(PIN).findViewById(R.id.confirm_button).performClick();
        return AppHost.launchNext(AuthenticationActivity.class);
    }

    /** Logs in on the authentication screen's login form, and goes on to the main screen. */
    public static PageActivity logIn(AuthenticationActivity auth, String email, String password) throws ClassNotFoundException {
        LinearLayout form = auth.findViewById(R.id.loginPageFieldsLayout);
        ((EditText) form.findViewWithTag("1")).setText(email);
        ((EditText) form.findViewWithTag("2")).setText(password);
        auth.findViewById(R.id.login_button).performClick();
        return toMainScreen();
    }

    /**
     * After a sign-in the app restarts its splash (the base one when the app id was chosen in this
     * process, as IliApplication fills the dispatcher only at start), which goes on to the main screen.
     */
    public static PageActivity toMainScreen() throws ClassNotFoundException {
        Intent splash = AppHost.nextStartedActivity();
        // The splash class is taken from the intent, since it may be the base SplashActivity or a
        // subclass.
        AppHost.launch(Class.forName(splash.getComponent().getClassName()).asSubclass(SplashActivity.class), splash);
        return AppHost.launchNext(PageActivity.class);
    }

    /** The app launched, a member signed up on the server and logged in through the app: the main screen. */
    public static PageActivity signedIn(String email, String password) throws IOException, ClassNotFoundException {
        AppHost.launchApp();
        signUpOnServer(email, password);
        return logIn(openAuthentication(), email, password);
    }

    public static void waitForToast(String text) {
        AppHost.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the side menu's item of this type. */
    public static void clickSideMenuItem(PageActivity main, Class<?> type) {
        ListView menu = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (type.isInstance(menu.getAdapter().getItem(i))) {
                // The row view is built fresh with a null convertView, and the position serves as
                // the item id.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        // Fails the test when the menu lacks the item, so the click is never skipped silently.
        throw new AssertionError("No " + type.getSimpleName() + " in the side menu");
    }

    /** An auth server call as a browser or another device makes it; returns the envelope's data. */
    public static JsonObject call(String method, String url, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A null body sends nothing, leaving the method's own request.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // An HTTP error status makes getInputStream throw an IOException before any envelope is
        // read.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter reads the whole answer as one token.
            JsonObject envelope = JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
            // A JSON null error means success. Any other error value becomes the IOException
            // message that callers match text against.
            if (!envelope.get("error").isJsonNull()) {
                throw new IOException(envelope.get("error").toString());
            }
            return envelope.get("data").getAsJsonObject();
        }
    }
}
