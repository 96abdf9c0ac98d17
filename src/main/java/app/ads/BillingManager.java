/*
 * Wraps a Play Billing client for two subscription SKUs: it restores, queries, buys and switches
 * subscriptions, and reports the result to the activity as a subscribed flag plus a subscription
 * type of 0 for monthly or 1 for yearly. Results from the client listener, from restorePurchases
 * and from queryPurchases all go into processPurchases. That method checks each purchase with the
 * server, acknowledges new ones and stores the last purchase token and SKU. The plan-switch flows
 * later pass that token as the old purchase, so a switch needs an earlier pass through
 * processPurchases. The class also keeps ad, advert-prompt and soundbank-check flags that are set
 * through small setters.
 */
package app.ads;

import android.view.Gravity;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import app.main.MainActivity;

/**
 * The type Billing manager.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The SKUs of the two subscriptions.
     */
    public static final String MONTHLY_SKU = "spirit_box_lite_monthly_subscription",
            YEARLY_SKU = "spirit_box_lite_annual_subscription";

    /**
     * Activity used as the billing context and for messages, settings and ad control; every
     * callback in this class reports through it.
     */
    private MainActivity activity;
    /**
     * Read only by applyAdSettings; with the default false, applying hides ads and stores a mode
     * flag of true.
     */
    private boolean showAds = false;
    /**
     * 1 once the user has chosen "Don't show again" for the advert prompt.
     */
    private int advertChoice = 0;
    /**
     * beginSoundbankCheck sets checking and clears available, soundbankReady flips both, and
     * onUpdatesChecked clears checking and sets updatesChecked.
     */
    private boolean soundbankChecking = false, soundbankAvailable = false, updatesChecked = false;
    /**
     * Built once with this object as listener, so the outcome of every launchBillingFlow call
     * arrives in onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * The Query complete.
     */
    public boolean queryComplete = false;
    /**
     * Both stay null until processPurchases handles a purchased subscription; the acknowledge
     * listener reads purchaseSku and the two switch flows send purchaseToken as the subscription
     * being replaced.
     */
    private String purchaseToken, purchaseSku;

    /**
     * Instantiates a new Billing manager.
     *
     * @param activity the activity
     */
    public BillingManager(MainActivity activity) {
        this.activity = activity;

        // The client is only built here, not connected; restorePurchases and queryPurchases open
        // the connection. enablePendingPurchases lets PENDING purchases reach processPurchases.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * OK with a list goes straight to processPurchases. ITEM_ALREADY_OWNED reloads the cached
     * subscription purchases and processes them, so an owned plan is granted again instead of
     * being reported as an error. A cancel only shows a message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // process all purchases now
            processPurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // item already owned
            List<Purchase> res = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
            // A null list from the cache is skipped and nothing is granted or revoked.
            if (res != null) {
                processPurchases(res);
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // user canceled
            activity.showMessage("Purchase Canceled");
        } else {
            // Every other case ends here, including OK with a null purchase list, which shows an
            // error with the client's debug text.
            activity.showMessage("Error " + billingResult.getDebugMessage());
        }
    }

    /**
     * Restore purchases.
     */
    public void restorePurchases() {
        // Opens a connection, then reads the cached subscription purchases. A null or empty list
        // marks the user unsubscribed. queryComplete is set only when setup returns OK; any other
        // result leaves it unchanged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> res_list = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();

                    if (res_list != null && res_list.size() > 0) {
                        processPurchases(res_list);
                    } else {
                        activity.setSubscribed(false);
                    }

                    queryComplete = true;
                }
            }

            // Disconnects are ignored; each later call to restorePurchases or queryPurchases calls
            // startConnection again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Query purchases.
     */
    public void queryPurchases() {
        // Works like restorePurchases, but BILLING_UNAVAILABLE shows a toast and any exception is
        // swallowed. queryComplete becomes true after every setup result, so code that polls it
        // sees completion whatever happened.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                try {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> res_list = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();

                        if (res_list != null && res_list.size() > 0) {
                            processPurchases(res_list);
                        } else {
                            activity.setSubscribed(false);
                        }

                     } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                         // billing unavailable
                         activity.runOnUiThread(new Runnable() {
                           @Override
                            public void run() {

                                // The toast is posted through runOnUiThread because the setup
                                // callback is not guaranteed to run on the UI thread; it is shown
                                // centred vertically for the long duration.
                                Toast msg = Toast.makeText(activity, "Billing is not setup on this device", Toast.LENGTH_LONG);
                                msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                msg.show();
                            }
                        });
                    }
                } catch (Exception ex) {
                }

                // Outside the try, so it runs even when processing throws.
                queryComplete = true;
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

     /**
      * On OK it grants the subscription and maps purchaseSku to a type (monthly to 0, yearly to
      * 1). It reads the field when the response arrives, so it uses whatever processPurchases
      * stored last. Non-OK responses change nothing and show nothing.
      */
     AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
     @Override
      public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                activity.setSubscribed(true);

                // With no SKU stored, only the subscribed flag and the message are applied, and
                // the subscription type keeps its previous value.
                if(purchaseSku != null){
                    if (purchaseSku.equals(MONTHLY_SKU)) {
                        activity.getSettings().setSubscriptionType(0);
                    } else if (purchaseSku.equals(YEARLY_SKU)) {
                        activity.getSettings().setSubscriptionType(1);
                    }
                }
                activity.showMessage("Subscription Purchased");
            }
        }
    };


    /**
     * Handles purchases in list order, so the last matching purchase decides the subscribed flag.
     * Example: a list of [monthly PURCHASED and acknowledged, yearly PENDING] first sets
     * subscribed and type 0, then sets subscribed to false. Purchases for any other SKU are
     * skipped in all three branches.
     */
    void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // purchase state 1: purchased
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // Only the first SKU of a purchase is examined; a purchase is kept or skipped on
                // that SKU alone.
                String sku = purchase.getSkus().get(0);
                if (!sku.equals(MONTHLY_SKU) && !sku.equals(YEARLY_SKU))
                    continue;

               // Blocks the calling thread until the server request inside verifySubscription
               // ends, which can last up to its connect and read timeouts.
               boolean verified = verifyPurchase(purchase);

                if (!verified) {
                    activity.showMessage("Error : invalid Purchase");
                    // This returns instead of continuing, so one failed verification leaves every
                    // later purchase in the list unprocessed.
                    return;
                }

                // Grant entitlement to the user.
                if (!purchase.isAcknowledged()) {
                    // For an unacknowledged purchase, entitlement is granted only in
                    // acknowledgeListener once the acknowledgement succeeds, not here.
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                }
                else {
                    // An already acknowledged purchase is granted at once, with the type taken
                    // from this purchase's own SKU.
                    activity.setSubscribed(true);
                    if (sku.equals(MONTHLY_SKU)) {
                        activity.getSettings().setSubscriptionType(0);
                    } else if (sku.equals(YEARLY_SKU)) {
                        activity.getSettings().setSubscriptionType(1);
                    }
                }

                // Set in both branches, after the acknowledgement has been started and before its
                // response is handled.
                purchaseToken = purchase.getPurchaseToken();
                purchaseSku = purchase.getSkus().get(0);
            }
            // purchase state 2: pending
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

                String sku = purchase.getSkus().get(0);
                if (!sku.equals(MONTHLY_SKU) && !sku.equals(YEARLY_SKU))
                    continue;

                // A pending purchase revokes the subscribed flag until a later pass sees it as
                // PURCHASED.
                activity.setSubscribed(false);
                activity.showMessage("Subscription is Pending. Please complete Transaction");
            }
            // purchase state 0: unspecified
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {

                String sku = purchase.getSkus().get(0);
                if (!sku.equals(MONTHLY_SKU) && !sku.equals(YEARLY_SKU))
                    continue;

                // An unspecified state is treated the same as pending: not subscribed.
                activity.setSubscribed(false);
                activity.showMessage("Subscription Status Unknown");
            }
        }
    }

    /**
     * Delegates to the static server check; true only when the server replies "1".
     */
    private boolean verifyPurchase(Purchase purchase) {

        return ServerCommunicationController.verifySubscription(purchase);
    }

    /**
     * Sets show ads.
     *
     * @param showAds the show ads
     */
    public void setShowAds(boolean showAds) {
        // Only stores the flag; nothing changes on screen or in settings until applyAdSettings
        // runs.
        this.showAds = showAds;
    }

    /**
     * Apply ad settings.
     */
    public void applyAdSettings() {
        // The mode flag persists the paying-subscriber state, so getModeFlag returns it after a restart.
        activity.getSettings().setModeFlag(!showAds);

        // The ad controller receives either showAds or hideAds, never both.
        if (showAds)
            activity.getAdController().showAds();
        else
            activity.getAdController().hideAds();
    }



    /**
     * Launch monthly purchase.
     */
    public void launchMonthlyPurchase() {
        // Looks up the monthly SKU's details and launches the purchase with the first result; an
        // empty result launches nothing. None of the launch methods connect the client, so they
        // depend on a connection opened by restorePurchases or queryPurchases.
        List<String> skuList = new ArrayList<>();

        skuList.add(MONTHLY_SKU);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);

        // The response code is not examined; only a non-empty details list starts the flow.
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                if (skuDetailsList.size() > 0) {

                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                    // The purchase outcome is delivered to onPurchasesUpdated, not here.
                    billingClient.launchBillingFlow(activity, purchaseParams);
                }
            }
        });
    }

    /**
     * Launches a switch from the annual to the monthly subscription.
     */
    public void launchAnnualUpgrade() {
        // Asks for the monthly SKU's details, then launches a replacement of the subscription
        // identified by the stored purchaseToken.
        List<String> skuList = new ArrayList<>();

        skuList.add(MONTHLY_SKU);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                if (skuDetailsList.size() > 0) {

                    // IMMEDIATE_WITH_TIME_PRORATION switches at once and credits the unused time
                    // of the old plan against the new one.
                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldSkuPurchaseToken(purchaseToken)
                                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                                            .build())
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                    billingClient.launchBillingFlow(activity, purchaseParams);
                }
            }
        });
    }


    /**
     * Launch annual purchase.
     */
    public void launchAnnualPurchase() {
        // Same flow as launchMonthlyPurchase but for the yearly SKU, with no old purchase token.
        List<String> skuList = new ArrayList<>();

        skuList.add(YEARLY_SKU);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                if (skuDetailsList.size() > 0) {

                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                    billingClient.launchBillingFlow(activity, purchaseParams);
                }

            }
        });
    }


    /**
     * Launches a switch from the monthly to the annual subscription.
     */
    public void launchMonthlyDowngrade() {
        // Uses the stored purchaseToken, so it needs a subscription processed earlier in this
        // session.
        List<String> skuList = new ArrayList<>();

        skuList.add(YEARLY_SKU);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                if (skuDetailsList.size() > 0) {

                    // This matches launchAnnualUpgrade with the SKUs swapped and
                    // IMMEDIATE_AND_CHARGE_PRORATED_PRICE instead of IMMEDIATE_WITH_TIME_PRORATION.
                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldSkuPurchaseToken(purchaseToken)
                                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                                            .build())
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                    // IMMEDIATE_AND_CHARGE_PRORATED_PRICE switches at once and charges the
                    // prorated price for the rest of the current billing period.
                    billingClient.launchBillingFlow(activity, purchaseParams);
                }

            }
        });
    }

    /**
     * Remembers the user's answer to the advert prompt.
     *
     * @param choice 1 for "Don't show again"
     */
    public void setAdvertChoice(int choice) {
        advertChoice = choice;
    }

    /**
     * Any value other than 1, including the default 0, means the prompt should be shown.
     */
    public boolean shouldPromptAdverts() {
        return advertChoice != 1;
    }

    /**
     * A check for the latest soundbank has started.
     */
    public void beginSoundbankCheck() {
        // Clearing availability at the start means a stale earlier result cannot count for the new
        // check.
        soundbankChecking = true;
        soundbankAvailable = false;
    }

    /**
     * The server answered the soundbank check with an id.
     */
    public void soundbankReady() {
        soundbankChecking = false;
        soundbankAvailable = true;
    }

    /**
     * The start-up update check has ended.
     */
    public void onUpdatesChecked() {
        // Ends the check without touching soundbankAvailable, so a prior soundbankReady result
        // stays true.
        soundbankChecking = false;
        updatesChecked = true;
    }
}
