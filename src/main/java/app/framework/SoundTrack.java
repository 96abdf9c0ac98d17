/*
 * Pairs a MediaPlayer with a Visualizer on the player's audio session: completion is latched in a
 * flag, and getWaveform refills one reused 256-byte array from the visualizer when one could be
 * created.
 */
package app.framework;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import java.util.Arrays;

/**
 * One playing track and the waveform of what it plays.
 */
public class SoundTrack implements MediaPlayer.OnCompletionListener {

    private static final int CAPTURE_SIZE = 256;

    private final MediaPlayer player;
    private Visualizer visualizer;
    private final byte[] waveform = new byte[CAPTURE_SIZE];
    /**
     * volatile so a poll from another thread sees the completion callback's write.
     */
    private volatile boolean finished = false;

    SoundTrack(MediaPlayer player) {
        this.player = player;
        player.setOnCompletionListener(this);
        // 8-bit samples are unsigned, so silence is 128
        Arrays.fill(waveform, (byte) 128);
        try {
            visualizer = new Visualizer(player.getAudioSessionId());
            visualizer.setCaptureSize(CAPTURE_SIZE);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // without RECORD_AUDIO the waveform stays silent
            visualizer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finished = true;
    }

    public boolean isPlaying() {
        // Completion wins, so a finished track is never reported as playing.
        return !finished && player.isPlaying();
    }

    public boolean isFinished() {
        return finished;
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public void stop() {
        player.stop();
    }

    /**
     * After this neither the player nor the visualizer may be used, including through getWaveform.
     */
    public void dispose() {
        if (visualizer != null)
            visualizer.release();
        player.release();
    }

    public byte[] getWaveform() {
        if (visualizer != null)
            visualizer.getWaveForm(waveform);
        // The same array is returned every time, so a caller that keeps it sees the next capture
        // overwrite it.
        return waveform;
    }
}
