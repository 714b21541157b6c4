package com.elmetra.qws.view.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elmetra.qws.image.BlurHelper;

/**
 * A layout whose background is a blurred copy of what lies behind it inside a root view. Set up
 * with setupWith(root).setWindowBackground(drawable).setBlurRadius(radius); until then it draws
 * like a plain FrameLayout.
 */
public class BlurView extends FrameLayout {
    /** The copy behind the view is taken at this fraction of its size, which also widens the blur. */
    private static final float SCALE = 0.125F;

    private ViewGroupHolder setup;
    private boolean capturing;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dest = new Rect();

    public BlurView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Blurs the part of root that lies behind this view; root must contain this view.
     */
    public ViewGroupHolder setupWith(android.view.ViewGroup root) {
        setup = new ViewGroupHolder(root);
        invalidate();
        return setup;
    }

    @Override
    public void draw(Canvas canvas) {
        // While the root is drawn into the copy, this view leaves itself out.
        if (capturing) {
            return;
        }
        if (setup != null && getWidth() > 0 && getHeight() > 0) {
            Bitmap blurred = captureBehind();
            if (blurred != null) {
                dest.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(blurred, null, dest, paint);
            }
        }
        super.draw(canvas);
    }

    private Bitmap captureBehind() {
        int w = Math.max(1, (int) (getWidth() * SCALE));
        int h = Math.max(1, (int) (getHeight() * SCALE));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        if (setup.windowBackground != null) {
            setup.windowBackground.setBounds(0, 0, getWidth(), getHeight());
            setup.windowBackground.draw(canvas);
        }
        // Moves the root so that the point behind this view's top left corner is at the origin.
        int[] own = new int[2];
        int[] root = new int[2];
        getLocationInWindow(own);
        setup.root.getLocationInWindow(root);
        canvas.translate(root[0] - own[0], root[1] - own[1]);
        capturing = true;
        try {
            setup.root.draw(canvas);
        } finally {
            capturing = false;
        }
        int radius = Math.max(1, Math.min(25, Math.round(setup.blurRadius)));
        return BlurHelper.blurBitmap(getContext(), bitmap, radius);
    }

    /**
     * The settings of a set up BlurView.
     */
    public class ViewGroupHolder {
        private final android.view.ViewGroup root;
        private Drawable windowBackground;
        private float blurRadius = 16F;

        ViewGroupHolder(android.view.ViewGroup root) {
            this.root = root;
        }

        /** Drawn first, where the root itself is transparent. */
        public ViewGroupHolder setWindowBackground(Drawable windowBackground) {
            this.windowBackground = windowBackground;
            invalidate();
            return this;
        }

        /** Blur radius in pixels of the scaled copy, 1 to 25. */
        public ViewGroupHolder setBlurRadius(float radius) {
            this.blurRadius = radius;
            invalidate();
            return this;
        }
    }
}
