/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package com.android.billingclient.api;

/**
 * The details of one product.
 */
public class SkuDetails {

    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
