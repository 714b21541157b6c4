// Replacement for the support RenderScript context (the native RenderScript runtime is not
// available): a handle for the plain-Java Allocation and ScriptIntrinsicBlur; not the original library.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
