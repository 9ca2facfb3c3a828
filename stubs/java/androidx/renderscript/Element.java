// Stand-in for androidx.renderscript (see README): the pixel format of an allocation.
package androidx.renderscript;

/** Only the 8-bit RGBA format that the app's blur uses. */
public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
