/*
 * Robolectric tests of the balance screen. openBalance goes through the app's start: splash, PIN
 * "2468" and the first location. It then sets the logged-in mark, opens the side bar's credits
 * item and builds BalanceActivity from the intent that item started. The tests read the currency
 * rows, the recharge and history pages of the view pager, and the stub BackendServer's user
 * record. buyFirst waits until a payment method's fragment has loaded its list, taps the first
 * bundle and confirms the dialog that asks. Passing configFails deletes the server's "balance"
 * data so the error path can be checked.
 */
package com.zalsatix.eventbrowser.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.Squares;
import com.zalsatix.eventbrowser.page.sidebar.CreditsItem;
import com.zalsatix.host.AppHost;
import com.zalsatix.model.balance.OrderData;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.MoneyRoutes;
import com.zalsatix.stubserver.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class BalanceJobsTest {

    /**
     * The README start to the main screen, as a signed-in user (signing in is the authentication
     * screen's job; its result, the logged-in mark, is set here), then the side bar's credits item.
     */
    private static ActivityController<BalanceActivity> openBalance() throws Exception {
        return openBalance(false);
    }

    /**
     * The "balance" entry is removed after the splash has launched and before the PIN is
     * confirmed, so every later request for the balance configuration finds nothing.
     */
    private static ActivityController<BalanceActivity> openBalance(boolean configFails) throws Exception {
        ActivityController<MorningStarCCCSplashActivity> splash = AppHost.launchApp();
        if (configFails) {
            BackendServer.start().data().remove("balance");
        }
        AppHost.typePin("2468").findViewById(R.id.confirm_button).performClick();
        // Index 0 picks the first entry of the location picker that the splash shows.
        AppHost.pick(AppHost.locationPicker(splash), 0);
        IliApplication.getInstance().getPreferencesManager().setLoggedIn();
        PageActivity main = AppHost.launchNext(PageActivity.class);
        Squares.tapSideBarItem(main, CreditsItem.class);
        // setup() runs create, start and resume; the controller is returned so a test can also
        // pause and destroy the screen.
        return Robolectric.buildActivity(BalanceActivity.class, AppHost.nextStartedActivity()).setup();
    }

    private static Users.User user() throws java.io.IOException {
        // The server record is looked up by the login id kept in preferences, so assertions on it
        // see the balance as the server holds it rather than as the screen shows it.
        return BackendServer.start().users().get(IliApplication.getInstance().getPreferencesManager().getLoginId());
    }

    /**
     * Rows follow the configured currencies in order; the tests expect row 0 to be Coins and row 1
     * to be Credits.
     */
    private static String amount(BalanceActivity balance, int row) {
        LinearLayout rows = balance.findViewById(R.id.currencies_view);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.currency_amount)).getText().toString();
    }

    /** Taps the first item of a payment method's list and confirms the dialog that asks. */
    private static void buyFirst(BalanceActivity balance, String method) {
        // A one-element array lets the waiting lambda hand out the fragment view it found in its
        // last poll, since a lambda cannot assign a local variable.
        View[] view = new View[1];
        AppHost.waitFor("the bundles of " + method, () -> {
            // Each payment method's fragment is looked up by a tag equal to the method name; it is
            // null until the fragment has been added.
            BalanceMethodBaseFragment<?> fragment = (BalanceMethodBaseFragment<?>) balance.getSupportFragmentManager().findFragmentByTag(method);
            view[0] = fragment == null ? null : fragment.getView();
            // Ready means the list has at least one bundle and the loading wheel is GONE; a list
            // that is filled while the wheel is still showing is not yet counted as ready.
            return view[0] != null && ((ListView) view[0].findViewById(R.id.balance_list_view)).getAdapter().getCount() > 0
                    && view[0].findViewById(R.id.balance_coins_loading_wheel).getVisibility() == View.GONE;
        });
        ListView list = view[0].findViewById(R.id.balance_list_view);
        // The row is built by the adapter outside the list, so the dialog that follows can only
        // come from a listener set on the row view itself, not from the list's item click
        // handling.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work posted by the confirmation before the caller checks its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void balanceScreenShowsTheConfiguredCurrenciesTheUsersAmountsAndItsTabs() throws Exception {
        BalanceActivity balance = openBalance().get();
        LinearLayout rows = balance.findViewById(R.id.currencies_view);
        // A null dialog means the loading dialog has closed; two rows with a non-empty second
        // amount means both currencies have been filled in.
        AppHost.waitFor("the amounts", () -> balance.dialog == null && rows.getChildCount() == 2
                && amount(balance, 1).length() > 0);

        assertEquals("Coins", balance.getSupportActionBar().getTitle().toString());
        assertEquals("Coins", ((TextView) rows.getChildAt(0).findViewById(R.id.currency_name)).getText().toString());
        assertEquals("120", amount(balance, 0));
        assertEquals("Credits", ((TextView) rows.getChildAt(1).findViewById(R.id.currency_name)).getText().toString());
        assertEquals("40", amount(balance, 1));
        TabLayout tabs = balance.findViewById(R.id.balance_tab_layout);
        assertEquals("Recharge", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());

        ((ViewPager) balance.findViewById(R.id.balance_view_pager)).setCurrentItem(1);
        View history = balance.findViewById(R.id.history_message);
        AppHost.waitFor("the empty history", () -> history.getVisibility() == View.VISIBLE);
    }

    @Test
    public void rechargeBuysBySmsAfterThePermissionAndByReverseSmsAndHistoryListsTheOrders() throws Exception {
        ActivityController<BalanceActivity> controller = openBalance();
        BalanceActivity balance = controller.get();
        // billing stays off: no store products are offered
        assertFalse(IliApplication.getInstance().getBillingManager().billingEnabled());
        // With billing off, the in-app purchase fragment is never added, so no store products are
        // offered.
        assertNull(balance.getSupportFragmentManager().findFragmentByTag("InappPurchasesFragment"));

        buyFirst(balance, "CoinsViaSmsFragment");
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(balance).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing SEND_SMS leads to a dialog that explains the permission is needed; no SMS is
        // sent and the balance stays at 120.
        AppHost.answerPermissionRequest(controller, false);
        assertEquals(balance.getString(R.string.buySmsPermissionRequired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(120, user().balance.get("coins").getAsInt());

        buyFirst(balance, "CoinsViaSmsFragment");
        // After the grant the purchase SMS goes to 2440 and the server balance rises from 120 to
        // 170, so the first SMS bundle adds 50 coins.
        AppHost.answerPermissionRequest(controller, true);
        AppHost.waitFor("the purchase SMS", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("2440", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(170, user().balance.get("coins").getAsInt());

        // The first reverse-SMS bundle adds 100 coins, from 170 to 270, and the Coins row shows
        // the new amount without the screen being reopened.
        buyFirst(balance, "ReverseCoinsViaSmsFragment");
        AppHost.waitFor("the new amount", () -> amount(balance, 0).equals("270"));
        assertEquals(270, user().balance.get("coins").getAsInt());

        ((ViewPager) balance.findViewById(R.id.balance_view_pager)).setCurrentItem(1);
        RecyclerView orders = balance.findViewById(R.id.history_recycler_view);
        // Only the two purchases that went through are orders; the refused attempt left none.
        // Their prices are 50 and 100, in the order they were bought.
        AppHost.waitFor("the orders", () -> orders.getChildCount() == 2);
        assertEquals("Coins", ((TextView) orders.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("50", ((TextView) orders.getChildAt(0).findViewById(R.id.price)).getText().toString());
        assertEquals("100", ((TextView) orders.getChildAt(1).findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void historyShowsADateWithMicrosecondsAtItsMinute() throws Exception {
        BalanceActivity balance = openBalance().get();
        // From the starting 120 coins, the reverse bundle of 100 gives 220.
        buyFirst(balance, "ReverseCoinsViaSmsFragment");
        AppHost.waitFor("the new amount", () -> amount(balance, 0).equals("220"));
        // The server's only order gets a date with six fractional digits before the History page
        // is opened, so the list has to read that form.
        BackendServer.start().area(MoneyRoutes.class).orders(user()).get(0).addProperty("date", "2020-01-31T12:00:00.987654");

        ((ViewPager) balance.findViewById(R.id.balance_view_pager)).setCurrentItem(1);
        RecyclerView orders = balance.findViewById(R.id.history_recycler_view);
        AppHost.waitFor("the order", () -> orders.getChildCount() == 1);
        // The expected instant keeps just the first three fractional digits, 987 ms. Reading all
        // six, 987654, as milliseconds would add about 16.5 minutes and show a different minute.
        Date bought = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).parse("2020-01-31T12:00:00.987");
        assertEquals(DateFormat.getInstance().format(bought),
                ((TextView) orders.getChildAt(0).findViewById(R.id.datePurchased)).getText().toString());
    }

    @Test
    public void aHistoryRefusedAfterTheScreenIsLeftIsDropped() throws Exception {
        ActivityController<BalanceActivity> controller = openBalance();
        AppHost.waitFor("the amounts", () -> controller.get().dialog == null && amount(controller.get(), 1).length() > 0);
        // the session ends on the server (e.g. cancelled on the web site): the history is refused
        user().token = null;
        ((ViewPager) controller.get().findViewById(R.id.balance_view_pager)).setCurrentItem(1);
        controller.pause().stop().destroy();

        // a later request is answered after the history's
        boolean[] answered = new boolean[1];
        // A fresh history request made after the screen is gone is refused in the same way; its
        // handleCommonErrorBehaviour being called shows that the dropped answer did not stop later
        // ones.
        IliApplication.getInstance().getIliRequester().getPurchaseHistory(new NetworkResponseHandler<OrderData[]>() {
            @Override
            public void onSuccess(OrderData[] result) {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }

            @Override
            public void handleCommonErrorBehaviour() {
                answered[0] = true;
            }
        });
        AppHost.waitFor("the later answer", () -> answered[0]);
    }

    @Test
    public void aBalanceConfigurationThatFailsClosesTheLoadingDialogWithAnError() throws Exception {
        BalanceActivity balance = openBalance(true).get();
        AppHost.waitFor("the loading dialog to close", () -> balance.dialog == null);
        // Without a configuration, the title stays the balance string instead of a currency name,
        // no rows are added, and the snackbar shows the connection error.
        assertEquals(balance.getString(R.string.balance), balance.getTitle().toString());
        assertEquals(0, ((LinearLayout) balance.findViewById(R.id.currencies_view)).getChildCount());
        TextView snackbar = balance.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(balance.getString(R.string.errorConnectingToServer), snackbar.getText().toString());
    }
}
