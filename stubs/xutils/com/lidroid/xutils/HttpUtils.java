/*
 * Stand-in for xUtils 2's HttpUtils (the library is not served): only the download that the app
 * calls, over HttpURLConnection on a background thread, with the callbacks on the main thread.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {
    /**
     * Downloads url into the file target. This stand-in sends no request parameters, always
     * downloads the whole file and keeps the target's name.
     */
    public HttpHandler<File> download(String url, String target, Object params, boolean autoResume,
                                      boolean autoRename, RequestCallBack<File> callback) {
        HttpHandler<File> handler = new HttpHandler<File>(url, new File(target), callback);
        handler.start();
        return handler;
    }
}
