/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/**
 * One purchase: its JSON, signed by the store's key, and the signature.
 */
public class Purchase {

    private static KeyPair storeKey;

    private final String json;
    private final String signature;
    private final JSONObject fields;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        fields = new JSONObject(json);
    }

    private static synchronized KeyPair storeKey() throws GeneralSecurityException {
        if (storeKey == null)
            storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return storeKey;
    }

    /**
     * A purchase whose JSON the store signs.
     */
    static Purchase signed(JSONObject fields) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKey().getPrivate());
            String json = fields.toString();
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the store signed this JSON, as the vendor's server checks it.
     */
    public static boolean verify(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(storeKey().getPublic());
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    public a_2 a() {
        return new a_2(fields.optString("obfuscatedAccountId", null), fields.optString("obfuscatedProfileId", null));
    }

    public String b() {
        return fields.optString("orderId");
    }

    public String c() {
        return fields.optString("packageName");
    }

    public String d() {
        return json;
    }

    public long e() {
        return fields.optLong("purchaseTime");
    }

    /**
     * 0 unspecified, 1 purchased, 2 pending.
     */
    public int f() {
        return fields.optInt("purchaseState");
    }

    public int g() {
        return fields.optInt("quantity", 1);
    }

    public String h() {
        return fields.optString("purchaseToken");
    }

    public String i() {
        return signature;
    }

    public String j() {
        return fields.optString("productId");
    }

    public boolean k() {
        return fields.optBoolean("acknowledged");
    }


    /**
     * The owned purchases of a query.
     */
    public static class Result {

        private final List<Purchase> purchases;

        Result(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> a() {
            return purchases;
        }
    }
}
