package com.elmetra.qws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.elmetra.submarine.R;

import java.util.ArrayList;

public class SatelliteMenu extends FrameLayout
{
	private static final int ANIMATION_DURATION = 400;

	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();

	/**
	 * Start angle of menu (default is 0, 0 is parallel to x-axis)
	 */
	private int startAngle = 0;

	/**
	 * Sweep angle of menu (default is 180, this produces a semi-circle)
	 */
	private int sweepAngle = 180;

	/**
	 * Radius of menu (default is 100)
	 */
	private float radius = 100f;

	/**
	 * Rotate clockwise animation
	 */
	private Animation rotateClockwise;

	/**
	 * Rotate counter-clockwise animation
	 */
	private Animation rotateCounterClockwise;

	/**
	 * Collapse animation for the selected item
	 */
	private Animation collapseAnimation;

	/**
	 * View of the center menu item
	 */
	private View centerView;

	private OnMenuItemClickListener menuClickListener;

	/**
	 * Click action for all the menu items
	 */
	private OnClickListener itemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Ids decide what a click does, so the center view and each satellite need distinct
			// ids.
			if (v.getId() == centerView.getId())
			{
				// center item click

				if (!isOpen())
				{
					// open first if it's not
					SatelliteMenu.this.open();
				}
				else
				{
					// close it
					selectItem(0);
				}
			}
			else
			{
				// one of satellite items click, first close it
				selectItem(v.getId());

				// notify about clicked item (caller not know who called by id)
				if (SatelliteMenu.this.menuClickListener != null)
				{
					menuClickListener.onItemClick(v.getId());
				}
			}
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public SatelliteMenu(Context context)
	{
		super(context);
		init(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public SatelliteMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SatelliteMenu(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * One time init of the menu
	 * 
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs)
	{
		if (attrs != null)
		{
			// read xml custom attributes
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.SatelliteMenu);

			// Styleable indices are 1 for radius, 2 for startAngle and 0 for sweepAngle. Absent
			// attributes keep the field defaults.
			radius = a.getDimension(1, radius);
			startAngle = a.getInt(2, startAngle);
			sweepAngle = a.getInt(0, sweepAngle);

			a.recycle();
		}

		// create rotate clockwise animation
		rotateClockwise = new RotateAnimation(0, 360 * 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Ten full turns (3600 degrees), slowing toward the end.
		rotateClockwise.setInterpolator(new DecelerateInterpolator(2));

		// create rotate counter-clockwise animation
		rotateCounterClockwise = new RotateAnimation(0, -360 * 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateCounterClockwise.setInterpolator(new DecelerateInterpolator(2));

		// create collapse animation
		AnimationSet as = new AnimationSet(false);
		ScaleAnimation sa = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(ANIMATION_DURATION);
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0);
		aa.setDuration(ANIMATION_DURATION);
		as.addAnimation(sa);
		as.addAnimation(aa);
		collapseAnimation = as;

		post(new Runnable()
		{
			@Override
			public void run()
			{
				//create the menu items and setup them after the view gets added.In this way we get the information about the layot margins and sizes.
				initMenuItems();
			}
		});
	}

	/**
	 * Runs once, after layout, from the posted task. The last child is the center button and every
	 * earlier child becomes a satellite on the arc. The step divides by count - 2, so at least
	 * three children are needed; with two, the integer division throws ArithmeticException.
	 * Example: startAngle 0, sweepAngle 180 and five children give a step of 180 / 3 = 60, which
	 * puts four satellites at 0, 60, 120 and 180 degrees.
	 */
	private void initMenuItems()
	{
		int count = getChildCount();
		// this way to get angles is pretty dummy, change it
		int angleStep = sweepAngle / (count - 2);

		// find center view and attach click listener
		centerView = getChildAt(count - 1);
		centerView.setOnClickListener(itemClickListener);

		// calculate center of root area where items will be positioned
		int centerX = centerView.getLeft() + centerView.getWidth() / 2;
		int centerY = centerView.getTop() + centerView.getHeight() / 2;

		for (int i = 0; i < count - 1; ++i)
		{
			// calculate position and angle of each item
			int angle = startAngle + i * angleStep;
			View v = getChildAt(i);
			LayoutParams lp = (LayoutParams) v.getLayoutParams();
			double angleRad = angle * Math.PI / 180.0;
			// Cosine and sine are subtracted, so angle 0 puts an item left of the center and 90
			// puts it above. With radius 100 at 60 degrees, the item center sits 50 px left and
			// about 86 px up. Half the item size is taken off so the margin points at its top-left
			// corner.
			lp.leftMargin = (int) (centerX - (radius * Math.cos(angleRad)) - (v.getWidth() / 2));
			lp.topMargin = (int) (centerY - (radius * Math.sin(angleRad)) - (v.getHeight() / 2));
			v.setLayoutParams(lp);

			// hide it before first open
			v.setVisibility(View.INVISIBLE);

			// attach click listener
			v.setOnClickListener(itemClickListener);

			// create menu item
			MenuItem mi = new MenuItem();
			mi.view = v;
			int itemCenterX = lp.leftMargin + v.getWidth() / 2;
			int itemCenterY = lp.topMargin + v.getHeight() / 2;
			mi.centerX = itemCenterX;
			mi.centerY = itemCenterY;

			mi.selectAnimation = collapseAnimation;
			// attach click listener again,but this time to the item itself
			mi.view.setOnClickListener(itemClickListener);

			// move in/out and rotate
			TranslateAnimation ta = new TranslateAnimation(0, centerX - itemCenterX, 0, centerY - itemCenterY);
			AnimationSet as = new AnimationSet(false);
			as.addAnimation(rotateClockwise);
			as.addAnimation(ta);
			// Setting the duration on the set also applies it to its children, including the
			// rotate animations that every item shares.
			as.setDuration(ANIMATION_DURATION);
			mi.outAnimation = as;

			// move in/out and rotate, but in opposite direction
			ta = new TranslateAnimation(centerX - itemCenterX, 0, centerY - itemCenterY, 0);
			ta.setInterpolator(new OvershootInterpolator(1.6f));
			as = new AnimationSet(false);
			as.addAnimation(rotateCounterClockwise);
			as.addAnimation(ta);
			as.setDuration(ANIMATION_DURATION);
			mi.inAnimation = as;

			// add the item to our menu item list
			items.add(mi);
		}
	}

	/**
	 * Tells if the menu is open or not
	 * 
	 * @return true if open, false otherwise
	 */
	public boolean isOpen()
	{
		// The center view's tag is the open flag, and any non-null tag means open. centerView is
		// assigned only in initMenuItems, so isOpen, open, close and selectItem need that posted
		// task to have run first.
		return centerView.getTag() != null;
	}

	/**
	 * Open menu with an animation
	 */
	public void open()
	{
		centerView.setTag(Boolean.valueOf(true));

		int size = items.size();
		for (int i = 0; i < size; ++i)
		{
			items.get(i).animateIn();
		}
	}

	/**
	 * Close menu with an animation
	 */
	public void close()
	{
		selectItem(0);
	}

	/**
	 * Select an item by id, it's used both for closing and open activities
	 * 
	 * @param id
	 *            Id of item to select
	 */
	public void selectItem(int id)
	{
		centerView.setTag(null);

		int size = items.size();
		for (int i = 0; i < size; ++i)
		{
			MenuItem mi = items.get(i);
			// The matching item plays the collapse and every other item flies back to the center.
			// Passing 0, as close does, collapses nothing as long as no satellite has id 0.
			if (id == mi.view.getId())
			{
				mi.animateSelect();
			}
			else
			{
				mi.animateOut();
			}
		}
	}

	/**
	 * Set menu click listener
	 * 
	 * @param listener
	 *            Click listener
	 */
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
	{
		this.menuClickListener = listener;
	}

	/**
	 * Item click listener callback
	 */
	public interface OnMenuItemClickListener
	{
		public void onItemClick(int id);
	}

	/**
	 * Helper class for managing each menu item
	 */
	private class MenuItem
	{
		public View view;
		public int centerX;
		public int centerY;
		public Animation outAnimation;
		public Animation inAnimation;
		public Animation selectAnimation;

		public void animateOut()
		{
			// The parent still draws a child that has an animation even while it is invisible. The
			// item stays on screen during the flight and vanishes once onAnimationEnd clears the
			// animation.
			view.setVisibility(View.INVISIBLE);
			outAnimation.setAnimationListener(animationListener);
			view.startAnimation(outAnimation);
		}

		public void animateIn()
		{
			view.setVisibility(View.VISIBLE);
			inAnimation.setAnimationListener(animationListener);
			view.startAnimation(inAnimation);
		}

		public void animateSelect()
		{
			view.setVisibility(View.INVISIBLE);
			// Stops any running fly-in or fly-out so the collapse starts at once.
			view.clearAnimation();
			selectAnimation.setAnimationListener(animationListener);
			view.startAnimation(selectAnimation);
		}

		/**
		 * Clears the item's animation once it has ended
		 */
		private Animation.AnimationListener animationListener = new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.clearAnimation();
			}
		};
	}
}
