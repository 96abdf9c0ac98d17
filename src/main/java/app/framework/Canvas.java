/*
 * Owns one RGB_565 frame buffer and an Android canvas bound to it. Screens draw into it each
 * frame, MainActivity's view copies the buffer to the display, and endFrame undoes any clip
 * setClip left. One Paint and two Rects are reused by every call instead of being allocated per
 * draw, so the drawing methods share that state.
 */
package app.framework;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws on the frame buffer, in frame-buffer pixels.
 */
public class Canvas {

    public enum PixelFormat {
        RGB565
    }

    private final AssetManager assets;
    private final android.graphics.Bitmap frameBuffer;
    private final android.graphics.Canvas canvas;
    private final Paint paint = new Paint();
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    /**
     * True while a save is pending, so endFrame knows whether there is a clip to restore.
     */
    private boolean clipped = false;

    public Canvas(AssetManager assets, int width, int height) {
        this.assets = assets;
        frameBuffer = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.RGB_565);
        canvas = new android.graphics.Canvas(frameBuffer);
    }

    public android.graphics.Bitmap getFrameBuffer() {
        return frameBuffer;
    }

    public Bitmap loadBitmap(String fileName, PixelFormat format) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for RGB_565, the frame buffer's own format.
        options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
        try (InputStream in = assets.open(fileName)) {
            android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // decodeStream returns null for data it cannot decode, so both that and a read failure
            // become RuntimeExceptions; a caller never gets a null Bitmap.
            if (bitmap == null)
                throw new RuntimeException("Couldn't decode bitmap '" + fileName + "'");
            return new Bitmap(bitmap);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load bitmap '" + fileName + "'", e);
        }
    }

    public int getWidth() {
        return frameBuffer.getWidth();
    }

    public int getHeight() {
        return frameBuffer.getHeight();
    }

    public void clear(int color) {
        canvas.drawColor(color);
    }

    public void drawImage(Bitmap bitmap, int x, int y) {
        canvas.drawBitmap(bitmap.bitmap, x, y, null);
    }

    public void drawScaledImage(Bitmap bitmap, int x, int y, int width, int height,
                                int srcX, int srcY, int srcWidth, int srcHeight) {
        // Rect right and bottom are exclusive, so srcX 0 with srcWidth 64 takes columns 0 to 63,
        // stretched into the destination box.
        src.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
        dst.set(x, y, x + width, y + height);
        canvas.drawBitmap(bitmap.bitmap, src, dst, null);
    }

    public void drawText(String text, int x, int y, Paint textPaint) {
        canvas.drawText(text, x, y, textPaint);
    }

    public void drawRect(int x, int y, int width, int height, int color) {
        paint.setColor(color);
        // Colour and style are set on every call because the one Paint is shared across the draw
        // methods.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void drawCircle(int x, int y, int radius, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, paint);
    }

    public void drawLine(int x, int y, int x2, int y2, int color) {
        paint.setColor(color);
        canvas.drawLine(x, y, x2, y2, paint);
    }

    /**
     * A dark brown box in a light brown frame.
     */
    public void drawPanel(int x, int y, int width, int height) {
        drawRect(x, y, width, height, Color.rgb(151, 117, 83));
        // The inner box is inset 4 pixels on every side: a 200 by 100 panel at 10,10 gets its dark
        // fill at 14,14, 192 by 92.
        drawRect(x + 4, y + 4, width - 8, height - 8, Color.rgb(101, 67, 33));
    }

    /**
     * Later drawing stays inside this box until the frame ends.
     */
    public void setClip(int x, int y, int width, int height) {
        // Only the first clip in a frame saves the canvas; later calls intersect with the current
        // clip, so setClip(0,0,100,100) then setClip(50,50,100,100) leaves 50 to 100 on both axes.
        if (!clipped) {
            canvas.save();
            clipped = true;
        }
        canvas.clipRect(x, y, x + width, y + height);
    }

    /**
     * Called by the host after each frame.
     */
    public void endFrame() {
        if (clipped) {
            canvas.restore();
            clipped = false;
        }
    }
}
