package app.ads;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import app.main.MainActivity;

/**
 * The type Poll controller.
 */
public class PollController {

    /**
     * Owns Timer threads; every TimerTask below runs on its timer's background thread,
     * not on the UI thread.
     */
    private MainActivity activity;
    private TimerTask subscriptionTask;
    private Timer subscriptionTimer;
    private Timer generalTimer;
    private TimerTask bannerAdTask, bannerAdTask2;
    private Timer bannerAdTimer, bannerAdTimer2;
    /**
     * checkMinutes sets how often the subscription check repeats: 5 gives 1000 * 60 * 5 = 300000
     * ms.
     */
    private int checkMinutes = 5,
            pollIntervalMinutes = 15;
    private String tag = "POLLCONTROLLER";

    /**
     * Instantiates a new Poll controller.
     *
     * @param activity the activity
     */
    public PollController(MainActivity activity) {
        this.activity = activity;
         Log.e(tag, "Check Minutes: " + checkMinutes);

        subscriptionTimer = new Timer();
        generalTimer = new Timer();
        bannerAdTimer = new Timer();
        bannerAdTimer2 = new Timer();
    }

    /**
     * Start banner ad poll.
     */
    public void startBannerAdPoll() {
        // A cancelled Timer cannot schedule again, so after stopBannerAdPoll clears it, a fresh
        // one is created here.
        if (bannerAdTimer == null)
            bannerAdTimer = new Timer();

        // A non-null task means the poll is already running, so repeated calls schedule nothing
        // more.
        if (bannerAdTask == null) {

             Log.d(tag, "Starting Banner Add Loader Poll");
            // 60 * 1000 = 60000 ms: the first load comes one minute after start, then one minute
            // after each previous run.
            int pollInterval = (60 * 1000);

            bannerAdTask = new TimerTask() {
                public void run() {

                    Log.d(tag, "Running Banner Ad Loader Poll");

                    activity.getAdController().loadBannerAd();
                }
            };

            bannerAdTimer.schedule(bannerAdTask, pollInterval, pollInterval);
        }
    }

    /**
     * Start second banner ad poll.
     */
    public void startSecondBannerAdPoll() {
        if (bannerAdTimer2 == null)
            bannerAdTimer2 = new Timer();

        if (bannerAdTask2 == null) {

             Log.d(tag, "Starting Banner Add Loader Poll");
            int pollInterval = (60 * 1000);

            bannerAdTask2 = new TimerTask() {
                public void run() {

                    Log.d(tag, "Running Banner Ad Loader Poll");

                    activity.getAdController().loadSecondBannerAd();
                }
            };

            bannerAdTimer2.schedule(bannerAdTask2, pollInterval, pollInterval);
        }
    }

    /**
     * Start subscription poll.
     *
     * @param skipDelay the skip delay
     */
    public void startSubscriptionPoll(boolean skipDelay) {
        if (subscriptionTimer == null)
            subscriptionTimer = new Timer();

        if (subscriptionTask == null) {

             Log.d(tag, "Starting Subscription Poll");
            int pollInterval = (1000 * 60 * checkMinutes);

            subscriptionTask = new TimerTask() {
                public void run() {
                    Log.d(tag, "Running Subscription Poll");
                    activity.getBilling().restorePurchases();
                }
            };
            // With skipDelay the first check runs after 100 ms, otherwise after one pollInterval;
            // both then repeat every pollInterval.
            subscriptionTimer.schedule(subscriptionTask, skipDelay ? 100 : pollInterval, pollInterval);
        }

    }

    /**
     * Stop banner ad poll.
     */
    public void stopBannerAdPoll() {
        if (bannerAdTask != null) {
            // A cancelled TimerTask cannot be rescheduled, so the field is cleared and the start
            // method builds a new one.
            bannerAdTask.cancel();
            bannerAdTask = null;
        }
        if (bannerAdTimer != null) {
            bannerAdTimer.purge();
            bannerAdTimer.cancel();
            bannerAdTimer = null;
        }
    }

    /**
     * Stop second banner ad poll.
     */
    public void stopSecondBannerAdPoll() {
        if (bannerAdTask2 != null) {
            bannerAdTask2.cancel();
            bannerAdTask2 = null;
        }
        if (bannerAdTimer2 != null) {
            bannerAdTimer2.purge();
            bannerAdTimer2.cancel();
            bannerAdTimer2 = null;
        }
    }

}
