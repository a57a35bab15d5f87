/*
 * Sends ticket scans and live guest-count requests to the box-office API with the app's bearer
 * token. checkin picks the endpoint, query and timeout from its two flags and treats any status of
 * 400 or above as failure. getGuestCount parses whatever body comes back. Each call runs on a
 * newly created cached thread pool and returns a Future.
 */
package com.selvoza.androidapp.providers;

import com.selvoza.androidapp.models.GuestCount;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Http;
import com.selvoza.androidapp.shared.Provider;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.Response;

public class ScanProvider extends Provider {

    // region Private Properties
    private static ScanProvider _instance;

    // endregion

    // region Constructor

    public static ScanProvider getInstance() {

        if (ScanProvider._instance == null) {
            ScanProvider._instance = new ScanProvider();
        }

        return ScanProvider._instance;
    }

    private ScanProvider() { }
    // endregion

    public Future<GuestCount> getGuestCount(String eventId) {
        return Executors.newCachedThreadPool().submit(() -> {

            String key = "Bearer " + Application.getInstance().getToken();
            String url = String.format("%s/v1/events/event/%s/liveguestcount", "https://api.boxoffice.example", eventId);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            Response response = http.get().get();
            String json = response.body().string();

            return _gson.fromJson(json, GuestCount.class);
        });
    }

    public Future<ScanResult> checkin(String eventId, String ticketId, boolean isCheckout, boolean isQuickScan) {
        return Executors.newCachedThreadPool().submit(() -> {

            String modStr = isCheckout ? "&mode=checkout" : "";
            // A quick scan posts to the /confirm endpoint; otherwise the plain checkin path is
            // used.
            String singleStr = isQuickScan ? "/confirm" : "";
            String key = "Bearer " + Application.getInstance().getToken();
            // Worked cases for eventId 12: quick scan plus checkout gives
            // .../event/12/checkin/confirm?&mode=checkout. With neither flag the URL is
            // .../event/12/checkin? with an empty query.
            String url = String.format("%s/v1/events/event/%s/checkin%s?%s"
                    , "https://api.boxoffice.example", eventId, singleStr, modStr);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            FormBody formBody = new FormBody.Builder()
                    .add("ticket_id", ticketId)
                    .build();

            // Check-ins (not check-outs) use a 5 second request timeout
            Response response;
            // Checkouts call post without a timeout argument, so they get whatever default Http
            // applies.
            if(isCheckout)
                response = http.post(formBody).get();
            else
                response = http.post(formBody, 5).get();

            // A failing status closes the unread body. The bare Exception reaches callers as
            // ExecutionException, so they learn that the scan failed but not which status came
            // back.
            if (response.code() >= 400) {
                response.close();
                throw new Exception();
            }

            String json = response.body().string();
            return _gson.fromJson(json, ScanResult.class);
        });
    }
}
