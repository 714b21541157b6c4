/*
 * Builds a track playback bar from the view_track_pbar layout, with a seek bar, a play/pause
 * image, a speed label and a time indicator that floats over the thumb. User actions go to the
 * PlayerListener set by setOnPlayerListener. setMax, setProgress and setData let the owner drive
 * the bar. Dragging reads the time of the matching point in the HistoryTrackModel. The play/pause
 * image and the speed label keep their state in view tags.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmetra.qws.model.location.HistoryTrackModel;
import com.elmetra.submarine.R;

public class TrackProgressBar extends FrameLayout {

	private Context context;
	private ImageView playPauseButton;
	private TextView speedView;
	private TextView indicatorView;
	private View tagIcon;
	private SeekBar seekBar;
	private PlayerListener playerListener;
	private HistoryTrackModel trackData;

	public TrackProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public TrackProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TrackProgressBar(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		View contentView = LayoutInflater.from(context).inflate(R.layout.view_track_pbar, null);
		speedView = (TextView) contentView.findViewById(R.id.tvSpeed);
		tagIcon = contentView.findViewById(R.id.ivTag);
		playPauseButton = (ImageView) contentView.findViewById(R.id.btnPlayPause);
		seekBar = (SeekBar) contentView.findViewById(R.id.sBarPath);
		indicatorView = (TextView) contentView.findViewById(R.id.tvIndicator);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 拖到结束的时候回调
				playerListener.onSeek(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 拖动的时候不停的回调，在这里更新数据
				if (trackData != null && trackData.size() > 0) {
					// This also runs for programmatic setProgress calls. The progress is used
					// directly as an index into loc, so it must be below the point count. The
					// substring keeps characters 11 to 15 of that point's ts, which therefore
					// needs at least 16 characters.
					indicatorView.setVisibility(VISIBLE);
					String ts = trackData.loc[progress].ts.substring(11, 16);
					indicatorView.setText(ts);
					setIndicatorProgress(progress);
				}
			}
		});
		addView(contentView);

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag is the state left by showPauseIcon: the click shows the play icon and
				// reports onPlay, otherwise it shows the pause icon and reports onPause.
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
		speedView.setText("1x");
		speedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = speedView.getTag();
				// The tag holds speed level 1 to 5. The label starts at 1x with no tag, so the
				// first click gives level 2 (4x), and level 5 wraps to 1 (1x). The listener gets
				// the level, not the multiplier.
				int speed = tag == null ? 2 : Integer.parseInt(tag.toString()) + 1;
				if (speed > 5) {
					speed = 1;
				}
				speedView.setTag(speed);
				switch (speed) {
					case 1:
						speedView.setText("1x");
						break;
					case 2:
						speedView.setText("4x");
						break;
					case 3:
						speedView.setText("16x");
						break;
					case 4:
						speedView.setText("32x");
						break;
					case 5:
						speedView.setText("64x");
						break;
					default:
						break;
				}
				if (playerListener != null) {
					playerListener.onSpeedChange(speed);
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

	public void resetSpeed() {
		speedView.setText("1x");
		speedView.setTag(null);
	}

	public void setProgress(int progress, String text) {
		seekBar.setProgress(progress);
	}

	/**
	 * Centres the indicator over the thumb, whose travel is the bar width minus the tag icon
	 * width, starting half an icon in. With left 20, icon 40, bar 440, max 100, progress 50 and
	 * indicator 60, the margin is 20 + 20 + 400 * 50 / 100 - 30 = 210. Max must be non-zero, and
	 * the parent must be a RelativeLayout.
	 */
	private void setIndicatorProgress(int progress) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
		int margin = seekBar.getLeft() + tagIcon.getWidth() / 2 + (seekBar.getWidth()
				- tagIcon.getWidth()) * progress / seekBar.getMax() - indicatorView.getWidth() / 2;
		lp.leftMargin = margin;
	}

	public void setMax(int max) {
		seekBar.setMax(max);
	}

	public void setData(HistoryTrackModel data) {
		trackData = data;
	}

	public void setOnPlayerListener(PlayerListener listener) {
		playerListener = listener;
	}

	public interface PlayerListener {
		void onPlay();

		void onPause();

		void onSeek(int progress);

		void onSpeedChange(int speed);
	}

	public interface TextListener {
		void showText(String text);
	}
}
