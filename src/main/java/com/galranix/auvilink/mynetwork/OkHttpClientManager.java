/*
 * Sends a POST with a plain-text body through one shared OkHttpClient and reports the outcome
 * through a ResultCallback. postAsyn creates the singleton on first use and enqueues the call on
 * OkHttp's threads. Each outcome is posted to a main-looper Handler, so onResponse and onError
 * both run on the UI thread: a network failure, a non-2xx status or a body read error.
 */
package com.galranix.auvilink.mynetwork;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous POST of a text body with OkHttp; the callbacks run on the main thread.
 */
public class OkHttpClientManager {

    /**
     * The charset in the media type makes RequestBody.create encode the string as UTF-8.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private static OkHttpClientManager sInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler mDelivery;

    private OkHttpClientManager() {
        mOkHttpClient = new OkHttpClient();
        // A connect taking over 10 seconds, or a read gap over 15 seconds, fails the call with an
        // IOException that reaches onError.
        mOkHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
        mDelivery = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized, so two threads calling for the first time at once still build only one client
     * and one Handler.
     */
    private static synchronized OkHttpClientManager getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpClientManager();
        }
        return sInstance;
    }

    public static void postAsyn(String url, String body, ResultCallback<String> callback) {
        // A null body becomes the empty string, so RequestBody.create always gets a String and the
        // server receives a zero-length body.
        getInstance().post(url, body == null ? "" : body, callback);
    }

    private void post(String url, String body, final ResultCallback<String> callback) {
        final Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(TEXT, body))
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request req, final IOException e) {
                deliverError(req, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // The body is closed before throwing so the connection is released. For
                        // example, status 500 becomes IOException("HTTP 500"), which the catch
                        // below turns into onError.
                        response.body().close();
                        throw new IOException("HTTP " + response.code());
                    }
                    // string() blocks while reading, so it runs here on the OkHttp thread, and
                    // only the finished text is handed to the main thread.
                    final String text = response.body().string();
                    mDelivery.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(text);
                        }
                    });
                } catch (IOException e) {
                    // Uses the request built above, since onResponse gets no Request argument.
                    deliverError(request, e, callback);
                }
            }
        });
    }

    private void deliverError(final Request request, final Exception e, final ResultCallback<String> callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    /**
     * The type parameter is generic, but postAsyn only accepts ResultCallback<String>.
     */
    public static abstract class ResultCallback<T> {
        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
