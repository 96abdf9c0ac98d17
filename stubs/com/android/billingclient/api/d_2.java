/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package com.android.billingclient.api;

/**
 * A billing flow: the product, and for a switch the old product, its token and the proration mode.
 */
public class d_2 {

    final SkuDetails skuDetails;
    final String oldSku, oldToken;
    final int prorationMode;

    private d_2(Builder builder) {
        skuDetails = builder.skuDetails;
        oldSku = builder.oldSku;
        oldToken = builder.oldToken;
        prorationMode = builder.prorationMode;
    }

    public static Builder e() {
        return new Builder();
    }

    public static class Builder {

        private SkuDetails skuDetails;
        private String oldSku, oldToken;
        private int prorationMode;

        public Builder d(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder b(String oldSku, String oldToken) {
            this.oldSku = oldSku;
            this.oldToken = oldToken;
            return this;
        }

        public Builder c(int prorationMode) {
            this.prorationMode = prorationMode;
            return this;
        }

        public d_2 a() {
            return new d_2(this);
        }
    }
}
