package com.elmetra.qws.view.crouton;

/**
 * How long a notice bar stays: a time in milliseconds, or -1 (or any value below 1) to stay until
 * it is hidden.
 */
public class Duration {
    final int durationMillis;

    private Duration(TipDurationBuilder builder) {
        this.durationMillis = builder.durationMillis;
    }

    public static class TipDurationBuilder {
        private int durationMillis = 3000;

        public TipDurationBuilder setDurationInMilliseconds(int millis) {
            this.durationMillis = millis;
            return this;
        }

        public Duration build() {
            return new Duration(this);
        }
    }
}
