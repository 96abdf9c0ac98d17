/*
 * Requests one permission per numbered step, 1 to 7, in the order of PERMISSIONS. A step whose
 * permission is already granted is marked done at once on the calling thread; otherwise the
 * request is posted to the UI thread with the step as its request code, and MainActivity passes
 * the code back to onResult, which marks the step done whatever the answer was.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for the manifest's permissions one step at a time; a step is done when the permission is
 * already granted or the answer comes back, granted or not.
 */
public class Permissions {

    private static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            "com.android.vending.BILLING",
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};

    /**
     * volatile because they are set on the UI thread or the caller's thread and read from others.
     */
    public volatile boolean step1Done, step2Done, step3Done, step4Done, step5Done, step6Done, step7Done;

    public void requestStep1(Activity activity) {
        request(activity, 1);
    }

    public void requestStep2(Activity activity) {
        request(activity, 2);
    }

    public void requestStep3(Activity activity) {
        request(activity, 3);
    }

    public void requestStep4(Activity activity) {
        request(activity, 4);
    }

    public void requestStep5(Activity activity) {
        request(activity, 5);
    }

    public void requestStep6(Activity activity) {
        request(activity, 6);
    }

    public void requestStep7(Activity activity) {
        request(activity, 7);
    }

    private void request(final Activity activity, final int step) {
        // Steps are 1-based: step 6 takes RECORD_AUDIO, and its result comes back as code 6,
        // setting step6Done. A step outside 1 to 7 throws here.
        final String permission = PERMISSIONS[step - 1];
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            onResult(step);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(new String[]{permission}, step);
            }
        });
    }

    /**
     * The Activity's permission result; the request code is the step.
     */
    public void onResult(int step) {
        // Codes other than 1 to 7 are ignored.
        switch (step) {
            case 1: step1Done = true; break;
            case 2: step2Done = true; break;
            case 3: step3Done = true; break;
            case 4: step4Done = true; break;
            case 5: step5Done = true; break;
            case 6: step6Done = true; break;
            case 7: step7Done = true; break;
        }
    }
}
