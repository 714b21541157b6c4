package com.elmetra.qws.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.CacheFileUtil;
import com.elmetra.qws.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo with the camera app: asks for the camera permission, starts the capture into a
 * new cache file (shared through the app's FileProvider) and reads the photo back for the image
 * editor.
 */
public class CameraPermission {

    private static final String TAG = "CameraPermission";
    /** Longest side a photo is decoded to. */
    private static final int MAX_SIDE = 2048;

    /** Whether the last request started the camera app. */
    public static boolean permission;
    /** The file the camera app writes the last photo into, as given to it and as a path. */
    public static Uri photoUri;
    public static String photoPath;

    private static final CameraPermission instance = new CameraPermission();

    private String authority;
    private byte[] photo;

    /**
     * For the app's package name; the photo is shared through the provider "pkg.fileProvider".
     */
    public static CameraPermission get(String pkg) {
        instance.authority = pkg + ".fileProvider";
        return instance;
    }

    public static CameraPermission getInstance(String pkg) {
        return get(pkg);
    }

    /**
     * Starts the camera app, its result going to the activity with requestCode. Without the
     * camera permission it asks for it and returns false; after the user has refused it before,
     * it throws SecurityException (the caller leads to the app's settings).
     */
    public boolean request(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                throw new SecurityException("camera permission refused");
            }
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
            return false;
        }
        File file = CacheFileUtil.createCameraFile(activity);
        photoPath = file.getAbsolutePath();
        photoUri = FileProvider.getUriForFile(activity, authority, file);
        photo = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            BoltLogger.error(TAG, e);
            return false;
        }
    }

    /**
     * Reads the taken photo (as the camera app delivered it) and closes the stream.
     */
    public void readStream(InputStream in) {
        try {
            photo = IoUtils.readBytes(in);
        } catch (IOException e) {
            BoltLogger.error(TAG, e);
            photo = null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * The photo read by readStream, else the file at path, decoded to at most 2048 px a side;
     * null when it can't be decoded.
     */
    public Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(path, options);
        photo = null;
        return bitmap;
    }

    private Bitmap decode(String path, BitmapFactory.Options options) {
        if (photo != null) {
            return BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
        }
        return path == null ? null : BitmapFactory.decodeFile(path, options);
    }
}
