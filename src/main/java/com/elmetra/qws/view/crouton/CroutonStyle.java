package com.elmetra.qws.view.crouton;

/**
 * Look of a notice bar: the colour resource of its background.
 */
public class CroutonStyle {
    final int backgroundColorRes;

    private CroutonStyle(TipStyleBuilder builder) {
        this.backgroundColorRes = builder.backgroundColorRes;
    }

    public static class TipStyleBuilder {
        private int backgroundColorRes;

        /** The colour resource the bar is filled with; its alpha makes the bar see-through. */
        public TipStyleBuilder setAlpha(int colorRes) {
            this.backgroundColorRes = colorRes;
            return this;
        }

        public CroutonStyle build() {
            return new CroutonStyle(this);
        }
    }
}
