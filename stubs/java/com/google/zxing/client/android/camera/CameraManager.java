// Stand-in for the scanner's camera manager (there is no camera here): the "camera" opens without
// hardware and its preview frames are the picture set through setTestFrame (by a test or the start
// command); each frame is handed out once per preview, as a message to the handler that asked;
// the framing rectangle is a centred square of the screen; not the real library.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CameraManager {
    private static final List<CameraManager> OPEN = new ArrayList<>();
    private static Bitmap testFrame;
    private static int frameSerial;

    private final Context context;
    private boolean open;
    private boolean previewing;
    private boolean torch;
    private int deliveredSerial = -1;
    private Handler pendingHandler;
    private int pendingWhat;

    public CameraManager(Context context) {
        this.context = context;
    }

    /** The picture the camera sees from now on (null: nothing in view). */
    public static void setTestFrame(Bitmap frame) {
        List<CameraManager> open;
        synchronized (CameraManager.class) {
            testFrame = frame;
            frameSerial++;
            open = new ArrayList<>(OPEN);
        }
        for (CameraManager manager : open) {
            manager.deliverIfReady();
        }
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        open = true;
        synchronized (CameraManager.class) {
            if (!OPEN.contains(this)) {
                OPEN.add(this);
            }
        }
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void closeDriver() {
        open = false;
        previewing = false;
        pendingHandler = null;
        synchronized (CameraManager.class) {
            OPEN.remove(this);
        }
    }

    /** A new preview: the current frame is handed out again. */
    public synchronized void startPreview() {
        previewing = true;
        deliveredSerial = -1;
    }

    public synchronized void stopPreview() {
        previewing = false;
        pendingHandler = null;
    }

    /** Sends the next frame this preview has not handed out yet to handler as message what. */
    public void requestPreviewFrame(Handler handler, int what) {
        synchronized (this) {
            pendingHandler = handler;
            pendingWhat = what;
        }
        deliverIfReady();
    }

    private void deliverIfReady() {
        Handler handler;
        int what;
        Bitmap frame;
        synchronized (this) {
            synchronized (CameraManager.class) {
                if (!open || !previewing || pendingHandler == null || testFrame == null
                        || deliveredSerial == frameSerial) {
                    return;
                }
                frame = testFrame;
                deliveredSerial = frameSerial;
            }
            handler = pendingHandler;
            what = pendingWhat;
            pendingHandler = null;
        }
        handler.obtainMessage(what, frame).sendToTarget();
    }

    public synchronized void setTorch(boolean on) {
        torch = on;
    }

    /** A centred square, 5/8 of the screen's shorter side. */
    public Rect getFramingRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
