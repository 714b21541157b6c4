// Replacement for the support RenderScript Gaussian blur: a separable Gaussian over each ARGB
// channel in plain Java (radius 0 < r <= 25 as the original, sigma about 0.4 r + 0.6, edges
// clamped); not the original library.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored here, so this stub skips the library's check that rejects unsupported
     * element kinds.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    /** Nothing native is held here to free. */
    public void destroy() {
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Blurs the input into out (same size). */
    public void forEach(Allocation out) {
        if (input == null) {
            throw new IllegalStateException("no input set");
        }
        int width = input.getType().getX();
        int height = input.getType().getY();
        if (out.getType().getX() != width || out.getType().getY() != height) {
            throw new IllegalArgumentException("output size does not match the input");
        }
        // Unlike the library, which queues the blur on the RenderScript context, this stub
        // computes it at once on the calling thread: a horizontal pass into temp, then a vertical
        // pass into out.
        float[] kernel = kernel(radius);
        int[] temp = new int[width * height];
        pass(input.pixels, temp, width, height, kernel, true);
        pass(temp, out.pixels, width, height, kernel, false);
    }

    private static float[] kernel(float radius) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        return k;
    }

    private static void pass(int[] src, int[] dst, int width, int height, float[] kernel, boolean horizontal) {
        int r = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, red = 0, green = 0, blue = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = horizontal ? Math.max(0, Math.min(width - 1, x + k)) : x;
                    int sy = horizontal ? y : Math.max(0, Math.min(height - 1, y + k));
                    int c = src[sy * width + sx];
                    float w = kernel[k + r];
                    a += ((c >>> 24) & 0xFF) * w;
                    red += ((c >> 16) & 0xFF) * w;
                    green += ((c >> 8) & 0xFF) * w;
                    blue += (c & 0xFF) * w;
                }
                dst[y * width + x] = (clamp(a) << 24) | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
            }
        }
    }

    private static int clamp(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }
}
