package com.elmetra.qws.view.tip;

/**
 * How long a notice bar shown by LoadingDialog stays, in milliseconds.
 */
public class NoticeAnimation {
	final int duration;

	private NoticeAnimation(TipDurationBuilder builder) {
		this.duration = builder.duration;
	}

	public static class TipDurationBuilder {
		private int duration = 3000;

		public TipDurationBuilder setDuration(int duration) {
			this.duration = duration;
			return this;
		}

		public NoticeAnimation build() {
			return new NoticeAnimation(this);
		}
	}
}
