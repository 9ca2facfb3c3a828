// Stand-in for androidx.renderscript (see README): a real blur of the pixels, in plain Java.
package androidx.renderscript;

/**
 * Blurs its input into the output allocation: three passes of a box blur of the radius in each
 * direction, which comes close to a Gaussian blur.
 */
public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int r = Math.max(1, Math.round(radius / 3f));
        int[] pixels = input.pixels.clone();
        int[] scratch = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, scratch, input.width, input.height, r, true);
            boxBlur(scratch, pixels, input.width, input.height, r, false);
        }
        System.arraycopy(pixels, 0, output.pixels, 0, Math.min(pixels.length, output.pixels.length));
    }

    /** Nothing native to release. */
    public void destroy() {
    }

    /** Averages each channel over 2r+1 pixels along rows (horizontal) or columns. */
    private static void boxBlur(int[] from, int[] to, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, red = 0, green = 0, blue = 0;
                int count = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = from[horizontal ? line * width + k : k * width + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                    count++;
                }
                to[horizontal ? line * width + i : i * width + line] = (int) ((a / count) << 24 | (red / count) << 16
                        | (green / count) << 8 | (blue / count));
            }
        }
    }
}
