/*
 * Hosts the whole app in one Activity. onCreate builds the canvas, view, input and controllers and
 * queues a LoadingScreen; each onResume starts a frame thread that, under the canvas lock, swaps
 * in any queued screen, updates and draws it, and asks the view to redraw, while onPause stops and
 * joins that thread before pausing the screen. setScreen from any thread only records the request,
 * so it takes effect at the next frame. The other public methods pass screen requests on to the
 * billing, poll and ad controllers.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.ads.AdController;
import app.ads.BillingManager;
import app.ads.FileController;
import app.ads.PollController;
import app.ads.ServerCommunicationController;
import app.core.Screen;
import app.framework.Audio;
import app.framework.Canvas;
import app.framework.GameHost;
import app.framework.InputEvents;
import app.screens.LoadingScreen;

/**
 * The one Activity: a loop thread updates and draws the current screen on a 1080 x 1350 frame
 * buffer, which a full-screen view shows scaled.
 */
public class MainActivity extends Activity implements GameHost {

    /**
     * A frame is 16 ms, about 60 a second; the buffer size is fixed whatever the display, and the
     * view stretches it.
     */
    private static final int WIDTH = 1080, HEIGHT = 1350, FRAME_MILLIS = 16;

    public BillingManager billingHelper;
    public volatile boolean advertsBusy = false;

    private FileController fileController;
    private ServerCommunicationController network;
    private AdController adController;
    private PollController pollController;
    private Audio audio;
    private Permissions permissions;
    private Canvas canvas;
    private InputEvents input;
    private FrameView view;

    /**
     * Guarded by this object's monitor: setScreen writes nextScreen from any thread, and only
     * enterNextScreen on the frame thread moves it into screen.
     */
    private Screen screen, nextScreen;
    private boolean releaseScreen;
    /**
     * volatile so the frame thread sees onPause's false and leaves its loop.
     */
    private volatile boolean running = false;
    private Thread loop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The canvas comes first because every Screen constructor reads its size, including the
        // LoadingScreen built below.
        canvas = new Canvas(getAssets(), WIDTH, HEIGHT);
        view = new FrameView(this);
        setContentView(view);
        input = new InputEvents(view, WIDTH, HEIGHT);

        fileController = new FileController(this);
        network = new ServerCommunicationController(this);
        billingHelper = new BillingManager(this);
        adController = new AdController(this);
        pollController = new PollController(this);
        audio = new Audio(this);
        permissions = new Permissions();

        // Only queued: the frame thread started in onResume enters it on its first frame.
        setScreen(new LoadingScreen(this), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume screen is still null, so nothing is entered here; later resumes
        // re-enter the screen that onPause paused.
        Screen current = getScreen();
        if (current != null)
            current.onEnter();
        running = true;
        // A fresh thread each time, since a finished Thread cannot be started again.
        loop = new Thread(this::runLoop, "Frame Loop");
        loop.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
        try {
            // Waiting for the loop to end means the screen's onPause never runs alongside an
            // onUpdate or onDraw.
            loop.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Screen current = getScreen();
        if (current != null)
            current.onPause();
    }

    @Override
    public void onBackPressed() {
        Screen current = getScreen();
        if (current != null)
            current.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        permissions.onResult(requestCode);
    }

    private void runLoop() {
        while (running) {
            long start = System.nanoTime();
            // The view holds the same lock while it copies the buffer, so the display never shows
            // a half-drawn frame.
            synchronized (canvas) {
                Screen current = enterNextScreen();
                if (current != null) {
                    current.onUpdate();
                    current.onDraw();
                    canvas.endFrame();
                }
            }
            // postInvalidate, unlike invalidate, may be called off the UI thread; it schedules the
            // view's onDraw.
            view.postInvalidate();
            // Nanoseconds become milliseconds: a 5 ms frame sleeps 11 ms, and a frame over 16 ms
            // does not sleep at all.
            long sleep = FRAME_MILLIS - (System.nanoTime() - start) / 1000000;
            try {
                if (sleep > 0)
                    Thread.sleep(sleep);
            } catch (InterruptedException e) {
                // An interrupt ends the loop just as running = false does.
                return;
            }
        }
    }

    private synchronized Screen enterNextScreen() {
        if (nextScreen != null) {
            if (screen != null) {
                screen.onPause();
                if (releaseScreen)
                    screen.onExit();
            }
            screen = nextScreen;
            nextScreen = null;
            screen.onEnter();
            // ready is set only after onEnter returns, so anyone polling it sees a screen that has
            // been entered.
            screen.ready = true;
        }
        return screen;
    }

    public synchronized Screen getScreen() {
        return screen;
    }

    @Override
    public synchronized void setScreen(Screen next, boolean release) {
        nextScreen = next;
        releaseScreen = release;
    }

    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public InputEvents getInput() {
        return input;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    @Override
    public FileController getSettings() {
        return fileController;
    }

    @Override
    public BillingManager getBilling() {
        return billingHelper;
    }

    @Override
    public ServerCommunicationController getNetwork() {
        return network;
    }

    @Override
    public AdController getAdController() {
        return adController;
    }

    @Override
    public Permissions getPermissions() {
        return permissions;
    }

    public void showMessage(final String message) {
        // Toasts have to be shown from the UI thread, so callers on the frame thread can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setSubscribed(boolean subscribed) {
        // A subscription turns ads off, and the new setting is applied at once.
        billingHelper.setShowAds(!subscribed);
        billingHelper.applyAdSettings();
    }

    public void startSubscriptionCheck() {
        billingHelper.queryPurchases();
        pollController.startSubscriptionPoll(false);
    }

    public boolean isSubscriptionChecked() {
        return billingHelper.queryComplete;
    }

    public boolean isEngineReady() {
        return audio.isReady();
    }

    public void startAdverts() {
        adController.initialise();
    }

    public void showAdverts() {
        adController.loadBannerAd();
        adController.loadSecondBannerAd();
        pollController.startBannerAdPoll();
        pollController.startSecondBannerAdPoll();
    }

    public boolean isRewardVideoAdLoaded() {
        return adController.isRewardVideoLoaded();
    }

    @Override
    public void showRewardVideo() {
        adController.showRewardVideo();
    }

    @Override
    public void onStopLimitReached() {
        adController.showInterstitial();
    }

    public void subscribeMonthly() {
        billingHelper.launchMonthlyPurchase();
    }

    public void subscribeYearly() {
        billingHelper.launchAnnualPurchase();
    }

    public void upgradeToYearly() {
        billingHelper.launchMonthlyDowngrade();
    }

    public void downgradeToMonthly() {
        billingHelper.launchAnnualUpgrade();
    }

    /**
     * Shows the frame buffer scaled to the whole view.
     */
    private class FrameView extends View {

        private final Rect bounds = new Rect();

        FrameView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(android.graphics.Canvas viewCanvas) {
            // A null source rectangle takes the whole buffer, which is stretched to the view's
            // size without keeping its aspect ratio.
            bounds.set(0, 0, getWidth(), getHeight());
            synchronized (canvas) {
                viewCanvas.drawBitmap(canvas.getFrameBuffer(), null, bounds, null);
            }
        }
    }
}
