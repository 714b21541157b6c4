/*
 * Draws a row of count dots, centred across the padded width, with the dot at the selection index
 * in its own color. Count, spacing, radius and both colors come from the PointSelected styleable.
 * next and previous move the selection with wrap-around, and onMeasure sizes the view to the dots
 * unless the parent fixes the size.
 */
package com.elmetra.qws.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elmetra.submarine.R;

public class PointSelected extends View {
    private int count;
    private float spacing;
    private float radius;
    private int normalColor, selectedColor;

    /**
     * No bounds check: an index outside 0..count-1 leaves every dot in the normal color.
     */
    public void setSeletion(int sel) {
        selection = sel;
        invalidate();
    }

    public void setCount(int c) {
        count = c;
        // requestLayout is needed because the wrapped width depends on count.
        requestLayout();
        invalidate();
    }

    public void next() {
        // Wraps around: with count 4, next from 3 goes to 0, and previous from 0 goes to 3.
        if (selection < count - 1) {
            selection++;
        } else {
            selection = 0;
        }
        invalidate();
    }

    public void previous() {
        if (selection > 0) {
            selection--;
        } else {
            selection = count - 1;
        }
        invalidate();
    }

    private int selection = 0;

    public PointSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PointSelected);
        // Indexes 0, 5, 2, 1 and 3 hold count, spacing, radius, normal color and selected color;
        // the dimension defaults are raw pixels.
        count = ta.getInteger(0, 4);
        spacing = ta.getDimension(5, 9f);
        radius = ta.getDimension(2, 9f);
        normalColor = ta.getColor(1, 0x00000000);
        selectedColor = ta.getColor(3, 0x00FFFF07);
        ta.recycle();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Half of the horizontal space not taken by padding, dots and gaps. Example: width 200,
        // no padding, 4 dots, radius 9, spacing 9 gives (200 - 72 - 27) / 2 = 50.5.
        float w = (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius * count - spacing * (count - 1)) / 2;

        for (int i = 0; i < count; i++) {
            if (i == selection) {
                paint.setColor(selectedColor);
            } else {
                paint.setColor(normalColor);
            }
            // Each centre moves by one gap plus one diameter. With the example above, the centres
            // are 59.5, 86.5, 113.5 and 140.5, leaving 50.5 on each side.
            canvas.drawCircle(
                    getPaddingLeft() + w + radius + (i * (spacing + radius + radius)),
                    getHeight() / 2,
                    radius,
                    paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measureWidth(widthMode, widthSize), measureHeight(heightMode, heightSize));
    }

    private int measureWidth(int mode, int size) {
        int result = size;
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            // Padding plus all diameters plus the gaps, for example 72 + 27 = 99 with no padding;
            // AT_MOST caps it at the offered size.
            result = (int) (getPaddingLeft() + getPaddingRight() + (count * 2 * radius) + ((count - 1) * spacing));
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    private int measureHeight(int mode, int size) {
        int result = size;
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            // Padding plus the diameter plus one pixel, for example 19 for radius 9 with no
            // padding.
            result = (int) (getPaddingTop() + getPaddingBottom() + (radius * 2) + 1);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

}
