// Stand-in for androidx.renderscript (see README): not served; the blur is done in plain Java.
package androidx.renderscript;

import android.content.Context;

/** A RenderScript context: nothing to hold, since the stand-in's scripts run on the calling thread. */
public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing native to release. */
    public void destroy() {
    }
}
