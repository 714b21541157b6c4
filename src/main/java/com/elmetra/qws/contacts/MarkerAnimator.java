/*
 * Moves a map marker between two coordinates using a nineoldandroids ValueAnimator with a linear
 * interpolator. Each moveMarker call records both endpoints, cancels any running animation and
 * puts the marker at the new start. It then starts a fresh animator whose value runs from 0 to
 * duration over duration milliseconds and reports to the shared update listener.
 */
package com.elmetra.qws.contacts;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.nineoldandroids.animation.ValueAnimator;

public class MarkerAnimator {
	private Marker marker;
	private Interpolator interpolator;
	/**
	 * 动画间隔
	 */
	private int duration;
	/**
	 * 动画起始点、终点
	 */
	private LatLng startPosition, endPosition;
	private ValueAnimator animator;

	public MarkerAnimator(Marker marker) {
		this.marker = marker;
		this.interpolator = new LinearInterpolator();
	}

	/**
	 * @param duration
	 *            动画时间
	 */
	public void moveMarker(LatLng startPos, LatLng endPos, int duration) {
		startPosition = startPos;
		endPosition = endPos;

		if (animator != null && animator.isRunning()) {
			animator.cancel();
			marker.setPosition(startPos);
		}

		animator = ValueAnimator.ofInt(0, duration);
		animator.setDuration(duration);
		animator.addUpdateListener(updateListener);
		animator.setInterpolator(interpolator);
		animator.start();
	}

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {

		}
	};
}
