// Stand-in for xUtils' HttpUtils, sends a request through java.net on a worker thread and answers on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    /**
     * 0 until b is called, which java.net takes as no timeout, unlike xUtils' default.
     */
    private int timeout;

    /** Connect and read timeout in milliseconds. */
    public void b(long millis) {
        timeout = (int) millis;
    }

    /** Thread pool size: each request here has its own thread. */
    public void configRequestThreadPoolSize(int size) {
    }

    /** Retry count: a request here is sent once. */
    public void configRequestRetryCount(int count) {
    }

    /** Sends the query fields in the URL and, for POST, the body fields as a form; the body comes back as a String. */
    public void send(final HttpRequest.HttpMethod method, String url, final RequestParams params, final RequestCallBack<String> callback) {
        final String fullUrl = url + params.query();
        final Handler main = new Handler(Looper.getMainLooper());
        callback.setRequestUrl(fullUrl);
        callback.onStart();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    if (method == HttpRequest.HttpMethod.POST) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(params.body().getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    // An error status makes getInputStream throw, so no status code reaches
                    // onFailure as in xUtils.
                    InputStream in = connection.getInputStream();
                    final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    in.close();
                    connection.disconnect();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(new ResponseInfo<String>(body));
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new HttpException(e), e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }
}
