/*
 * Exercises the music player and title screens through taps at fixed points. The tests cover
 * starting and stopping tracks from the bundled or downloaded bank list, replacing a finished
 * track, and dropping a load that ends after stop. They also cover the sweep slider that gates the
 * volume, the interstitial on every fifth stop, and leaving the player. Robolectric's
 * ShadowMediaPlayer supplies media info, so a test that sets a provider decides how long a track
 * lasts and when its load finishes. The player's track field is null while stopped, and several
 * asserts rely on that.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.Host;
import app.RunningApp;
import app.ads.FileController;
import app.core.Assets;
import app.core.Screen;
import app.framework.SoundTrack;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest extends RunningApp {

    private boolean playing(MusicPlayerScreen player) throws InterruptedException {
        // A track counts as playing only once it is assigned and reports playing. The check waits
        // up to five seconds because loading happens off the test thread.
        return Host.waitFor(app, () -> player.track != null && player.track.isPlaying(), 5000);
    }

    @Test
    public void playStartsABundledOrDownloadedTrackFromTheList() throws Exception {
        List<DataSource> sources = new CopyOnWriteArrayList<>();
        // Records every data source the player opens and gives each a 60-second duration with no
        // preparation delay. The last entry therefore shows which file the latest play used.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // With one entry in the list, whatever track the player picks is this file.
        Assets.soundBankFiles = new ArrayList<>(Arrays.asList("dds/GhostBox1.mp3"));
        MusicPlayerScreen player = show(new MusicPlayerScreen(app));
        Host.tap(app, 540, 510);
        assertTrue(playing(player));
        Host.tap(app, 540, 650);
        // Stopping puts the field back to null by the time the tap returns.
        assertNull(player.track);

        File downloaded = new File(FileController.soundBankDir, "GhostBox3.mp3");
        downloaded.getParentFile().mkdirs();
        // Copies a served bank file into the download folder. loadSoundBankList then lists it
        // after the bundled files.
        Files.copy(new File("stubs/data/soundbanks/1/GhostBox3.mp3").toPath(), downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.getSettings().loadSoundBankList();
        assertEquals(Arrays.asList("dds/GhostBox1.mp3", "dds/GhostBox2.mp3", "GhostBox3.mp3"), Assets.soundBankFiles);
        // Leaving only the downloaded name means the next play must open the file's path in the
        // download folder, not an asset.
        Assets.soundBankFiles = new ArrayList<>(Arrays.asList("GhostBox3.mp3"));
        Host.tap(app, 540, 510);
        assertTrue(playing(player));
        assertEquals(DataSource.toDataSource(downloaded.getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void finishedTrackIsFollowedByAnother() throws Exception {
        MusicPlayerScreen player = show(new MusicPlayerScreen(app));
        Host.tap(app, 540, 510);
        assertTrue(playing(player));
        SoundTrack first = player.track;
        // The wait ends only when a different track object is playing, and the first must then
        // report finished. This proves the replacement follows the end of a track, not a restart.
        assertTrue(Host.waitFor(app, () -> player.track != null && player.track != first && player.track.isPlaying(), 8000));
        assertTrue(first.isFinished());
    }

    @Test
    public void trackLoadedAfterStopIsDroppedAndPlayStartsAgain() throws Exception {
        // The latch holds the media info lookup, so the track is still loading when stop is
        // tapped.
        CountDownLatch loading = new CountDownLatch(1);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        MusicPlayerScreen player = show(new MusicPlayerScreen(app));
        Host.tap(app, 540, 510);
        Host.tap(app, 540, 650);
        // Releases the load after the stop and lets it finish. The field must stay null, which
        // shows a load that completes late is thrown away.
        loading.countDown();
        Host.run(app, 500);
        assertNull(player.track);
        // A new play must still work afterwards, so the dropped load left nothing blocking the
        // player.
        Host.tap(app, 540, 510);
        assertTrue(playing(player));
    }

    @Test
    public void sweepAboveZeroGatesTheVolumeAndZeroKeepsItOn() throws Exception {
        MusicPlayerScreen player = show(new MusicPlayerScreen(app));
        // The sweep starts at 51 percent.
        assertEquals(51, player.sweepPercent);
        Host.tap(app, 540, 510);
        // With a sweep above zero, the volume scale must hit 0 within six seconds as the gate
        // closes.
        assertTrue(Host.waitFor(app, () -> player.volumeScale == 0, 6000));

        // Dragging from the slider to the left edge sets the sweep to 0.
        Host.touch(app, 540, 870, 0, 870);
        assertEquals(0, player.sweepPercent);
        Host.run(app, 100);
        // At 0 the scale must not reach 0 over three seconds, so the volume stays on.
        assertFalse(Host.waitFor(app, () -> player.volumeScale == 0, 3000));
    }

    @Test
    public void sliderIsClampedToTheTrackEnds() throws Exception {
        MusicPlayerScreen player = show(new MusicPlayerScreen(app));
        Host.touch(app, 540, 870, 0, 870);
        // A drag to x 0 stops the slider at 60, and a drag to 1079 stops it at 930. These two ends
        // are 0 and 100 percent.
        assertEquals(60, player.sliderX);
        assertEquals(0, player.sweepPercent);

        Host.touch(app, 110, 870, 1079, 870);
        assertEquals(930, player.sliderX);
        assertEquals(100, player.sweepPercent);
    }

    @Test
    public void everyFifthStopShowsAnInterstitial() throws Exception {
        MusicPlayerScreen player = show(new MusicPlayerScreen(app));
        // Each round plays once and stops once. The first four stops show no interstitial, and the
        // fifth shows exactly one.
        for (int stop = 1; stop <= 5; stop++) {
            assertEquals(0, app.getAdController().getInterstitialsShown());
            Host.tap(app, 540, 510);
            Host.tap(app, 540, 650);
        }
        assertEquals(1, app.getAdController().getInterstitialsShown());
        assertNull(player.track);
    }

    @Test
    public void supportTabAndPauseStopThePlayerAndBackOpensTheTitle() throws Exception {
        MusicPlayerScreen player = show(new MusicPlayerScreen(app));
        Host.tap(app, 540, 510);
        assertTrue(playing(player));
        SoundTrack track = player.track;
        // Pausing the activity must stop the playing track.
        controller.pause();
        assertFalse(track.isPlaying());
        controller.resume();

        // Stops and plays again so that the support tab check below has a fresh playing track.
        Host.tap(app, 540, 650);
        Host.tap(app, 540, 510);
        assertTrue(playing(player));
        track = player.track;
        // Leaving through the support tab must both stop the track and clear the field.
        Host.tap(app, 675, 300);
        assertScreen(SupportScreen.class);
        assertFalse(track.isPlaying());
        assertNull(player.track);

        show(new MusicPlayerScreen(app));
        // Back from the player leads to the title screen.
        app.onBackPressed();
        assertScreen(TitleScreen.class);
    }

    @Test
    public void titleScreenOpensThePlayerTheMenuAndTheSocialPages() throws Exception {
        show(new TitleScreen(app, false));
        // Each button replaces the screen, so a new title screen is shown before each one.
        Host.tap(app, 540, 620);
        assertScreen(MusicPlayerScreen.class);

        show(new TitleScreen(app, false));
        Host.tap(app, 540, 430);
        assertScreen(SoundbankMenuScreen.class);

        Screen title = show(new TitleScreen(app, false));
        String[] pages = {"http://www.facebook.com/AcmeSounds", "http://www.twitter.com/AcmeSounds",
                "http://www.acmesounds.example", "http://www.youtube.com/AcmeSounds"};
        // The four social icons sit 125 pixels apart starting at x 350. Each tap must start a view
        // intent for its page. The same title screen object must still be current at the end, so
        // none of the taps navigates away.
        for (int icon = 0; icon < 4; icon++) {
            Host.tap(app, 350 + icon * 125, 1100);
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[icon], page.getDataString());
        }
        assertSame(title, app.getScreen());
    }
}
