/*
 * Draws the 26 letters in equal cells that split the padded height, with the touched letter in
 * blue. A touch maps its height to a cell index, clamped to 0..25, and reports that letter only
 * when the index changes. Up or cancel clears the highlight and hides the hint.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A column of the letters A to Z beside a list. Touching or dragging over it reports the letter
 * under the finger with its index (A = 0); the hint is shown while the finger is down.
 */
public class LetterView extends View {

    public interface LetterListener {
        void updateLetterHint(int position, String letter);

        void showLetterHint();

        void hideLetterHint();
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LetterListener listener;
    /**
     * -1 means no letter is touched and none is highlighted.
     */
    private int touchedIndex = -1;

    public LetterView(Context context) {
        this(context, null);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // In sp, so the letters follow the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setOnLetterListener(LetterListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrapped height: one text line per letter.
        int lineHeight = (int) Math.ceil(paint.getFontSpacing());
        // resolveSize keeps this wanted size unless the parent's spec limits it.
        int height = resolveSize(lineHeight * LETTERS.length + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = resolveSize(lineHeight + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = getCellHeight();
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touchedIndex ? Color.BLUE : Color.DKGRAY);
            // Centres the glyph in its cell; ascent is negative. For example, a cell of 40 with
            // ascent -11 and descent 3 puts the baseline 24 below the cell's top.
            float baseline = getPaddingTop() + cellHeight * i + (cellHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(LETTERS[i], x, baseline, paint);
        }
    }

    private float getCellHeight() {
        // The cells share the height actually given, so the letters spread out when the view is
        // taller than it asked for.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.showLetterHint();
                }
                // fall through: the letter under the finger is reported at once
            case MotionEvent.ACTION_MOVE:
                // For example, with no top padding and 20 px cells, y = 65 gives index 3, "D"; a
                // touch above or below the column is clamped to A or Z.
                int index = (int) ((event.getY() - getPaddingTop()) / getCellHeight());
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // Only a change of letter is reported, so dragging inside one cell repeats
                // nothing.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.updateLetterHint(index, LETTERS[index]);
                    }
                    invalidate();
                }
                // Returning true on down keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                if (listener != null) {
                    listener.hideLetterHint();
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
