/*
 * Fetches order data from two back ends. The first is the event's order list from the box-office
 * API, authorized by a token in the query string. The second is one order's detail feed from the
 * vboUrl host, authorized by a session cookie. Each call runs on a newly created cached thread
 * pool and returns a Future, and neither checks the status code, so any body goes straight to the
 * parser.
 */
package com.selvoza.androidapp.providers;

import com.google.gson.reflect.TypeToken;
import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Http;
import com.selvoza.androidapp.shared.Provider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Response;

import org.json.JSONObject;

public class OrderProvider extends Provider {

    private static OrderProvider _instance;

    // region Constructor
    public static OrderProvider getInstance() {
        if (OrderProvider._instance == null) {
            OrderProvider._instance = new OrderProvider();
        }

        return OrderProvider._instance;
    }
    // endregion

    public Future<List<Order>> getOrders(String eventId) {
        return Executors.newCachedThreadPool().submit(() -> {

            // eventId and the token are inserted unescaped, so they must already be URL-safe.
            String url = String.format("%s/v1/orders?event_id=%s&access_token=%s",
                    "https://api.boxoffice.example", eventId, Application.getInstance().getToken());

            Response response = new Http(url).get().get();
            String json = response.body().string();

            Type listType = new TypeToken<ArrayList<Order>>() {}.getType();
            // The reply must be a top-level JSON array to map onto the ArrayList<Order> type.
            return _gson.fromJson(json, listType);
        });
    }

    public Future<POSOrder> getOrderDetails(String orderId) {
        return Executors.newCachedThreadPool().submit(() -> {

            String url = String.format("%s/admin/orders/%s/feed", Provider.vboUrl(), orderId);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Cookie", "ezpzsess=" + Application.getInstance().getVBOSessionId() + ";");

            Response response = http.get().get();
            String json = response.body().string();

            JSONObject jsonObject = new JSONObject(json);
            // The orderResult key is dropped before Gson maps the rest onto POSOrder, so that
            // field never reaches the model.
            jsonObject.remove("orderResult");

            return _gson.fromJson(jsonObject.toString(), POSOrder.class);
        });
    }
}
