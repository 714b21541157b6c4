/*
 * Decodes a QR code from an Android Bitmap with ZXing. decodeQrCode converts the bitmap's packed
 * pixels to an NV21-style byte buffer through bitmapToYuv, then wraps that buffer as a luminance
 * source. It binarizes the result and runs a QR-only reader with the try-harder hint. The
 * luminance source reads the Y bytes at the front of the buffer. Any decoding failure is printed
 * and yields null.
 */
package com.elmetra.qws.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

public class QrCodeDecoder {

    /**
     * RGB转换YUV
     */
    private static void encodeYuv420(byte yuv[], int[] rgb, int width, int height) {
        // Y fills the first frameSize bytes; interleaved V,U pairs are written after it, starting
        // at uvIndex.
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                // Extract the 8-bit red, green and blue channels from a packed ARGB int; alpha is
                // dropped.
                R = (rgb[index] & 0xff0000) >> 16;
                G = (rgb[index] & 0xff00) >> 8;
                B = (rgb[index] & 0xff);
                index++;

                // well known RGB to YUV algorithm
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Y:NV21格式：根据int转换为byte规格，最大值为255
                Y = Math.max(0, Math.min(Y, 255));
                // Clamp chroma as well, so the byte casts below never wrap.
                V = Math.max(0, Math.min(V, 255));
                U = Math.max(0, Math.min(U, 255));

                // NV21 has a plane of Y and interleaved planes of VU each
                // sampled by a factor of 2
                // meaning for every 4 Y pixels there are 1 V and 1 U. Note the
                // sampling is every other
                // pixel AND every other scanline.
                // ---Y---
                yuv[yIndex++] = (byte) Y;
                // ---UV---
                if ((j % 2 == 0) && (i % 2 == 0)) {
                    //V
                    yuv[uvIndex++] = (byte) V;

                    //U
                    yuv[uvIndex++] = (byte) U;

                }
            }
        }
    }

    /**
     * Reads width*height pixels row by row. The output is sized as Y plus one V,U pair per 2x2
     * block, rounded up: a 5x3 bitmap needs 15 + 3*2*2 = 27 bytes.
     */
    public static byte[] bitmapToYuv(int width, int height, Bitmap bitmap) {
        int[] dataArray = new int[width * height];
        bitmap.getPixels(dataArray, 0, width, 0, 0, width, height);

        byte[] yuv = new byte[width * height + ((width + 1) / 2) * ((height + 1) / 2) * 2];
        encodeYuv420(yuv, dataArray, width, height);

        // Recycles the caller's bitmap, so its pixels cannot be drawn or read after this returns.
        bitmap.recycle();
        return yuv;
    }

    /**
     * 解码二维码
     */
    public static String decodeQrCode(Bitmap bitmap) {
        byte[] rotatedData = bitmapToYuv(bitmap.getWidth(), bitmap.getHeight(), bitmap);
        String resultString = null;
        try {
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
            // TRY_HARDER trades speed for accuracy; POSSIBLE_FORMATS limits the reader to QR
            // codes.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
            // The crop rectangle covers the whole frame, and no horizontal flip is applied.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, bitmap.getWidth(),
                    bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), false);
            BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
            QRCodeReader reader = new QRCodeReader();
            Result result = reader.decode(bitmap1, hints);
            resultString = result.getText();
        } catch (Exception e) {
            // Any failure, including no code found, leaves resultString null.
            e.printStackTrace();
        }
        bitmap.recycle();
        return resultString;
    }
}
