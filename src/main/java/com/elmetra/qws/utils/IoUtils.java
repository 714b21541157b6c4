/*
 * Static helpers for reading, writing and copying files and streams, plus Java serialization and
 * JPEG bitmap saving. Most paths open buffered file streams through
 * openInputStream/openOutputStream and hand them to copyStream, which closes both ends whether the
 * copy finishes or fails. Callers therefore cannot keep using a stream after passing it in. Text
 * is decoded as UTF-8, and errors raised while closing are printed by closeQuietly rather than
 * thrown.
 */
package com.elmetra.qws.utils;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public final class IoUtils {

    /**
     * 512 KiB, allocated fresh for each copy call.
     */
    public static final int BUFFER_SIZE = 1024 * 512;

    public static void writeText(String text, File file) throws IOException {
        // FileWriter encodes with the platform default charset while readText decodes UTF-8, so a
        // round trip matches only where those agree.
        Writer writer = openWriter(file);
        try {
            writer.write(text);
        } finally {
            closeQuietly(writer);
        }
    }

    public static String readText(File file) throws IOException {
        byte[] contentBytes = readBytes(file);
        // The whole file is loaded into memory first; malformed UTF-8 bytes become replacement
        // characters instead of raising an error.
        return new String(contentBytes, "utf-8");
    }

    public static String readText(InputStream is) throws IOException {
        // The stream is consumed to its end and closed by copyStream inside readBytes.
        byte[] contentBytes = readBytes(is);
        return new String(contentBytes, "utf-8");
    }

    public static byte[] readBytes(File file) throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // No close is needed here because copyStream closes both streams.
        InputStream inputStream = openInputStream(file);
        copyStream(inputStream, outputStream);

        return outputStream.toByteArray();
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStream(inputStream, outputStream);

        return outputStream.toByteArray();
    }

    public static byte[] serialize(Object o) {

        // Stays null if writing fails, for example when the object is not Serializable, since
        // NotSerializableException is an IOException.
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            oos.flush();
            bytes = bos.toByteArray();
            closeQuietly(oos, bos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        OutputStream os = openOutputStream(file);
        try {
            // Always encodes JPEG at quality 90, whatever extension the target file has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.flush();
        } finally {
            closeQuietly(os);
        }
    }

    public static void copyFile(File src, File dest) throws IOException {

        // The input is opened first; if the output cannot be opened, the input is closed before
        // rethrowing, and after that copyStream closes both.
        InputStream input = openInputStream(src);
        OutputStream output;
        try {
            output = openOutputStream(dest);
        } catch (IOException e) {
            closeQuietly(input);
            throw e;
        }
        copyStream(input, output);
    }

    /**
     * The caller's output stream is closed here in both cases: when src cannot be opened, and by
     * copyStream after the copy.
     */
    public static void copyFileToStream(File src, OutputStream output) throws IOException {

        InputStream input;
        try {
            input = openInputStream(src);
        } catch (IOException e) {
            closeQuietly(output);
            throw e;
        }
        copyStream(input, output);
    }

    public static void copyStreamToFile(InputStream input, File dest) throws IOException {

        OutputStream output;
        try {
            // If dest cannot be opened, the caller's input is still closed before rethrowing.
            output = openOutputStream(dest);
        } catch (IOException e) {
            closeQuietly(input);
            throw e;
        }
        copyStream(input, output);
    }

    /**
     * 注意, 本方法会关闭input和output stream
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        try {
            // read returns -1 at end of stream; each pass writes only len bytes, so a final short
            // read of 100 bytes writes just those 100.
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } finally {
            closeQuietly(input, output);
        }
    }

    public static void copyStreamWithProgress(
            InputStream input,
            OutputStream output,
            ProgressCallback progressCallback) throws IOException {

        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        try {
            // The total comes from the callback, not the stream, and is passed unchanged with
            // every update; an initial onProgress(total, 0) fires before any read.
            long totalSize = progressCallback.getTotalSize();
            long copiedSize = 0;
            progressCallback.onProgress(totalSize, copiedSize);
            while ((len = input.read(buf)) != -1) {
                copiedSize += len;
                output.write(buf, 0, len);
                progressCallback.onProgress(totalSize, copiedSize);
            }
        } finally {
            closeQuietly(input, output);
        }

        // Reached only when the loop ends without an exception and the streams are closed; on an
        // IOException it is skipped and the exception propagates.
        progressCallback.onComplete();
    }

    public static void closeQuietly(Closeable... closeable) {
        // Tolerates a null array and null elements; a failed close is printed and the loop moves
        // on, so the remaining streams are still closed.
        if (closeable == null) {
            return;
        }
        for (Closeable each : closeable) {
            if (each != null) {
                try {
                    each.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Reader openReader(File file) throws FileNotFoundException {
        return new BufferedReader(new FileReader(file));
    }

    public static Writer openWriter(File file) throws IOException {
        return new BufferedWriter(new FileWriter(file));
    }

    public static BufferedOutputStream openOutputStream(File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public static BufferedInputStream openInputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    public static InputStream serializeToStream(Object o) {

        byte[] bytes = serialize(o);
        // If serialize returned null, the ByteArrayInputStream constructor throws
        // NullPointerException.
        return new ByteArrayInputStream(bytes);
    }

    private IoUtils() {
    }

    /**
     * The caller supplies the expected total size and receives the start, per-chunk and completion
     * callbacks from copyStreamWithProgress.
     */
    public static interface ProgressCallback {

        long getTotalSize();

        void onProgress(long totalSize, long copiedSize);

        void onComplete();
    }
}
