/*
 * Drives the app's subscription path end to end under Robolectric. Taps on the support screen, or
 * direct calls into the billing manager, start flows that the PlayStore installed before each test
 * answers. Each test then checks the toasts, the settings' mode flag and subscription type, the
 * banner and what the store owns. The store turns every flow into a cancel until a test sets
 * purchasesGoThrough. Its answers come on other threads, so the checks poll with Host.waitFor
 * instead of asserting at once.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.Host;
import app.PlayStore;
import app.RunningApp;
import app.screens.SupportScreen;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends RunningApp {

    /**
     * Replaced before every test by openStore. The purchases it reports sit in a static list, so
     * every store installed in the run shares them.
     */
    private PlayStore store;

    @Before
    public void openStore() {
        store = PlayStore.install(app);
    }

    /**
     * Polls for up to ten seconds, because the toast only appears after the store's answer arrives
     * on its own thread. It gives false if the text never showed.
     */
    private boolean toast(String text) throws InterruptedException {
        return Host.waitFor(app, () -> ShadowToast.showedToast(text), 10000);
    }

    /**
     * A monthly subscription bought, verified and acknowledged through the store.
     */
    private List<Purchase> ownMonthly() throws InterruptedException {
        // Opening the gate for just this one purchase means later flows in the same test end
        // cancelled again unless the test reopens it.
        store.purchasesGoThrough = true;
        app.subscribeMonthly();
        assertTrue(toast("Subscription Purchased"));
        store.purchasesGoThrough = false;
        // A copy of the store's list, taken once the purchase toast has shown, so later buys in
        // the test do not change it.
        return store.owned();
    }

    private Purchase unsigned(String sku, int state) throws Exception {
        // The signature text cannot verify, so only the app's own check can turn this purchase
        // away. The state number goes straight into the purchase JSON.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t\"}", "not signed");
    }

    @Test
    public void supportScreenPlansSubscribeMonthlyOnlyWhenThePurchaseGoesThrough() throws Exception {
        show(new SupportScreen(app));
        Host.tap(app, 540, 500);
        Host.tap(app, 270, 590);
        // With the gate closed, the flow ends as a user cancel and the mode flag stays off.
        assertTrue(toast("Purchase Canceled"));
        assertFalse(app.getSettings().getModeFlag());

        // Tapping the same plan again with the gate open shows that a cancelled flow does not
        // block a later one.
        store.purchasesGoThrough = true;
        Host.tap(app, 270, 590);
        assertTrue(toast("Subscription Purchased"));
        assertTrue(app.getSettings().getModeFlag());
        assertEquals(0, app.getSettings().getSubscriptionType());
        assertFalse(app.getAdController().isBannerShown());
        // The store sets acknowledged only inside acknowledgePurchase, so this proves the app
        // acknowledged the new purchase.
        assertTrue(store.owned().get(0).isAcknowledged());
    }

    @Test
    public void supportScreenYearlyAreaBuysTheYearlySubscription() throws Exception {
        show(new SupportScreen(app));
        store.purchasesGoThrough = true;
        Host.tap(app, 540, 500);
        Host.tap(app, 850, 590);
        assertTrue(toast("Subscription Purchased"));
        assertEquals(1, app.getSettings().getSubscriptionType());
        assertEquals(BillingManager.YEARLY_SKU, store.owned().get(0).getSkus().get(0));
    }

    @Test
    public void subscribedPanelOpensTheStorePageAndSwitchesThePlan() throws Exception {
        ownMonthly();
        show(new SupportScreen(app));

        Host.tap(app, 275, 800);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page address carries the SKU of the owned plan and the package name.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + BillingManager.MONTHLY_SKU + "&package=app.main", page.getDataString());

        store.purchasesGoThrough = true;
        // With the monthly plan owned, this tap buys the other plan. The store clears what was
        // owned before adding the new purchase, so entry 0 holds the yearly SKU.
        Host.tap(app, 800, 500);
        assertTrue(Host.waitFor(app, () -> app.getSettings().getSubscriptionType() == 1, 10000));
        assertEquals(BillingManager.YEARLY_SKU, store.owned().get(0).getSkus().get(0));

        // The same tap swaps back, which shows the switch follows whichever plan is owned now
        // rather than a fixed one.
        Host.tap(app, 800, 500);
        assertTrue(Host.waitFor(app, () -> app.getSettings().getSubscriptionType() == 0, 10000));
        assertEquals(BillingManager.MONTHLY_SKU, store.owned().get(0).getSkus().get(0));
    }

    @Test
    public void processPurchasesRefusesUnverifiedAndClearsOnPending() throws Exception {
        app.getBilling().processPurchases(Arrays.asList(unsigned(BillingManager.MONTHLY_SKU, 1)));
        // The unsigned purchase is refused with an error toast and grants nothing.
        assertTrue(toast("Error : invalid Purchase"));
        assertFalse(app.getSettings().getModeFlag());

        List<Purchase> owned = ownMonthly();
        // The verified purchase comes first, but the pending entry after it still shows the
        // pending toast and leaves the flag off.
        app.getBilling().processPurchases(Arrays.asList(owned.get(0), unsigned(BillingManager.MONTHLY_SKU, 4)));
        assertTrue(toast("Subscription is Pending. Please complete Transaction"));
        assertFalse(app.getSettings().getModeFlag());

        // Passed alone, the same verified purchase turns the flag on, so the clearing above came
        // from the pending entry.
        app.getBilling().processPurchases(owned);
        assertTrue(app.getSettings().getModeFlag());
    }

    @Test
    public void purchaseResultsErrorsAndAlreadyOwned() throws Exception {
        // Code 6 is the billing library's ERROR code. The toast is "Error " followed by the debug
        // message.
        app.getBilling().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(6).setDebugMessage("Service timeout").build(), null);
        assertTrue(toast("Error Service timeout"));

        ownMonthly();
        // Only the local flag is cleared while the store still owns the monthly plan. Buying it
        // again therefore meets ITEM_ALREADY_OWNED, which must grant the flag without a cancel
        // toast. The toast record is reset so that an earlier cancel cannot show up.
        app.setSubscribed(false);
        ShadowToast.reset();
        app.subscribeMonthly();
        assertTrue(Host.waitFor(app, () -> app.getSettings().getModeFlag(), 10000));
        assertFalse(ShadowToast.showedToast("Purchase Canceled"));
    }

    @Test
    public void restoreOnThePollGrantsOwnedAndClearsWhenNothingIsOwned() throws Exception {
        app.setSubscribed(true);
        // The test expects nothing to be owned yet, so a restore must turn the flag off and bring
        // the banner back.
        app.getBilling().restorePurchases();
        assertTrue(Host.waitFor(app, () -> !app.getSettings().getModeFlag() && app.getAdController().isBannerShown(), 5000));

        ownMonthly();
        app.setSubscribed(false);
        // Type 1 is set while the owned plan is monthly, so the poll must put the type back to 0
        // as well as set the flag.
        app.getSettings().setSubscriptionType(1);
        new PollController(app).startSubscriptionPoll(true);
        assertTrue(Host.waitFor(app, () -> app.getSettings().getModeFlag() && app.getSettings().getSubscriptionType() == 0, 5000));
    }

    @Test
    public void unavailableBillingShowsItsToastAndEndsTheQuery() throws Exception {
        // the library's own client, which finds no Play Store here
        BillingManager billing = new BillingManager(app);
        // Clears the toast record so that only this query's toast can pass the check.
        ShadowToast.reset();
        billing.queryPurchases();
        assertTrue(toast("Billing is not setup on this device"));
        // A failed setup still marks the query as complete.
        assertTrue(billing.queryComplete);
    }
}
