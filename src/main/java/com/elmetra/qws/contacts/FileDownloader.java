/*
 * Downloads one URL to a file with OkHttp and reports each stage to a DownloadCallback on the
 * thread that built the downloader. The request runs on OkHttp's own threads, and every callback
 * goes through the Handler created in the constructor, so the constructor needs a thread with a
 * Looper. start must run before cancel, which stops the stored Call.
 */
package com.elmetra.qws.contacts;

import android.os.Handler;

import com.elmetra.qws.utils.IoUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {
    private static final String TAG = "Downloader";

    private String filePath;
    private String url;


    private Call call;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs it.
     */
    private Handler handler;

    private DownloadCallback callback;

    public FileDownloader(String url, String filePath, DownloadCallback callback) {
        this.url = url;
        this.callback = callback;
        this.filePath = filePath;
        handler = new Handler();
    }

    public void start() {
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        final Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        // Kept so cancel can stop this request.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this on a background thread, so the message is posted to the
                // handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure("下载骑卫士失败！");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // contentLength is -1 when the server sends no length; clamping to 1 keeps the
                    // total positive, e.g. -1 becomes 1 and 2048 stays 2048.
                    final  long max = Math.max(response.body().contentLength(), 1L);
                    // onSuccess fires once the status is successful, before any byte is written,
                    // and carries the final request URL, which reflects redirects.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response.request().url().url().toString());
                        }
                    });

                    IoUtils.ProgressCallback progressCallback = new IoUtils.ProgressCallback() {
                        @Override
                        public long getTotalSize() {
                            return max;
                        }

                        @Override
                        public void onProgress(final long progress, final long total) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProgress(progress, total);
                                }
                            });
                        }

                        @Override
                        public void onComplete() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onComplete();
                                }
                            });
                        }
                    };

                    // The copy runs on this OkHttp thread; on an IOException the partial file is
                    // deleted and the failure path used for network errors reports the message.
                    try {
                        IoUtils.copyStreamWithProgress(response.body().byteStream(),
                                IoUtils.openOutputStream(new File(filePath)),
                                progressCallback);
                    } catch (IOException e) {
                        new File(filePath).delete();
                        onFailure(call, e);
                    }
                } else {
                    // A non-success status closes the response and reports failure; onFailure
                    // reads only the fixed message, not the exception.
                    response.close();
                    onFailure(call, null);
                }
            }
        });
    }

    public void cancel() {
        call.cancel();
    }

    public interface DownloadCallback {
        void onSuccess(String url);

        void onFailure(String message);

        void onComplete();

        void onProgress(long progress, long total);
    }
}
