/*
 * Base for every screen: the constructor snapshots the frame buffer's size once, and subclasses
 * supply the per-frame and lifecycle callbacks that the host drives.
 */
package app.core;

import app.framework.GameHost;
import app.framework.InputEvents.TouchEvent;

/**
 * One screen of the app. The host calls onUpdate then onDraw once a frame, and onEnter, onPause
 * and onExit as screens change.
 */
public abstract class Screen {

    protected final GameHost game;
    protected final int screenWidth;
    protected final int screenHeight;
    /**
     * Set by the host once the screen has been entered.
     */
    public volatile boolean ready = false;

    public Screen(GameHost game) {
        this.game = game;
        screenWidth = game.getCanvas().getWidth();
        screenHeight = game.getCanvas().getHeight();
    }

    public abstract void onUpdate();

    public abstract void onDraw();

    public abstract void onPause();

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onBackPressed();

    /**
     * Edges are excluded on both sides: for x 0 and width 100, only event.x 1 through 98 counts as
     * inside.
     */
    public boolean inBounds(TouchEvent event, int x, int y, int width, int height) {
        return event.x > x && event.x < x + width - 1 && event.y > y && event.y < y + height - 1;
    }
}
