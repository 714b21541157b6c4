// Replacement for the obfuscated xUtils 2 BitmapDisplayConfig (com.b.a.a.c_2): the display settings
// handed to a load callback (maximum size); not the original library.
package com.b.a.a;

public class c_2 {
    private final int maxWidth;
    private final int maxHeight;

    public c_2(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
