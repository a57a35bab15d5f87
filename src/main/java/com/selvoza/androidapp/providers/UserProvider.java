/*
 * Signs a user in to the box-office API and maps the reply onto a User. A login succeeds only when
 * the HTTP status is 200 and the JSON result field equals success, ignoring case. Otherwise the
 * Future fails with an Exception whose message is either the server's error_msg or a fixed
 * connection message. The call runs on a newly created cached thread pool.
 */
package com.selvoza.androidapp.providers;

import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.shared.Http;
import com.selvoza.androidapp.shared.Provider;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UserProvider extends Provider {

    // region Private Properties
    private static UserProvider _instance;

    // endregion

    // region Constructor
    public static UserProvider getInstance() {

        if (UserProvider._instance == null) {
            UserProvider._instance = new UserProvider();
        }

        return UserProvider._instance;
    }

    private UserProvider() { }
    // endregion

    public Future<User> login(String instance, String username, String password) {
        return Executors.newCachedThreadPool().submit(() -> {

            try {
                String url = String.format("%s/v1/account/auth", "https://api.boxoffice.example");

                Http http = new Http(url);
                http.addHeader("content-type", "application/json");

                Response response = http
                        .post(new FormBody.Builder()
                                .add("instance", instance)
                                .add("username", username)
                                .add("password", password)
                                .build()).get();

                // A non-200 status closes the unread response and fails with the connection
                // message.
                if (response.code() != 200) {
                    response.close();
                    throw new Exception("Could not connect to box office. Check your connection and contact Support.");
                }

                String json = response.body().string();
                JSONObject obj = new JSONObject(json);

                // A missing result counts as failure, and the message falls back to "Error:
                // Unknown" when error_msg is absent.
                if (!obj.optString("result", "failure").equalsIgnoreCase("success")) {
                    String message = obj.optString("error_msg", "Error: Unknown");
                    throw new Exception(message);
                }

                return _gson.fromJson(json, User.class);

            } catch (ExecutionException | InterruptedException e) {
                // Only failures of the inner Http future are mapped to the connection message.
                // JSON errors and the exceptions thrown above pass out unchanged, and the outer
                // Future wraps them in ExecutionException.
                throw new Exception("Could not connect to box office. Check your connection and contact Support.");
            }
        });
    }
}
