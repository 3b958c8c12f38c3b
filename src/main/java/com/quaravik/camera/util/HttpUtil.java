package com.quaravik.camera.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every server call: the params go as a form POST to the base URL + the .ashx name, through the
 * client and common headers MyApplication set up on OkGo. The reply body, or "" when the request
 * fails, goes to the callback on the main thread.
 */
public class HttpUtil {
    /**
     * The server's base URL (ends with '/'): the system property "album.server", else loopback.
     */
    public static String getBaseUrl() {
        // Must end with '/', since the api name is appended directly.
        return System.getProperty("album.server", "http://127.0.0.1:8765/");
    }

    public static void request(Context ctx, String api, Map<String, String> params, final ResponseCallback cb) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value is sent as an empty field, so a null never reaches FormBody.
            form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        Request.Builder builder = new Request.Builder().url(getBaseUrl() + api).post(form.build());
        // The common headers are copied by hand, because this request goes straight to OkGo's
        // OkHttp client rather than through an OkGo request.
        for (Map.Entry<String, String> h : OkGo.getInstance().getCommonHeaders().entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        OkGo.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            // The same callback object is re-enqueued, so this count is shared across retries. The
            // total number of attempts is the retry count plus one.
            private int retries = OkGo.getInstance().getRetryCount();

            @Override
            public void onFailure(Call call, IOException e) {
                if (retries-- > 0) {
                    // An OkHttp Call runs only once, so a retry needs a clone.
                    call.clone().enqueue(this);
                } else {
                    deliver(cb, "");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = "";
                try {
                    // A non-2xx reply gives "", just like a network failure.
                    if (response.isSuccessful()) {
                        body = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Always closed, so the connection goes back to the pool.
                    response.close();
                }
                deliver(cb, body);
            }
        });
    }

    private static void deliver(final ResponseCallback cb, final String body) {
        // OkHttp calls back on its worker threads. Posting to the main looper lets cb touch views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onResponse(body);
            }
        });
    }
}
