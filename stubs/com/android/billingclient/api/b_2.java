/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The billing client. It answers as the store does for a user who has paid nothing: nothing is
 * owned, and a billing flow ends cancelled. Only a test's own call lets a purchase go through.
 * Each answer comes on a thread of its own, as the store's do.
 */
public class b_2 {

    /**
     * Set only by a test: billing flows then end with a purchase.
     */
    public static volatile boolean purchasesGoThrough = false;
    /**
     * The code a connection gets; a test sets 3 for billing unavailable.
     */
    public static volatile int setupCode = 0;
    private static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    private final y0.d_2 listener;

    private b_2(y0.d_2 listener) {
        this.listener = listener;
    }

    public static Builder d(Context context) {
        return new Builder();
    }

    /**
     * Back to a user who owns nothing, for a test.
     */
    public static void reset() {
        owned.clear();
        purchasesGoThrough = false;
        setupCode = 0;
    }

    /**
     * Answers after a store's round trip.
     */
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

    /**
     * Connects, then tells the listener.
     */
    public void g(final y0.c_2 stateListener) {
        later(() -> stateListener.a(new e_2(setupCode, setupCode == 0 ? "" : "Billing service unavailable on device.")));
    }

    /**
     * The owned purchases of a type.
     */
    public Purchase.Result e(String type) {
        return new Purchase.Result(new ArrayList<>(owned));
    }

    /**
     * Looks the products up.
     */
    public void f(final f_2 params, final y0.e_2 detailsListener) {
        later(() -> {
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.skus)
                details.add(new SkuDetails(sku));
            detailsListener.a(new e_2(0, ""), details);
        });
    }

    /**
     * Runs a billing flow: the purchases listener hears how it ended.
     */
    public e_2 c(final Activity activity, final d_2 params) {
        later(() -> {
            String sku = params.skuDetails.sku;
            for (Purchase purchase : owned) {
                if (purchase.j().equals(sku)) {
                    listener.a(new e_2(7, "Item is already owned."), null);
                    return;
                }
            }
            if (!purchasesGoThrough) {
                listener.a(new e_2(1, "User canceled."), null);
                return;
            }
            try {
                JSONObject fields = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 1)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("quantity", 1)
                        .put("acknowledged", false);
                Purchase purchase = Purchase.signed(fields);
                for (Purchase old : owned) {
                    if (old.h().equals(params.oldToken))
                        owned.remove(old);
                }
                owned.add(purchase);
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                listener.a(new e_2(0, ""), bought);
            } catch (JSONException e) {
                listener.a(new e_2(6, e.getMessage()), null);
            }
        });
        return new e_2(0, "");
    }

    /**
     * Acknowledges the purchase with the params' token.
     */
    public void a(final y0.a_2 params, final y0.b_2 ackListener) {
        later(() -> {
            for (Purchase purchase : owned) {
                if (purchase.h().equals(params.token)) {
                    try {
                        owned.set(owned.indexOf(purchase), Purchase.signed(new JSONObject(purchase.d()).put("acknowledged", true)));
                    } catch (JSONException e) {
                        ackListener.a(new e_2(6, e.getMessage()));
                        return;
                    }
                    ackListener.a(new e_2(0, ""));
                    return;
                }
            }
            ackListener.a(new e_2(8, "Item is not owned by the user."));
        });
    }

    public static class Builder {

        private y0.d_2 listener;

        public Builder b() {
            return this;
        }

        public Builder c(y0.d_2 listener) {
            this.listener = listener;
            return this;
        }

        public b_2 a() {
            return new b_2(listener);
        }
    }
}
