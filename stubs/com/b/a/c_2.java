// Stand-in for xUtils (obfuscated com.b.a.*): HttpUtils, sends a request through java.net on a worker thread and answers on the main looper.
package com.b.a;

import android.os.Handler;
import android.os.Looper;

import com.b.a.e.a.d;
import com.b.a.e.b.b_2;
import com.b.a.e.c;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class c_2 {
    private int timeout;

    /** Connect and read timeout in milliseconds. */
    public void b(long millis) {
        timeout = (int) millis;
    }

    /** Thread pool size: each request here has its own thread. */
    public void e(int size) {
    }

    /** Retry count: a request here is sent once. */
    public void d(int count) {
    }

    /** Sends the query fields in the URL and, for POST, the body fields as a form; the body comes back as a String. */
    public void a(final b_2.a_2 method, String url, final c params, final d<String> callback) {
        final String fullUrl = url + params.query();
        final Handler main = new Handler(Looper.getMainLooper());
        callback.setRequestUrl(fullUrl);
        callback.d();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    if (method == b_2.a_2.POST) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(params.body().getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    InputStream in = connection.getInputStream();
                    final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    in.close();
                    connection.disconnect();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.a(new com.b.a.e.d<String>(body));
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.a(new com.b.a.d.c(e), e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }
}
