/*
 * Stand-in for the advert network, which can't be had here (see README.md): no advert is fetched
 * or shown. It keeps the state the app reads: initialised, the banner shown or hidden, and a
 * reward video that counts as watched when it is shown.
 */
package app.ads;

import android.app.Activity;

public class AdController {

    public volatile boolean initialised = false;
    public volatile boolean rewardEarned = false;
    private volatile boolean bannerShown = false;
    private volatile int interstitialsShown = 0;

    public AdController(Activity activity) {
    }

    public void initialise() {
        initialised = true;
    }

    public void showAds() {
        bannerShown = true;
    }

    public void hideAds() {
        bannerShown = false;
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    public void loadBannerAd() {
    }

    public void loadSecondBannerAd() {
    }

    /**
     * A reward video is ready once the adverts are initialised.
     */
    public boolean isRewardVideoLoaded() {
        return initialised;
    }

    public void showRewardVideo() {
        rewardEarned = true;
    }

    public void showInterstitial() {
        interstitialsShown++;
    }

    public int getInterstitialsShown() {
        return interstitialsShown;
    }
}
