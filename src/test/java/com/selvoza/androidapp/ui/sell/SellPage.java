package com.selvoza.androidapp.ui.sell;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.Gson;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.SellController;
import com.selvoza.androidapp.shared.Controller;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plays the sell page's script, which does not run under Robolectric: it keeps the page's cart,
 * posts it to the page's own URL with the app's box-office session (as the page's XMLHttpRequest
 * would) and calls the app's bridge ("HomeTownTixApp") with the answers; it also answers the
 * app's calls into the page (the last script given to the WebView).
 */
public final class SellPage {
    private final SellFragment _fragment;
    private final SellController _controller = Controller.get(SellController.class);
    private final Map<String, Integer> _qty = new LinkedHashMap<>();
    String firstName = "Ada", lastName = "Page", email = "ada@example.com";

    public SellPage(SellFragment fragment) {
        _fragment = fragment;
    }

    /** The page's + and - buttons: changes an item's quantity and recalculates. */
    public void add(String itemId, int count) throws Exception {
        _qty.merge(itemId, count, (a, b) -> Math.max(0, a + b));
        _fragment.handleCalculateOrder(_post("/calculate"));
    }

    /** Answers the app's last call into the page: executeOrder submits the cart. */
    void answerApp() throws Exception {
        String js = shadowOf((WebView) _fragment.requireView().findViewById(R.id.wv)).getLastEvaluatedJavascript();
        if (js == null || !js.contains("executeOrder(")) return;
        String answer = _post("/submit");
        if (answer.contains("\"orderResult\"")) _fragment.handleFormSubmitted(answer);
        else if (answer.contains("\"orderId\"")) _fragment.handleCompleteOrder(answer);
    }

    private String _post(String action) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("items", _qty.entrySet().stream().map(e -> Map.of("id", e.getKey(), "qty", e.getValue())).toList());
        body.put("payment_info", _controller.paymentMethod == null ? "cash" : _controller.paymentMethod);
        body.put("first_name", firstName);
        body.put("last_name", lastName);
        body.put("email", email);
        Request request = new Request.Builder()
                .url(_controller.webURL.split("\\?")[0] + action)
                .header("Cookie", "ezpzsess=" + _controller.vboSessionId)
                .post(RequestBody.create(new Gson().toJson(body), MediaType.get("application/json")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
