package com.elmetra.qws.view.tip;

/**
 * Look of a notice bar shown by LoadingDialog: its background colour.
 */
public class NoticeStyle {
	final int color;

	private NoticeStyle(TipStyleBuilder builder) {
		this.color = builder.color;
	}

	public static class TipStyleBuilder {
		private int color = 0xFF333333;

		public TipStyleBuilder setColor(int color) {
			this.color = color;
			return this;
		}

		public NoticeStyle build() {
			return new NoticeStyle(this);
		}
	}
}
