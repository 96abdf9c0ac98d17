/*
 * Wraps an Android bitmap so screens only see its size; Canvas reads the package-private field to
 * draw it.
 */
package app.framework;

/**
 * An image loaded by Canvas.loadBitmap.
 */
public class Bitmap {

    final android.graphics.Bitmap bitmap;

    Bitmap(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
