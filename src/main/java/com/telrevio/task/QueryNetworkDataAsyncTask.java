/*
 * Sends the query off the main thread and hands the outcome back on it. doInBackground
 * form-encodes the parameter map, posts it to the server URL plus the method name and returns the
 * body text, or null on any failure; onPostExecute parses that text, saves the data on success and
 * always calls the listener.
 */
package com.telrevio.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrevio.moldel.UserConfig;
import com.telrevio.util.LogUtil;
import com.telrevio.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts one request to the firmware server. The answer's data is stored in UserConfig
 * (getFmVersionInfo) and the listener gets the server's result code: 0, 2001 when the server
 * refused the uid or password, or {@link #RESULT_FAILED} when there was no answer.
 */
public class QueryNetworkDataAsyncTask extends AsyncTask<QueryNetworkDataAsyncTask.QueryNetworkDataParam, Void, String> {
    /**
     * Code passed to the listener when there was no answer or it could not be read.
     */
    public static final int RESULT_FAILED = -1;
    private final Context context;
    private final OnTaskEndedListener listener;

    public interface OnTaskEndedListener {
        void onTaskEnded(int resultCode);
    }

    public static class QueryNetworkDataParam {
        final String method;
        final HashMap<String, Object> params;

        public QueryNetworkDataParam(String method, HashMap<String, Object> params) {
            this.method = method;
            this.params = params;
        }
    }

    /**
     * The messages and the dialog flag are for screens that show the query; this one shows none.
     */
    public QueryNetworkDataAsyncTask(Context context, int loadingMessage, int successMessage, boolean showDialog,
                                     OnTaskEndedListener listener) {
        // Only the application context is kept, so a running task does not hold on to the screen
        // that started it.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected String doInBackground(QueryNetworkDataParam... params) {
        try {
            StringBuilder form = new StringBuilder();
            // HashMap order, so the order of form fields varies; values go through String.valueOf
            // and URL encoding.
            for (Map.Entry<String, Object> field : params[0].params.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
            }
            // The method name is appended to the base URL as it stands.
            HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getServerUrl() + params[0].method).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream finishes sending the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HttpURLConnection throws here on an error status, so the catch below returns null.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8.
            return body.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e("firmware server: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        // Stays RESULT_FAILED unless a retCode is read.
        int resultCode = RESULT_FAILED;
        try {
            // A null answer, text that is not a JSON object, or a missing retCode throws a
            // RuntimeException, caught below with the code left at RESULT_FAILED.
            JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
            resultCode = json.get("retCode").getAsInt();
            if (resultCode == 0) {
                UserConfig config = UserConfig.getInstance(context);
                // data is stored as its JSON text, whatever its type.
                config.setFmVersionInfo(json.get("data").toString());
                config.save(context);
            }
        } catch (RuntimeException e) {
            LogUtil.e("firmware server answer: " + answer);
        }
        // Reached in every case, on the main thread.
        listener.onTaskEnded(resultCode);
    }
}
