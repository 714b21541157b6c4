package com.elmetra.scoreboard;

import com.elmetra.submarine.R;

/** The styleable arrays of the app's custom views, handed on from R.styleable (declared in res/values/attrs.xml). */
public final class AppResources {

	public static final class Styleable {
		public static final int[] CircleView = R.styleable.CircleView;
		public static final int[] PointSelected = R.styleable.PointSelected;
		public static final int[] SatelliteMenu = R.styleable.SatelliteMenu;
		public static final int[] SlidingUpPanelLayout = R.styleable.SlidingUpPanelLayout;
	}

	public static final class styleable {
		public static final int[] ScorllFloatView = R.styleable.ScorllFloatView;
		public static final int[] ScorllNumView = R.styleable.ScorllNumView;
		public static final int[] WaterView = R.styleable.WaterView;
	}
}
