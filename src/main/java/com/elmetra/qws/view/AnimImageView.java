/*
 * Image view that plays its drawable as a frame animation, starting it automatically after
 * construction and offering start and stop calls. The drawable must be an AnimationDrawable,
 * because both calls cast to that type.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimImageView extends ImageView {
    public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startWhenReady();
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startWhenReady();
    }

    public AnimImageView(Context context) {
        super(context);
        startWhenReady();
    }

    private void startWhenReady() {
        // Posting defers the start until the view's queued runnables run, rather than starting
        // inside the constructor.
        post(new Runnable() {
            @Override
            public void run() {
                startAnim();
            }
        });
    }

    public void startAnim() {
        AnimationDrawable ad = (AnimationDrawable) getDrawable();
        ad.start();
    }

    public void stopAnim()
    {
        AnimationDrawable ad = (AnimationDrawable) getDrawable();
        ad.stop();
    }

}
