// Stand-in for the scanner's base activity: what CaptureActivityHandler needs from the scan screen;
// not the real library.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

public abstract class CaptureAbstractActivity extends Activity {
    public abstract Handler getHandler();

    public abstract CameraManager getCameraManager();

    public abstract void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
}
