/*
 * Supplies Stripe Terminal with connection tokens by asking the point-of-sale back end for one
 * tied to the selected event. The request blocks the thread on which the SDK calls
 * fetchConnectionToken. On success, onSuccess receives the secret field. Any exception, including
 * one thrown by onSuccess itself, ends in onFailure.
 */
package com.selvoza.androidapp.providers;

import android.util.Log;

import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Http;
import com.selvoza.androidapp.shared.Provider;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;

import java.io.IOException;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenProvider implements ConnectionTokenProvider {

    @Override
    public void fetchConnectionToken(ConnectionTokenCallback callback) {
        try {

            String sessionId = Application.getInstance().getVBOSessionId();
            // getId() fills EventProvider's event with a default when none is set, so the token
            // request always carries some event id.
            String url = String.format("%s/api/payment/terminal/token?event_id=%s",
                    Provider.vboUrl(), EventProvider.getInstance().getId());

            Http http = new Http(url);
            http.addHeader("content-type", "application/x-www-form-urlencoded");
            http.addHeader("Cookie", "ezpzsess=" + sessionId + ";");

            Response response = http.post(RequestBody.create("", null)).get();

            try {
                // isSuccessful covers 200 to 299; any other code becomes an IOException, which the
                // outer catch turns into onFailure.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                String json = response.body().string();

                JSONObject obj = new JSONObject(json);
                // getString throws JSONException when secret is absent, and the catch below
                // rewraps it as IOException.
                String token = obj.getString("secret");
                Log.d("Stripe", "Token received");
                callback.onSuccess(token);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Runs on success and failure alike, so the response is released on every path.
                response.close();
            }

        } catch (Exception e) {
            callback.onFailure(new ConnectionTokenException("Failed to fetch connection token", e));
        }
    }
}
