/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package y0;

import com.android.billingclient.api.e_2;

/**
 * Hears how an acknowledgement ended.
 */
public interface b_2 {

    void a(e_2 billingResult);
}
