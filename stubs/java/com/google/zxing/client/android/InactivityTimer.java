// Stand-in for the scanner's inactivity timer (the original closes an idle scan screen to save
// battery): does nothing; not the real library.
package com.google.zxing.client.android;

import android.app.Activity;

public final class InactivityTimer {
    public InactivityTimer(Activity activity) {
    }

    public void onActivity() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void shutdown() {
    }
}
