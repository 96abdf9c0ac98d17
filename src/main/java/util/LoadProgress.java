/*
 * Writes each start-up message, and DONE when a step ends, to the info log under the given tag;
 * nothing is drawn.
 */
package util;

import android.util.Log;

import app.framework.GameHost;

/**
 * Logs the start-up steps of the loading screen.
 */
public class LoadProgress {

    public static void show(GameHost host, String tag, String message) {
        Log.i(tag, message);
    }

    public static void hide(GameHost host, String tag) {
        Log.i(tag, "DONE");
    }
}
