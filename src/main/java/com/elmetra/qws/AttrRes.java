package com.elmetra.qws;

import com.elmetra.submarine.R;

/** The styleable array of view/box/SwitchBox, handed on from R.styleable (declared in res/values/attrs.xml). */
public final class AttrRes {

	public static final class Styleable {
		public static final int[] SwitchBox = R.styleable.SwitchBox;
	}
}
