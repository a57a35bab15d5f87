package com.selvoza.androidapp.shared;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP request for the providers. Each call runs on a worker thread and returns the Response:
 * an error status is a Response like any other, and only a failed connection fails the Future
 * (Future.get() then throws ExecutionException). The caller reads and closes the body.
 */
public class Http {

    // region Private Properties
    private static final OkHttpClient _client = new OkHttpClient();
    private static final ExecutorService _executor = Executors.newCachedThreadPool();

    private final Request.Builder _request;
    // endregion

    // region Constructor
    public Http(String url) {
        _request = new Request.Builder().url(url);
    }
    // endregion

    /**
     * A body with its own media type replaces a "content-type" header given here.
     */
    public void addHeader(String name, String value) {
        _request.addHeader(name, value);
    }

    public Future<Response> get() {
        return _execute(_client, _request.get().build());
    }

    public Future<Response> post(RequestBody body) {
        return _execute(_client, _request.post(body).build());
    }

    /**
     * The whole call, from connecting to reading the reply, must end within the given seconds.
     */
    public Future<Response> post(RequestBody body, int seconds) {
        OkHttpClient client = _client.newBuilder().callTimeout(seconds, TimeUnit.SECONDS).build();

        return _execute(client, _request.post(body).build());
    }

    private Future<Response> _execute(OkHttpClient client, Request request) {
        return _executor.submit(() -> client.newCall(request).execute());
    }
}
