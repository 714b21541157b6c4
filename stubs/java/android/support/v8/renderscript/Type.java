// Replacement for the support RenderScript type: the size of a 2-D pixel allocation; not the
// original library.
package android.support.v8.renderscript;

public class Type {
    private final Element element;
    private final int x;
    private final int y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Element getElement() {
        return element;
    }
}
