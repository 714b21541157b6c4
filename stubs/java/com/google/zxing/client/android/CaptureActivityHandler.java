// Stand-in for the scanner's decode loop: asks the camera stand-in for preview frames and decodes
// each with the served ZXing core (formats, hints and character set as given), on the main looper;
// a found code goes to the activity's handleDecode, then it waits for a message (e.g. restart
// preview) before decoding again; not the real library.
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class CaptureActivityHandler extends Handler {
    /** Message carrying a preview frame (a Bitmap) from the camera stand-in. */
    private static final int MSG_FRAME = 0x5ca0001;

    private final CaptureAbstractActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean quit;

    public CaptureActivityHandler(CaptureAbstractActivity activity, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet,
                                  CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(decodeFormats));
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(this, MSG_FRAME);
    }

    @Override
    public void handleMessage(Message message) {
        if (quit) {
            return;
        }
        if (message.what == MSG_FRAME && message.obj instanceof Bitmap) {
            Bitmap frame = (Bitmap) message.obj;
            Result result = decode(frame);
            if (result != null) {
                activity.handleDecode(result, frame, 1f);
            } else {
                cameraManager.requestPreviewFrame(this, MSG_FRAME);
            }
        } else {
            // Any other message (restart preview): scan the current frame again.
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(this, MSG_FRAME);
        }
    }

    private Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public void quitSynchronously() {
        quit = true;
        cameraManager.stopPreview();
        removeCallbacksAndMessages(null);
    }
}
