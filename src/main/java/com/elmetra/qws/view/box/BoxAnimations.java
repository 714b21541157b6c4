package com.elmetra.qws.view.box;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the SwitchBox knob.
 */
public class BoxAnimations {

    /**
     * Slides a view sideways from fromX to toX pixels (relative to where it is laid out) in
     * duration milliseconds.
     */
    public static Animation translate(float fromX, int toX, long duration) {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        animation.setDuration(duration);
        return animation;
    }
}
