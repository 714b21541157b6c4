/*
 * Builds a settings row in code: an icon on the left, a label beside it, a divider line along the
 * bottom and, on the right, a toggle made of a Round track with a Circle thumb. The checked flag
 * picks the track and ring colour and whether the thumb sits at the left or right end. Row clicks,
 * taps on the toggle and flings on it only report to the OnChangeListener. The checked state
 * changes only when the caller calls setChecked or applyChecked.
 */
package com.elmetra.qws.view.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

public class SwitchBox extends RelativeLayout {

	public ImageView iconView;
	public TextView labelView;

	private float density;
	private boolean checked = false;
	private int enableColor = 0xffff0000;
	private int disableColor = 0xffababab;

	private String text = "";
	private ColorStateList textColor = ColorStateList.valueOf(0xff000000);
	private float textSize = 14;
	/**
	 * textSize and textPadding are used as pixels: the defaults 14 and 5 mean 14px and 5px, while
	 * attribute values come from getDimension already converted.
	 */
	private int textPadding = 5;
	private Drawable icon = null;
	private int lineHeight = 1;
	private int lineColor = 0xff000000;

	private FrameLayout lineView;
	private Circle circleView;
	private Round roundView;

	private OnChangeListener listener;
	private GestureDetector gestureDetector;

	public SwitchBox(Context context) {
		super(context);
		initViews();
	}

	public SwitchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read by index, so the indices must match the order of
		// R.styleable.SwitchBox.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SwitchBox);

		text = array.getString(5);
		// keep the default color when the attribute is missing; setTextColor rejects null
		ColorStateList colors = array.getColorStateList(1);
		if (colors != null) {
			textColor = colors;
		}
		textSize = array.getDimension(2, textSize);
		textPadding = (int) array.getDimension(6, textPadding);
		icon = array.getDrawable(3);

		lineHeight = (int) array.getDimension(4, lineHeight);
		lineColor = array.getColor(0, lineColor);

		disableColor = array.getColor(7, disableColor);
		enableColor = array.getColor(8, enableColor);

		checked = array.getBoolean(9, checked);
		array.recycle();
		initViews();
	}

	private int dpToPx(int dp) {
		// Same rounding as BView.dpToPx but with this row's own density; the cast truncates toward
		// zero, so dpToPx(-26) at density 2 gives -51.
		return (int) (dp * density + 0.5f);
	}

	private void initViews() {
		density = getResources().getDisplayMetrics().density;

		iconView = new ImageView(getContext());
		// A fixed id is needed because the label's RIGHT_OF rule refers to the icon by id.
		iconView.setId(0x00090001);
		if (icon != null) {
			iconView.setImageDrawable(icon);
		}

		LayoutParams rp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp2.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(iconView, rp2);

		labelView = new TextView(getContext());
		labelView.setText(text);
		labelView.setTextColor(textColor);
		labelView.setPadding(textPadding, 0, 0, 0);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Lets the label show the row's pressed or other states through its text colour list.
		labelView.setDuplicateParentStateEnabled(true);

		LayoutParams rp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Keeps the label's right edge 60dp in from the row's right edge, toward where the toggle
		// sits.
		rp3.rightMargin = DensityUtil.getInstance(getContext()).dp2px(60.0f);
		rp3.addRule(RelativeLayout.CENTER_VERTICAL);
		rp3.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
		addView(labelView, rp3);

		lineView = new FrameLayout(getContext());
		lineView.setBackgroundColor(lineColor);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineHeight);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(lineView, lp2);

		RelativeLayout switcher = new RelativeLayout(getContext());
		// Toggle container, 52 by 28dp, vertically centred 12dp from the right; it is taller than
		// the 24dp track so the 26dp thumb fits.
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(dpToPx(52), dpToPx(28));
		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp3.rightMargin = dpToPx(12);
		addView(switcher, lp3);

		roundView = new Round(getContext());
		roundView.setRadius(dpToPx(12));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(dpToPx(52), dpToPx(24));
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);

		circleView = new Circle(getContext());
		circleView.setBorderWidth(2.0f);
		// setCircleColor refreshes right away while the thumb still has no size; onSizeChanged
		// rebuilds its shapes with this border width once it is laid out.
		circleView.setCircleColor(0xffffffff);
		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(dpToPx(26), dpToPx(26));
		lp0.addRule(RelativeLayout.CENTER_VERTICAL);

		// The thumb is 26dp wide in a 52dp track, so a left margin of 26dp puts its right edge at
		// the track's end, and 0 puts it at the start.
		if (checked) {
			roundView.setCircleColor(enableColor);
			circleView.setBorderColor(enableColor);
			lp0.leftMargin = dpToPx(26);
		} else {
			roundView.setCircleColor(disableColor);
			circleView.setBorderColor(disableColor);
			lp0.leftMargin = 0;
		}

		switcher.addView(roundView, lp1);
		switcher.addView(circleView, lp0);

		setOnClickListener(clickListener);
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		switcher.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops ancestors such as a scrolling list from intercepting the rest of the
				// gesture, so a horizontal swipe reaches the detector.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// Reports the current state, not its opposite, along with the row's id; the
				// listener decides what to set.
				listener.onChange(SwitchBox.this.getId(), checked);
			}
		}
	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event makes onTouch return true, so the toggle receives
			// the move and up events that follow.
			return true;
		}

		// The toggle keeps the whole gesture, so a tap on it is passed on as a click of the row.
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return SwitchBox.this.performClick();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean currentChecked = false;
			float x = e2.getX() - e1.getX();
			// A right fling (positive dx) reports true; a left fling or no movement reports false.
			currentChecked = (x > 0 ? true : false);
			if (listener != null) {
				listener.onChange(SwitchBox.this.getId(), currentChecked);
			}
			return true;
		}
	};

	/**
	 * Does nothing when the state is unchanged. Both paths set the colours and then call refresh,
	 * which is needed because Round.setCircleColor and Circle.setBorderColor only store the
	 * colour.
	 */
	public void applyChecked(boolean isChecked, boolean animation) {
		if (checked != isChecked) {
			checked = isChecked;
			if (animation) {
				AnimationSet as = new AnimationSet(false);
				if (checked) {
					roundView.setCircleColor(enableColor);
					circleView.setBorderColor(enableColor);
					// The thumb moves 26dp, the distance between its two margins, with 200L passed
					// as the duration.
					as.addAnimation(BoxAnimations.translate(0.0f, dpToPx(26), 200L));
				} else {
					roundView.setCircleColor(disableColor);
					circleView.setBorderColor(disableColor);
					as.addAnimation(BoxAnimations.translate(0.0f, dpToPx(-26), 200L));
				}

				roundView.refresh();
				circleView.refresh();
				// Stops any running animation on the thumb before the new one starts.
				circleView.clearAnimation();
				// Fill-after keeps the thumb drawn at the end point until onAnimationEnd moves it
				// for real.
				as.setFillAfter(true);
				as.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The translation is cleared before the real margin is set; leaving it
						// would add the 26dp shift on top of the new margin. The margin follows
						// checked as it stands when the animation ends.
						circleView.clearAnimation();
						RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(dpToPx(26), dpToPx(26));
						lp0.addRule(RelativeLayout.CENTER_VERTICAL);
						if (checked) {
							lp0.leftMargin = dpToPx(26);
						} else {
							lp0.leftMargin = 0;
						}
						circleView.setLayoutParams(lp0);
					}
				});
				circleView.startAnimation(as);
			} else {
				if (checked) {
					roundView.setCircleColor(enableColor);
					circleView.setBorderColor(enableColor);
				} else {
					roundView.setCircleColor(disableColor);
					circleView.setBorderColor(disableColor);
				}
				roundView.refresh();
				circleView.refresh();
				RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(dpToPx(26), dpToPx(26));
				lp0.addRule(RelativeLayout.CENTER_VERTICAL);
				if (checked) {
					lp0.leftMargin = dpToPx(26);
				} else {
					lp0.leftMargin = 0;
				}
				circleView.setLayoutParams(lp0);
			}
		}
	}

	public boolean getChecked() {
		return this.checked;
	}

	public void setChecked(boolean isChecked) {
		// Always animates; call applyChecked with false to move the thumb at once.
		applyChecked(isChecked, true);
	}

	public void setDisableColor(int disableColor) {
		this.disableColor = disableColor;
		// While checked, the new colour is only stored and shows on the next switch to unchecked.
		if (checked == false) {
			roundView.setCircleColor(this.disableColor);
			circleView.setBorderColor(this.disableColor);
			roundView.refresh();
			circleView.refresh();
		}
	}

	public void setEnableColor(int enableColor) {
		this.enableColor = enableColor;
		if (checked) {
			roundView.setCircleColor(this.enableColor);
			circleView.setBorderColor(this.enableColor);
			roundView.refresh();
			circleView.refresh();
		}
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
		lineView.setBackgroundColor(this.lineColor);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public interface OnChangeListener {
		public void onChange(int viewId, boolean checked);
	}
}
