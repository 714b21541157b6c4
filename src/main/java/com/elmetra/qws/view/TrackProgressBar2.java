/*
 * Builds a four-button track playback control from the view_track_pbar2 layout, with play/pause,
 * speed, range and info images. Each button keeps its state in its view tag. A click flips or
 * advances that state, swaps the image, then reports to the ControlListener set by
 * setOnPlayerListener, if one is set. The public show methods and setSpeed set the same tags and
 * images without notifying the listener, so the owner can sync the buttons to its own state.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elmetra.submarine.R;

public class TrackProgressBar2 extends FrameLayout {

	private static final String TAG = "TrackProgressBar";
	private ImageView playPauseButton;
	private ImageView speedButton;
	private ImageView rangeButton;
	private ImageView infoButton;
	private ControlListener playerListener;

	public TrackProgressBar2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public TrackProgressBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TrackProgressBar2(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.view_track_pbar2, null);
		addView(contentView);
		playPauseButton = (ImageView) contentView.findViewById(R.id.btnPlayPause);
		speedButton = (ImageView) contentView.findViewById(R.id.btnSpeed);
		rangeButton = (ImageView) contentView.findViewById(R.id.btnTrackRange);
		infoButton = (ImageView) contentView.findViewById(R.id.btnTrackInfo);

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag is the state left by showPauseIcon: the click moves to the play icon
				// with onPlay, otherwise back to pause with onPause.
				if (playPauseButton.getTag() == null) {
					showPlayIcon();
					if (playerListener != null) {
						playerListener.onPlay();
					}
				} else {
					showPauseIcon();
					if (playerListener != null) {
						playerListener.onPause();
					}
				}
			}
		});
		speedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = speedButton.getTag();
				// Speed levels run 1 to 6. An untagged button counts as level 1, so its first
				// click gives 2, and a click at level 6 wraps to 1.
				int speed = (tag == null ? 1 : Integer.parseInt(tag.toString())) + 1;
				if (speed > 6) {
					speed = 1;
				}
				setSpeed(speed);
				if (playerListener != null) {
					playerListener.onSpeedChange(speed);
				}
			}
		});
		rangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag is the state left by showRangeNear: clicking switches to all with
				// onRangeAll, and the next click returns to near with onRangeNear.
				if (rangeButton.getTag() == null) {
					showRangeAll();
					if (playerListener != null) {
						playerListener.onRangeAll();
					}
				} else {
					showRangeNear();
					if (playerListener != null) {
						playerListener.onRangeNear();
					}
				}
			}
		});
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag is the state left by showCurveOff: clicking enters detail with
				// onDetailOn, and the next click returns to the curve with onCurveOff.
				if (infoButton.getTag() == null) {
					showDetailOn();
					if (playerListener != null) {
						playerListener.onDetailOn();
					}
				} else {
					showCurveOff();
					if (playerListener != null) {
						playerListener.onCurveOff();
					}
				}
			}
		});
	}

	public void showPauseIcon() {
		playPauseButton.setTag(null);
		playPauseButton.setImageResource(R.drawable.ic_pause);
	}

	public void showPlayIcon() {
		playPauseButton.setTag(true);
		playPauseButton.setImageResource(R.drawable.ic_payer);
	}

	public void setSpeed(int speed) {
		// The tag is stored before the switch so the click handler can read the level back. A
		// value outside 1 to 6 falls to the default, which shows level 1 and overwrites the tag.
		// For example, setSpeed(9) leaves level 1, so the next click gives 2.
		speedButton.setTag(speed);
		switch (speed) {
			case 1:
				speedButton.setImageResource(R.drawable.ic_speed_1);
				break;
			case 2:
				speedButton.setImageResource(R.drawable.ic_speed_2);
				break;
			case 3:
				speedButton.setImageResource(R.drawable.ic_speed_3);
				break;
			case 4:
				speedButton.setImageResource(R.drawable.ic_speed_4);
				break;
			case 5:
				speedButton.setImageResource(R.drawable.ic_speed_5);
				break;
			case 6:
				speedButton.setImageResource(R.drawable.ic_speed_6);
				break;
			default:
				speedButton.setImageResource(R.drawable.ic_speed_1);
				speedButton.setTag(1);
				break;
		}
	}

	public void showRangeAll(){
		rangeButton.setTag(true);
		rangeButton.setImageResource(R.drawable.ic_track_range_all);
	}

	public void showRangeNear(){
		rangeButton.setTag(null);
		rangeButton.setImageResource(R.drawable.ic_track_range_near);
	}

	public void showCurveOff(){
		infoButton.setTag(null);
		infoButton.setImageResource(R.drawable.ic_track_curve);
	}

	public void showDetailOn(){
		infoButton.setTag(true);
		infoButton.setImageResource(R.drawable.ic_track_detail);
	}

	public void setOnPlayerListener(ControlListener listener) {
		playerListener = listener;
	}

	public interface ControlListener {
		void onPlay();

		void onPause();

		void onSpeedChange(int speed);

		void onRangeAll();

		void onRangeNear();

		void onDetailOn();

		void onCurveOff();
	}
}
