/*
 * Swaps itself into the app's billing manager by reflection and answers from one static purchase
 * list, each answer coming 100 ms later on a new thread.
 */
package app;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ads.BillingManager;
import app.main.MainActivity;
import server.StandInServer;

/**
 * Stand-in for the Play Store, for the start and the tests, in place of the billing library's
 * client, which finds no store under Robolectric; Host puts it behind each activity it launches.
 * What is owned stays with the store for the run, whichever activity it is put behind. A billing
 * flow ends cancelled unless a test lets purchases go through; a new subscription replaces the one
 * owned. Purchases carry JSON that the server stand-in signed. Each answer comes on a thread of its
 * own, as the store's do.
 */
public class PlayStore extends BillingClient {

    public volatile boolean purchasesGoThrough = false;
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private final PurchasesUpdatedListener listener;
    private volatile SkuDetails lastLookedUp;

    private PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the store behind the app's billing manager.
     */
    public static PlayStore install(MainActivity app) {
        PlayStore store = new PlayStore(app.getBilling());
        try {
            Field client = BillingManager.class.getDeclaredField("billingClient");
            client.setAccessible(true);
            client.set(app.getBilling(), store);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return store;
    }

    public List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void later(Runnable answer) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        }, "Billing").start();
    }

    private static Purchase signed(JSONObject fields) throws Exception {
        String json = fields.toString();
        return new Purchase(json, StandInServer.sign(json));
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds in this stub, whereas the library's client reports whether it
        // could connect to the store.
        later(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String type) {
        // Ignores the type and returns every owned purchase, unlike the library, which returns
        // only purchases of the type asked for.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), owned());
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        later(() -> {
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList())
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            lastLookedUp = details.get(0);
            detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
        });
    }

    /**
     * Buys the product the app looked up last, as the store's page for it would.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The product comes from the last details lookup and params are never read, whereas the
        // library buys the product whose details params carry.
        String sku = lastLookedUp.getSku();
        later(() -> {
            for (Purchase purchase : owned) {
                if (purchase.getSkus().contains(sku)) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
                    return;
                }
            }
            if (!purchasesGoThrough) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                return;
            }
            try {
                Purchase purchase = signed(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("quantity", 1)
                        .put("acknowledged", false));
                owned.clear();
                owned.add(purchase);
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought);
            } catch (Exception e) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, e.getMessage()), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        later(() -> {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        owned.set(owned.indexOf(purchase), signed(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true)));
                    } catch (Exception e) {
                        ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR, e.getMessage()));
                        return;
                    }
                    ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
                    return;
                }
            }
            ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."));
        });
    }

    @Override
    public boolean isReady() {
        // Always true in this stub, unlike the library, where it is true only while connected.
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener changeListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener historyListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener purchasesListener) {
        throw new UnsupportedOperationException();
    }
}
