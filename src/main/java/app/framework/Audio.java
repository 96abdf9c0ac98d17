/*
 * Wraps the Activity for sound: setup loads stored settings, start routes the volume keys to the
 * music stream and marks the engine ready, and newTrack builds a SoundTrack that is already
 * playing. The sweep choice is not kept here but written to the settings as speed 0 or 1.
 */
package app.framework;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import app.ads.FileController;
import app.main.MainActivity;

/**
 * The sound engine: settings, volume keys, tracks and the sweep speed.
 */
public class Audio {

    private final MainActivity activity;
    /**
     * volatile so a read from another thread, such as MainActivity.isEngineReady, sees start's
     * write.
     */
    private volatile boolean ready = false;

    public Audio(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Loads the settings, importing config.ini; nothing may save them before this.
     */
    public void setup() {
        activity.getSettings().loadSettings();
    }

    public void start() {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Plays a name from the sound bank list: "dds/..." is an asset, any other name a file in the
     * SoundBanks folder.
     */
    public SoundTrack newTrack(String name) throws IOException {
        MediaPlayer player = new MediaPlayer();
        if (name.startsWith("dds")) {
            // The descriptor is closed as soon as the data source is set, since the player keeps
            // its own reference to it.
            try (AssetFileDescriptor fd = activity.getAssets().openFd(name)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(new File(FileController.soundBankDir, name).getPath());
        }
        player.prepare();
        // The track is built before start so its completion listener and visualizer are attached
        // before any audio plays.
        SoundTrack track = new SoundTrack(player);
        player.start();
        return track;
    }

    public void selectNormalSweep() {
        activity.getSettings().setSweepSpeed(0);
    }

    public void selectAlternateSweep() {
        activity.getSettings().setSweepSpeed(1);
    }
}
