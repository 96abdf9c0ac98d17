package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.e_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.Host;
import app.RunningApp;
import app.screens.SupportScreen;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends RunningApp {

    private boolean toast(String text) throws InterruptedException {
        return Host.waitFor(app, () -> ShadowToast.showedToast(text), 10000);
    }

    /**
     * A monthly subscription bought, verified and acknowledged through the store.
     */
    private List<Purchase> ownMonthly() throws InterruptedException {
        b_2.purchasesGoThrough = true;
        app.subscribeMonthly();
        assertTrue(toast("Subscription Purchased"));
        b_2.purchasesGoThrough = false;
        return b_2.d(app).b().a().e("subs").a();
    }

    private Purchase unsigned(String sku, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t\"}", "not signed");
    }

    @Test
    public void supportScreenPlansSubscribeMonthlyOnlyWhenThePurchaseGoesThrough() throws Exception {
        show(new SupportScreen(app));
        Host.tap(app, 540, 500);
        Host.tap(app, 270, 590);
        assertTrue(toast("Purchase Canceled"));
        assertFalse(app.getSettings().getModeFlag());

        b_2.purchasesGoThrough = true;
        Host.tap(app, 270, 590);
        assertTrue(toast("Subscription Purchased"));
        assertTrue(app.getSettings().getModeFlag());
        assertEquals(0, app.getSettings().getSubscriptionType());
        assertFalse(app.getAdController().isBannerShown());
        assertTrue(b_2.d(app).b().a().e("subs").a().get(0).k());
    }

    @Test
    public void supportScreenYearlyAreaBuysTheYearlySubscription() throws Exception {
        show(new SupportScreen(app));
        b_2.purchasesGoThrough = true;
        Host.tap(app, 540, 500);
        Host.tap(app, 850, 590);
        assertTrue(toast("Subscription Purchased"));
        assertEquals(1, app.getSettings().getSubscriptionType());
        assertEquals(BillingManager.YEARLY_SKU, b_2.d(app).b().a().e("subs").a().get(0).j());
    }

    @Test
    public void subscribedPanelOpensTheStorePageAndSwitchesThePlan() throws Exception {
        ownMonthly();
        show(new SupportScreen(app));

        Host.tap(app, 275, 800);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + BillingManager.MONTHLY_SKU + "&package=app.main", store.getDataString());

        b_2.purchasesGoThrough = true;
        Host.tap(app, 800, 500);
        assertTrue(Host.waitFor(app, () -> app.getSettings().getSubscriptionType() == 1, 10000));
        List<Purchase> owned = b_2.d(app).b().a().e("subs").a();
        assertEquals(1, owned.size());
        assertEquals(BillingManager.YEARLY_SKU, owned.get(0).j());

        Host.tap(app, 800, 500);
        assertTrue(Host.waitFor(app, () -> app.getSettings().getSubscriptionType() == 0, 10000));
        assertEquals(BillingManager.MONTHLY_SKU, b_2.d(app).b().a().e("subs").a().get(0).j());
    }

    @Test
    public void processPurchasesRefusesUnverifiedAndClearsOnPendingOrUnknown() throws Exception {
        app.getBilling().processPurchases(Arrays.asList(unsigned(BillingManager.MONTHLY_SKU, 1)));
        assertTrue(toast("Error : invalid Purchase"));
        assertFalse(app.getSettings().getModeFlag());

        List<Purchase> owned = ownMonthly();
        app.getBilling().processPurchases(Arrays.asList(owned.get(0), unsigned(BillingManager.MONTHLY_SKU, 2)));
        assertTrue(toast("Subscription is Pending. Please complete Transaction"));
        assertFalse(app.getSettings().getModeFlag());

        app.getBilling().processPurchases(owned);
        assertTrue(app.getSettings().getModeFlag());
        app.getBilling().processPurchases(Arrays.asList(unsigned(BillingManager.YEARLY_SKU, 0)));
        assertTrue(toast("Subscription Status Unknown"));
        assertFalse(app.getSettings().getModeFlag());
    }

    @Test
    public void purchaseResultsErrorsAndAlreadyOwned() throws Exception {
        app.getBilling().a(new e_2(6, "Service timeout"), null);
        assertTrue(toast("Error Service timeout"));

        ownMonthly();
        app.setSubscribed(false);
        ShadowToast.reset();
        app.subscribeMonthly();
        assertTrue(Host.waitFor(app, () -> app.getSettings().getModeFlag(), 10000));
        assertFalse(ShadowToast.showedToast("Purchase Canceled"));
    }

    @Test
    public void restoreOnThePollGrantsOwnedAndClearsWhenNothingIsOwned() throws Exception {
        app.setSubscribed(true);
        app.getBilling().restorePurchases();
        assertTrue(Host.waitFor(app, () -> !app.getSettings().getModeFlag() && app.getAdController().isBannerShown(), 5000));

        ownMonthly();
        app.setSubscribed(false);
        app.getSettings().setSubscriptionType(1);
        new PollController(app).startSubscriptionPoll(true);
        assertTrue(Host.waitFor(app, () -> app.getSettings().getModeFlag() && app.getSettings().getSubscriptionType() == 0, 5000));
    }

    @Test
    public void unavailableBillingShowsItsToastAndEndsTheQuery() throws Exception {
        b_2.setupCode = 3;
        app.getBilling().queryComplete = false;
        app.getBilling().queryPurchases();
        assertTrue(toast("Billing is not setup on this device"));
        assertTrue(app.getBilling().queryComplete);
    }
}
