/*
 * Stand-in for the Play billing library, which can't be had here (see README.md): only the members
 * the app calls, under the names it calls them by.
 */
package y0;

import com.android.billingclient.api.e_2;

/**
 * Hears a connection set up, a(), or lost, b().
 */
public interface c_2 {

    void a(e_2 billingResult);

    void b();
}
