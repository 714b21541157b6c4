// Replacement for the support RenderScript element: only the 4 x 8-bit (ARGB) pixel kind; not the
// original library.
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
