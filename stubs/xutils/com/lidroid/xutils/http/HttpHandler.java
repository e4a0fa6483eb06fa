/*
 * Stand-in for xUtils 2's HttpHandler (the library is not served): runs one download on its own
 * thread and reports on the main thread until it is cancelled.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> extends Thread {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url;
    private final File target;
    private final RequestCallBack<File> callback;
    private volatile boolean cancelled;

    public HttpHandler(String url, File target, RequestCallBack<File> callback) {
        this.url = url;
        this.target = target;
        this.callback = callback;
    }

    /**
     * Cancelling only silences the reports still to come, so the callback hears nothing more,
     * whereas xUtils tells it through onCancelled.
     */
    public void cancel() {
        cancelled = true;
        interrupt();
    }

    /**
     * No onStart call is made before the transfer, unlike xUtils, which reports the start first.
     */
    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final long total = connection.getContentLengthLong();
            long current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    final long loaded = current;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoading(total, loaded, false);
                        }
                    });
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new ResponseInfo<File>(target));
                }
            });
        } catch (final IOException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
                }
            });
        }
    }

    private void post(final Runnable report) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    report.run();
                }
            }
        });
    }
}
