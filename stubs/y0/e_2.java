/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package y0;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Hears the products looked up.
 */
public interface e_2 {

    void a(com.android.billingclient.api.e_2 billingResult, List<SkuDetails> details);
}
