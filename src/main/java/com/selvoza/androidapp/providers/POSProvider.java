/*
 * Talks to the point-of-sale back end at Provider.vboUrl() for login, transaction updates, card
 * reader checks and terminal setup. getVBOToken exchanges the app's access token and device
 * metadata for a VBOAuth. The other four calls authenticate with a session cookie built from
 * Application's VBO session id, so that id must be set before they run. Every call is a task on a
 * newly created cached thread pool, returned as a Future, and the later calls post an empty body
 * with their parameters in the URL. Location lookup and device registration read the selected
 * event from EventProvider.
 */
package com.selvoza.androidapp.providers;

import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.selvoza.androidapp.models.Location;
import com.selvoza.androidapp.models.VBOAuth;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Http;
import com.selvoza.androidapp.shared.Provider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class POSProvider extends Provider {

    private static POSProvider _instance;

    // region Constructor
    public static POSProvider getInstance() {
        if (POSProvider._instance == null) {
            POSProvider._instance = new POSProvider();
        }

        return POSProvider._instance;
    }

    private POSProvider() { }
    // endregion

    public Future<VBOAuth> getVBOToken() {
        return Executors.newCachedThreadPool().submit(() -> {

            String accessKey = Application.getInstance().getToken();
            String url = String.format("%s/login/remote", Provider.vboUrl());

            Http http = new Http(url);
            http.addHeader("content-type", "application/x-www-form-urlencoded");

            // The multipart fields carry the access token and describe the device. They send the
            // OS as "Android " plus the SDK level, a fixed app version string, manufacturer and
            // model, and the username from getUser_2().
            Response response = http.post(new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("access_token", accessKey)
                    .addFormDataPart("metadata[pos_app_os]", "Android " + Build.VERSION.SDK_INT)
                    .addFormDataPart("metadata[pos_app_version]", "Scanner App v4.9.0")
                    .addFormDataPart("metadata[pos_app_device]", Build.MANUFACTURER + " " + Build.MODEL)
                    .addFormDataPart("metadata[pos_app_user]", Application.getInstance().getUser_2().username)
                    .build()).get();


            // Any status other than 200 closes the unread response and fails the Future.
            if (response.code() != 200) {
                response.close();
                throw new Exception();
            }

            String json = response.body().string();
            return _gson.fromJson(json, VBOAuth.class);
        });
    }

    public Future<JSONObject> updateTransaction (String orderId, String params) {
        return Executors.newCachedThreadPool().submit(() -> {

            // params is appended verbatim after update-transaction, so the caller supplies the
            // leading "?" and any escaping. For example, order 42 with "?status=paid" gives
            // .../orders/42/update-transaction?status=paid.
            String url = String.format("%s/admin/orders/%s/update-transaction%s", Provider.vboUrl(), orderId, params);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Cookie", "ezpzsess=" + Application.getInstance().getVBOSessionId() + ";");

            // Posts an empty body with no media type. The reply is returned as a JSONObject with
            // no status check, and a non-JSON body throws JSONException.
            Response response = http.post(RequestBody.create("", null)).get();

            String json = response.body().string();
            return new JSONObject(json);
        });
    }

    public Future<Boolean> verifyReader(int eventId, String serialNumber) {
        return Executors.newCachedThreadPool().submit(() -> {

            String sessionId = Application.getInstance().getVBOSessionId();
            String url = String.format("%s/api/payment/bluefin/verify-device?event_id=%s&serial_number=%s",
                    vboUrl(), eventId, serialNumber);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Cookie", "ezpzsess=" + sessionId + ";");

            Response response = http.post(RequestBody.create("", null)).get();

            // Boolean.parseBoolean gives true only for the text "true" in any letter case; an
            // empty body, an error page or JSON-wrapped text all give false.
            return Boolean.parseBoolean(response.body().string());
        });
    }

    public Future<ArrayList<Location>> getLocation() {
        return Executors.newCachedThreadPool().submit(() -> {

            String sessionId = Application.getInstance().getVBOSessionId();
            // getId() may fill EventProvider's event with a default when none is set, and the
            // request then uses that event's id.
            String url = String.format("%s/api/payment/terminal/location?event_id=%s",
                    Provider.vboUrl(), EventProvider.getInstance().getId());

            Http http = new Http(url);
            http.addHeader("content-type", "application/x-www-form-urlencoded");
            http.addHeader("Cookie", "ezpzsess=" + sessionId + ";");

            Response response = http.post(RequestBody.create("", null)).get();
            String json = response.body().string();

            Type listType = new TypeToken<ArrayList<Location>>() {}.getType();
            return _gson.fromJson(json, listType);
        });
    }

    public Future<JSONObject> registerDevice(String code) {
        return Executors.newCachedThreadPool().submit(() -> {

            // The label is fixed. The event id comes from getEvent(), which also fills a default
            // event when none is set, and code is inserted unescaped.
            String url = String.format("%s/api/payment/terminal/register-device?label=%s&code=%s&event_id=%s",
                    Provider.vboUrl(), "WisePOS E", code, EventProvider.getInstance().getEvent().id);

            Http http = new Http(url);
            http.addHeader("content-type", "application/x-www-form-urlencoded");
            http.addHeader("Cookie", "ezpzsess=" + Application.getInstance().getVBOSessionId() + ";");

            Response response = http.post(RequestBody.create("", null)).get();

            // Only exactly 200 succeeds; the unread response is closed before the task fails.
            if (response.code() != 200) {
                response.close();
                throw new Exception();
            }

            String json = response.body().string();
            return new JSONObject(json);
        });
    }
}
