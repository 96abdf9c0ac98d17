/*
 * Implemented by MainActivity, which each screen receives in its constructor; screens reach every
 * shared service through these getters and change screens through setScreen.
 */
package app.framework;

import app.ads.AdController;
import app.ads.BillingManager;
import app.ads.FileController;
import app.ads.ServerCommunicationController;
import app.core.Screen;
import app.main.Permissions;

/**
 * What a screen may ask of the app that shows it.
 */
public interface GameHost {

    Canvas getCanvas();

    InputEvents getInput();

    Audio getAudio();

    FileController getSettings();

    BillingManager getBilling();

    ServerCommunicationController getNetwork();

    AdController getAdController();

    Permissions getPermissions();

    /**
     * Shows next at the next frame boundary; the current screen is paused, and exited when release
     * is set. Safe from any thread.
     */
    void setScreen(Screen next, boolean release);

    void showRewardVideo();

    void onStopLimitReached();
}
