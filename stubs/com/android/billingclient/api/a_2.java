/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package com.android.billingclient.api;

/**
 * A purchase's account identifiers: a() the obfuscated account id, b() the profile id.
 */
public class a_2 {

    private final String accountId, profileId;

    a_2(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String a() {
        return accountId;
    }

    public String b() {
        return profileId;
    }
}
