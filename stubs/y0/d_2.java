/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package y0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;

import java.util.List;

/**
 * Hears how a billing flow ended.
 */
public interface d_2 {

    void a(e_2 billingResult, List<Purchase> purchases);
}
