/*
 * Turns raw view touches into events in frame-buffer pixels. The UI thread appends to a pending
 * list under this object's lock, and the frame thread swaps the whole list out when it asks, so
 * each touch is handed over once.
 */
package app.framework;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the view's touches in frame-buffer pixels until a screen takes them.
 */
public class InputEvents implements View.OnTouchListener {

    public static class TouchEvent {
        /**
         * 0 down, 1 up, 2 dragged.
         */
        public int type;
        public int x, y;
    }

    private final int bufferWidth, bufferHeight;
    /**
     * Replaced rather than cleared on each take, so a list a caller holds is never written to
     * again.
     */
    private List<TouchEvent> pending = new ArrayList<>();

    public InputEvents(View view, int bufferWidth, int bufferHeight) {
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        TouchEvent touch = new TouchEvent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touch.type = 0;
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is reported as an up, so a screen still sees the press end.
            case MotionEvent.ACTION_CANCEL:
                touch.type = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                touch.type = 2;
                break;
            default:
                // Other actions, such as a second finger, are consumed without an event; returning
                // true keeps the view sending the rest of the gesture.
                return true;
        }
        // View pixels scale to buffer pixels: on a 540 by 675 view, a touch at 270,300 becomes
        // 540,600.
        touch.x = (int) (event.getX() * bufferWidth / view.getWidth());
        touch.y = (int) (event.getY() * bufferHeight / view.getHeight());
        synchronized (this) {
            pending.add(touch);
        }
        return true;
    }

    /**
     * The touches since the last call.
     */
    public synchronized List<TouchEvent> getTouchEvents() {
        List<TouchEvent> events = pending;
        pending = new ArrayList<>();
        return events;
    }
}
