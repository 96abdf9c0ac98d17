/*
 * Runs the app once like a device session: it launches MainActivity, captures the loading screen's
 * final frame, waits for the chain to finish, then performs each action from start.taps, giving
 * the app two seconds and a waveform between actions. Each snapshot is numbered in order, and any
 * toast shown since the previous one is printed with it.
 */
package app;

import android.graphics.Bitmap;
import android.media.audiofx.Visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.lang.reflect.Field;

import app.framework.SoundTrack;
import app.main.MainActivity;
import app.screens.LoadingScreen;
import app.screens.MusicPlayerScreen;

/**
 * The start: runs MainActivity under Robolectric with the stand-ins, through the loading chain,
 * then the actions of -Dstart.taps (x,y a tap; x,y:x2,y2 a drag; back), writing a PNG of each
 * screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private int shot = 0;
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        MainActivity app = Host.launch(new File(System.getProperty("server.data", Host.SERVER_DATA.getPath()))).get();
        // Set after launch, replacing the 1500 ms length with a minute so a track keeps playing
        // across several actions.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the loading screen's last frame, with the whole step log
        Bitmap loading = null;
        // Each 20 ms round copies the buffer while LoadingScreen is still current, so at the end
        // loading holds the last frame it drew; a copy is needed because the next screen draws
        // over the buffer.
        while (!Host.waitFor(app, () -> !(app.getScreen() instanceof LoadingScreen), 20)) {
            synchronized (app.getCanvas()) {
                if (app.getScreen() instanceof LoadingScreen)
                    loading = app.getCanvas().getFrameBuffer().copy(Bitmap.Config.RGB_565, false);
            }
        }
        File png = new File("target/screens/01-LoadingScreen.png");
        Host.write(loading, png);
        System.out.println("  screen LoadingScreen -> " + png);
        // The loading image is 01, so the next snapshot is numbered 02.
        shot = 1;
        Host.started(app);
        snap(app);
        String taps = System.getProperty("start.taps", "").trim();
        for (String action : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            if (action.equals("back")) {
                // Dispatched to the UI thread, where the Activity's back handling runs.
                app.runOnUiThread(app::onBackPressed);
            } else {
                // "540,900" is a tap; "100,500:400,500" splits into four numbers and drags from
                // the first point to the second.
                String[] points = action.split("[,:]");
                int x = Integer.parseInt(points[0]), y = Integer.parseInt(points[1]);
                Host.touch(app, x, y, points.length > 2 ? Integer.parseInt(points[2]) : x, points.length > 2 ? Integer.parseInt(points[3]) : y);
            }
            Host.run(app, 1000);
            // Fed between two one-second runs so the player screen draws frames from the new
            // source before the snapshot.
            feedWaveform(app);
            Host.run(app, 1000);
            System.out.println("after " + action + ":");
            snap(app);
        }
    }

    private void snap(MainActivity app) throws Exception {
        String name = app.getScreen().getClass().getSimpleName();
        File png = new File("target/screens", String.format("%02d-%s.png", ++shot, name));
        Host.snap(app, png);
        System.out.println("  screen " + name + " -> " + png);
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    /**
     * A playing track's visualizer gets a sine wave to capture, as a device's output would give it.
     */
    private static void feedWaveform(MainActivity app) throws Exception {
        if (!(app.getScreen() instanceof MusicPlayerScreen))
            return;
        // Reflection reaches the screen's private track and the track's private visualizer.
        Field trackField = MusicPlayerScreen.class.getDeclaredField("track");
        trackField.setAccessible(true);
        Object track = trackField.get(app.getScreen());
        if (track == null)
            return;
        Field visualizerField = SoundTrack.class.getDeclaredField("visualizer");
        visualizerField.setAccessible(true);
        Visualizer visualizer = (Visualizer) visualizerField.get(track);
        ((ShadowVisualizer) Shadow.extract(visualizer)).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++)
                    waveform[i] = (byte) (128 + 100 * Math.sin(i * 2 * Math.PI / 64 + System.nanoTime() / 1e8));
                return Visualizer.SUCCESS;
            }
        });
    }
}
