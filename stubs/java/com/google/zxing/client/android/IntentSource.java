// Stand-in for the scanner's enum of how the scan screen was started; not the real library.
package com.google.zxing.client.android;

public enum IntentSource {
    NATIVE_APP_INTENT, NONE
}
