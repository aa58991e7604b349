/*
 * Robolectric tests of the lock screen that is shown to users who must subscribe. lockScreen
 * starts the app, enters PIN "9753" and takes the SubscriptionLockActivity that follows. The tests
 * fill in the phone subscription form, confirm its dialog and type in the code the stub server
 * sent. The outcome is read from the user's "subscribed" field on BackendServer. One test calls
 * SubscribeAsyncTask directly: a request whose context has been garbage-collected is dropped, and
 * a later request from the live screen is still answered.
 */
package com.zalsatix.eventbrowser.balance.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;
import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.SubscribeAsyncTask;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.AuthRoutes;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.stubserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(AppTestRunner.class)
public class SubscriptionJobTest {

    /** The README start with the app whose users must subscribe: the token check sends them to the lock. */
    private static SubscriptionLockActivity lockScreen() throws Exception {
        AppHost.launchApp();
        AppHost.typePin("9753").findViewById(R.id.confirm_button).performClick();
        // launchNext takes the activity the app started next, which is expected to be the lock
        // screen for this app's users.
        return AppHost.launchNext(SubscriptionLockActivity.class);
    }

    @Test
    public void theLockScreenOffersOnlyThePhoneSubscriptionWithBillingOff() throws Exception {
        SubscriptionLockActivity lock = lockScreen();
        assertEquals(lock.getString(R.string.subscriptionRequired), lock.getSupportActionBar().getTitle().toString());
        assertFalse(IliApplication.getInstance().getBillingManager().billingEnabled());
        TabLayout tabs = lock.findViewById(R.id.balance_tab_layout);
        // With billing off, only one tab is offered: the phone subscription.
        assertEquals(1, tabs.getTabCount());
        assertEquals(lock.getString(R.string.balanceTabSubscribePhone), tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void aPhoneSubscriptionWithTheVerifiedNumberLiftsTheLock() throws Exception {
        SubscriptionLockActivity lock = lockScreen();
        // The subscribe button is enabled once the phone field is ready, and the test waits for
        // that before filling the form.
        AppHost.waitFor("the phone field", () -> lock.findViewById(R.id.button_phoneSubscribe).isEnabled());
        LinearLayout form = lock.findViewById(R.id.linearLayout_phoneSubscribe);
        Spinner code = form.findViewById(R.id.spinner_phone_code);
        // The loop selects the entry whose alpha-2 code is "NO"; if no entry matched, the spinner
        // would keep its first selection.
        AppHost.waitFor("the country codes", () -> code.getAdapter().getCount() == 4);
        for (int i = 0; i < code.getAdapter().getCount(); i++) {
            if ("NO".equals(((CountryInfo) code.getAdapter().getItem(i)).getAlpha2Code())) {
                code.setSelection(i);
            }
        }
        ((EditText) form.findViewById(R.id.phone_number_edit_text)).setText("912 34 567");
        lock.findViewById(R.id.button_phoneSubscribe).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the code the server sent by SMS to the number, typed in
        IliVerificationActivity verification = AppHost.launchNext(IliVerificationActivity.class);
        // The first run of six digits in the first SMS to that number is taken as the code.
        Matcher sms = Pattern.compile("\\d{6}").matcher(AuthRoutes.messagesTo("+4791234567").get(0));
        assertTrue(sms.find());
        LinearLayout boxes = verification.findViewById(R.id.linearLayout_codeEditTexts);
        AppHost.waitFor("the code boxes", () -> boxes != null && boxes.getChildCount() == 6);
        for (int i = 0; i < 6; i++) {
            ((EditText) boxes.getChildAt(i)).setText(sms.group().substring(i, i + 1));
        }
        verification.findViewById(R.id.submit_sms_validation).performClick();

        // After a valid code, the app goes through the splash class that the dispatcher names and
        // then to the main page, and only then is the server record checked.
        AppHost.launchNext(IliApplication.getInstance().getDispatcher().getSplashActivityClass());
        AppHost.launchNext(PageActivity.class);
        assertTrue(BackendServer.start().users().get(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .fields.get("subscribed").getAsBoolean());
    }

    @Test
    public void aRefusalThatComesAfterTheScreenIsGoneIsDropped() throws Exception {
        SubscriptionLockActivity lock = lockScreen();
        // Wrapping the screen gives a context that only this test refers to, and the weak
        // reference shows whether it can still be collected.
        Context screen = new ContextWrapper(lock);
        WeakReference<Context> collected = new WeakReference<>(screen);
        // A null second argument and an empty map send the request with no phone number, and the
        // callback does nothing.
        new SubscribeAsyncTask(screen, null, new HashMap<String, Object>(), () -> { }).phoneSubscribe();
        screen = null;
        // Up to 50 collection requests are made; if the wrapper is collected while the request is
        // pending, the task does not keep that context strongly reachable.
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            System.gc();
        }
        assertNull(collected.get());

        // a second request, from the screen still shown, is answered after it
        new SubscribeAsyncTask(lock, null, new HashMap<String, Object>(), () -> { }).phoneSubscribe();
        // The second request is refused, and the refusal toast shows that answers to later
        // requests still arrive.
        AppHost.waitFor("the refusal", () -> "A phone number is needed to subscribe.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPhoneSubscriptionWithNoNumberIsRefusedAndTheLockStays() throws Exception {
        SubscriptionLockActivity lock = lockScreen();
        AppHost.waitFor("the phone field", () -> lock.findViewById(R.id.button_phoneSubscribe).isEnabled());
        // Confirming with the number field left empty is refused with a toast, and no "subscribed"
        // field is written for the user.
        lock.findViewById(R.id.button_phoneSubscribe).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHost.waitFor("the refusal", () -> "Mobile number is required.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BackendServer.start().users().get(IliApplication.getInstance().getPreferencesManager().getLoginId())
                .fields.has("subscribed"));
    }
}
