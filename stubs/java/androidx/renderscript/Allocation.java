// Stand-in for androidx.renderscript (see README): pixels a script reads or writes.
package androidx.renderscript;

import android.graphics.Bitmap;

/** The pixels of a bitmap, copied in on creation and copied out with {@link #copyTo}. */
public class Allocation {
    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new Allocation(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Nothing native to release: the pixels are left to the garbage collector. */
    public void destroy() {
    }
}
