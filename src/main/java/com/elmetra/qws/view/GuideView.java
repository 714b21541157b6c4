/*
 * Draws a translucent fill across the whole view with rounded cut-outs around the rectangles given
 * to setLoc, leaving those areas uncovered; nothing is drawn until a list has been set.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

import java.util.ArrayList;

public class GuideView extends BaseView {
    private Context context;
    private Paint paint;
    private ArrayList<int[]> locations;//选择框大小的List

    public GuideView(Context context) {
        this(context, null);
    }

    public GuideView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.bg_trans_black1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (locations == null) return;
        Path path = new Path();
        for (int i = 0; i < locations.size(); i++) {
            int[] location = locations.get(i);
            int radius = DensityUtil.getInstance(context).dp2px(15);//半径
            int s = DensityUtil.getInstance(context).dp2px(8);//框宽度
            // Each int[] holds left, top, right and bottom, and the box grows by s on every side;
            // for example, if dp2px(8) returns 16, {100, 200, 300, 260} becomes 84, 184, 316, 276.
            RectF rectF = new RectF(location[0] - s, location[1] - s,
                    location[2] + s, location[3] + s);
            path.addRoundRect(rectF, radius, radius, Path.Direction.CCW);
        }
        path.addRect(0, 0, width, height, Path.Direction.CCW);
        // EVEN_ODD leaves unfilled any area covered twice, once by a box and once by the full
        // rect, which makes the holes; where two boxes overlap the count is three, so that part is
        // filled again.
        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path, paint);
    }

    public void setLoc(ArrayList<int[]> list) {
        locations = list;
        invalidate();
    }
}
