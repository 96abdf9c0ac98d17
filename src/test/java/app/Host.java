/*
 * Test helpers that boot MainActivity under Robolectric and drive it. Real time and the main
 * looper advance together in 20 ms rounds, so the real frame thread keeps drawing while posted UI
 * work runs, and each round grants any new permission request. Touches are given in buffer pixels
 * and dispatched to the frame view in view pixels, and snapshots copy the frame buffer under the
 * canvas lock.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.Screen;
import app.main.MainActivity;
import server.StandInServer;

/**
 * The host's part under Robolectric, for the start and the tests: the server stand-in up, the
 * Play Store stand-in behind the activity with nothing owned, the tracks given a length, the main
 * looper run in step with the clock, and permission requests answered as a tap on Allow would.
 */
public final class Host {

    public static final File SERVER_DATA = new File("stubs/data");
    /**
     * The last request already answered; getLastRequestedPermission keeps returning it, so this
     * stops one request being answered twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    private Host() {
    }

    public static ActivityController<MainActivity> launch(File serverData) throws Exception {
        StandInServer.start(serverData);
        // Every track reports a 1500 ms length, so a played track completes within a short test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        setWifi(true);
        // Cleared before the activity is built so purchases from an earlier test do not carry
        // over.
        PlayStore.owned.clear();
        // setup takes the activity through create, start and resume, so the frame thread is
        // already running on return.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PlayStore.install(controller.get());
        return controller;
    }

    /**
     * The device's networks: wifi connected or not, mobile data off.
     */
    public static void setWifi(boolean connected) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The type name field is set by hand so getTypeName reports WIFI or MOBILE.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    /**
     * Runs the app until the condition holds or the time is up.
     */
    public static boolean waitFor(MainActivity app, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs main-thread work due within the next 20 ms of Robolectric's clock, while the
            // sleep below lets the real frame thread run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            answerPermission(app);
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        // A condition that became true during the last sleep still counts.
        return condition.getAsBoolean();
    }

    public static void run(MainActivity app, long millis) throws InterruptedException {
        // The condition never holds, so this always runs for the full time.
        waitFor(app, () -> false, millis);
    }

    /**
     * Runs the app until the start-up chain has left the loading screen.
     */
    public static Screen started(MainActivity app) throws InterruptedException {
        waitFor(app, () -> app.getScreen() != null && !(app.getScreen() instanceof app.screens.LoadingScreen), 60000);
        // Extra time so the new screen has drawn frames before it is returned.
        run(app, 300);
        return app.getScreen();
    }

    private static void answerPermission(MainActivity app) {
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
            // Reports the grant under the request's own code, which marks that Permissions step
            // done.
            app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * A touch on the frame buffer at x, y: down, then up at x2, y2 (moved there when they differ).
     */
    public static void touch(MainActivity app, int x, int y, int x2, int y2) throws InterruptedException {
        // The activity's only content view, the frame view InputEvents listens on.
        View view = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        float scaleX = view.getWidth() / (float) app.getCanvas().getWidth();
        float scaleY = view.getHeight() / (float) app.getCanvas().getHeight();
        long now = SystemClock.uptimeMillis();
        // Buffer pixels are scaled to view pixels for InputEvents to scale back; at equal sizes
        // 300 becomes 300.5, which it truncates to 300.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * scaleX + 0.5f, y * scaleY + 0.5f, 0));
        run(app, 100);
        // a finger moves in small steps
        int steps = Math.max(Math.abs(x2 - x), Math.abs(y2 - y)) / 10;
        // A drag from 100,500 to 400,500 gives 30 moves 10 pixels apart; a tap gives none.
        for (int step = 1; step <= steps; step++) {
            float moveX = x + (x2 - x) * step / (float) steps, moveY = y + (y2 - y) * step / (float) steps;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, moveX * scaleX + 0.5f, moveY * scaleY + 0.5f, 0));
            run(app, 20);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2 * scaleX + 0.5f, y2 * scaleY + 0.5f, 0));
        run(app, 300);
    }

    public static void tap(MainActivity app, int x, int y) throws InterruptedException {
        touch(app, x, y, x, y);
    }

    /**
     * Writes the frame buffer as a PNG.
     */
    public static void snap(MainActivity app, File png) throws Exception {
        // Held so the frame thread cannot draw into the buffer mid-write.
        synchronized (app.getCanvas()) {
            write(app.getCanvas().getFrameBuffer(), png);
        }
    }

    public static void write(Bitmap picture, File png) throws Exception {
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
