/*
 * Stacks three centred layers: a 136 dp background image, a full-size SpeedView gauge and an
 * inflated layout holding a speed TextView. Calls are forwarded to the SpeedView, and its listener
 * writes each reported speed into the text, so the number follows the speed animation.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

public class SpeedLayout extends RelativeLayout {

    private SpeedView speedView;
    private TextView speedText;

    public SpeedLayout(Context context) {
        super(context);
        initViews(context);
    }

    public SpeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SpeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Added first so it is drawn beneath the gauge and the text.
        RelativeLayout.LayoutParams centerSizeRelParams = new RelativeLayout.LayoutParams(DensityUtil.getInstance(context).dp2px(136),
                DensityUtil.getInstance(context).dp2px(136));
        centerSizeRelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView backgroundImage = new ImageView(context);
        backgroundImage.setImageResource(R.drawable.ic_speed_center);
        addView(backgroundImage, centerSizeRelParams);

        {
            speedView = new SpeedView(context);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(speedView, layoutParams);
        }

        {
            // Inflated without a parent, so the root's own layout attributes are ignored;
            // placement comes from the centred params below.
            View view = LayoutInflater.from(context).inflate(R.layout.view_speed, null);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(view, relativeLayoutParams);
            speedText = (TextView) view.findViewById(R.id.tvSpeed);
        }
        // speedListener is already assigned here, because field initializers run after the super
        // constructor and before the rest of the constructor body that calls initViews.
        speedView.setSpeedListener(speedListener);
    }

    private SpeedView.SpeedListener speedListener = new SpeedView.SpeedListener() {
        @Override
        public void onSpeedChanged(int speed) {
            speedText.setText(String.valueOf(speed));
        }
    };

    public void setElectric(float electric, boolean showAnim) {
        speedView.setElectric(electric, showAnim);
    }

    public void setSpeed(int speed, boolean showAnim) {
        speedView.setSpeed(speed, showAnim);
    }
}
