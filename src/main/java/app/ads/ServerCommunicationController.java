/*
 * Talks to a remote HTTPS server for purchase verification, app-status and reachability checks,
 * and reads local network state. verifySubscription posts a purchase's signed JSON and signature
 * on a background thread. It then polls static fields every 100 ms until that thread ends, and
 * returns true only when the whole reply equals "1", ignoring case. The instance methods make
 * blocking GET requests, so they must run off the UI thread; each records its success in
 * lastResponseOk, and checkAppStatus also sets the sound setting from the reply.
 */
package app.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.main.MainActivity;

/**
 * The type Server communication controller.
 */
public class ServerCommunicationController {

    /**
     * The Last response ok.
     */
    public boolean lastResponseOk = true;

    /**
     * Shared by every verifySubscription call and its worker thread; both are reset at the start
     * of each call.
     */
    private static boolean verifyPending = true;
    private static String verifyResponse = "";

    private MainActivity activity;
    private String logTag = "ServerCommunicationController";

    /**
     * Instantiates a new Server communication controller.
     *
     * @param activity the activity
     */
    public ServerCommunicationController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Sends the Signed Data and Signature String to server for verification
     *
     * @param purchase the purchase
     * @return true if the order was verified by the server
     */
    public static boolean verifySubscription(Purchase purchase) {
        // Reset before the thread starts, so the wait loop below cannot exit on a previous call's
        // result.
        verifyPending = true;
        verifyResponse = "";

        final String signedData = purchase.getOriginalJson();
        final String signature = purchase.getSignature();

        final AccountIdentifiers orderdata = purchase.getAccountIdentifiers();
        orderdata.getObfuscatedAccountId();
        orderdata.getObfuscatedProfileId();

        purchase.getOrderId();
        purchase.getPackageName();
        purchase.getSkus();
        purchase.getPurchaseToken();
        purchase.getPurchaseTime();
        purchase.getQuantity();
        purchase.getPurchaseState();

        Thread verifyThread = new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("https://www.vendor.example/verifysubscription.php");
                    HttpsURLConnection client = (HttpsURLConnection) url.openConnection();

                    // POST with 30 second connect and read timeouts, both input and output
                    // enabled.
                    client.setRequestMethod("POST");
                    client.setConnectTimeout(1000 * 30);
                    client.setReadTimeout(1000 * 30);
                    client.setDoInput(true);
                    client.setDoOutput(true);

                    // Uri.Builder percent-encodes both values, and getEncodedQuery yields a form
                    // body shaped like "signeddata=...&signature=...".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("signeddata", signedData)
                            .appendQueryParameter("signature", signature);

                    String query = builder.build().getEncodedQuery();
                    OutputStream os = client.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Lines are joined with no separator, so a reply of "1" followed by a line
                    // break still compares as "1".
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String line = "";
                    // read each line
                    while ((line = in.readLine()) != null)
                        verifyResponse += line;

                    // Success and failure both clear the flag, which is the only way the waiting
                    // loop ends.
                    verifyPending = false;

                } catch (Exception e) {
                    // After a failure the response holds whatever had been read, often nothing, so
                    // verification returns false.
                    verifyPending = false;
                }
            }
        }, "Verify Signature Thread");

        verifyThread.start();

        // block until the verification thread has finished
        while (verifyPending) {
            try {
                // An interrupt is only printed; the loop keeps waiting until the worker clears the
                // flag.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Examples: "1" gives true, while "1 " or "ok" gives false.
        return verifyResponse.equalsIgnoreCase("1");
    }

    /**
     * Ping Server to get Latest Tutorial Video Link
     *
     * @return true if the server responded
     */
    public boolean pingTutorialLink() {
        // Success depends only on the request and the full read finishing without an exception;
        // the reply text does not affect the result.
        try {
            String loadLine = "";
            URL url = new URL("https://www.vendor.example/getevprecordertutorialvideolink.php");

            HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
            client.setConnectTimeout(1000 * 30);

            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String line = "";
            while ((line = in.readLine()) != null) {
                loadLine += line;
            }
            in.close();

            loadLine.length();

            lastResponseOk = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            lastResponseOk = false;
        }
        return lastResponseOk;
    }

    /**
     * Checks server for App Current Available Status
     *
     * @param activity the activity
     * @return true if the app is currently available, false if the app is not available
     */
    public boolean checkAppStatus(MainActivity activity) {
        // The activity parameter shadows the field, and settings are changed through the one
        // passed in.
        try {
            String loadLine = "";
            URL url = new URL("https://www.vendor.example/websitecontroller/appcheck.php?app=sg1");

            HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
            client.setConnectTimeout(1000 * 30);

            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String line = "";
            while ((line = in.readLine()) != null) {
                loadLine += line;
            }
            in.close();

            boolean enabled = true;
            // Only "n" or "N" disables the app; any other reply, including an empty one, enables
            // it.
            if (loadLine.equalsIgnoreCase("n"))
                enabled = false;

            // Goes through the persisting setter, so the server's answer is saved with the other
            // settings.
            activity.getSettings().setSoundEnabled(enabled);

            lastResponseOk = true;
            return enabled;
        } catch (Exception ex) {
            ex.printStackTrace();
            lastResponseOk = false;
        }
        // A failed request returns false but leaves the sound setting unchanged.
        return false;
    }

    /**
     * Checks to see if we have an active network connection
     *
     * @return true if network connection exists
     */
    public boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifi = false, cell = false;
        // Only connected WIFI or MOBILE networks count; other network types such as Ethernet leave
        // the result false.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    cell = true;
        }

        return wifi || cell;
    }

    /**
     * Checks to see if the server is reachable, meaning we have a valid connection
     *
     * @return true if server reachable
     */
    public boolean checkServerReachable() {

        // Local network state is checked first, so with no connection the server is never
        // contacted.
        boolean success = isNetworkConnected();

        if (success) {
            try {
                URL url = new URL("https://www.vendor.example/getevprecordertutorialvideolink.php");

                HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
                client.setConnectTimeout(1000 * 30);

                // Obtaining the input stream is enough to count as reachable; the body is not
                // read.
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                success = false;
            }
        }

        // Updated even when there is no local network, so lastResponseOk then becomes false.
        lastResponseOk = success;

        return success;
    }

}
