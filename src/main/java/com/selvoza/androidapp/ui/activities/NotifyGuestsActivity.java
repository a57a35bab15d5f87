/*
 * Shows the current event's guest-notification page from the box office inside a WebView, first
 * making sure a box office session exists. onCreate sets the layout, then _init tints the action
 * bar and status bar with the user's branding color and calls _login. _login compares the stored
 * expiry with the current time. If the session has expired, it posts the access token to the
 * remote login endpoint on a background thread, and a valid reply goes through _loginSuccess to
 * _load on the main thread. Otherwise _load runs at once and passes the session as a cookie before
 * loading the embed URL. Any login failure is shown as HTML in a second WebView through
 * showErrorMsg.
 */
package com.selvoza.androidapp.ui.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;
import com.selvoza.androidapp.utils.FirebaseUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyGuestsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before _init, because _load and showErrorMsg look up their views
        // in it.
        setContentView(R.layout.activity_notify_guests);
        _init();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to this screen logs another screen view.
        FirebaseUtil.logScreenView("Customer Notification", getLocalClassName());
    }

    private void _init() {
        ActionBar actionBar = getSupportActionBar();
        // Color.parseColor throws IllegalArgumentException if the branding color string cannot be
        // parsed. The color is read before the null check, so this can throw even when there is no
        // action bar.
        int brandingColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(brandingColor));

            Window window = getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar is colored only when an action bar exists, because both steps sit
            // inside the same null check.
            window.setStatusBarColor(brandingColor);
        }

        // _login either loads the page directly or refreshes the session first and then loads it.
        _login();
    }


    private void _load() {
        ProgressBar pbLoading = findViewById(R.id.pb_loading);
        WebView wvContent = findViewById(R.id.wv_content);
        // A custom WebViewClient keeps navigation inside this WebView and hides the spinner once a
        // page finishes. It fires on every finished page, and setting GONE again has no further
        // effect.
        wvContent.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                pbLoading.setVisibility(View.GONE);
            }
        });


        // The embedded page is given JavaScript and DOM storage.
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setDomStorageEnabled(true);

        Date date = new Date();
        long time = date.getTime();
        date.setTime(time + 31556926L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.format(date);

        // pass the box office session to the web view
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Existing session cookies are cleared, so the request carries only the ezpzsess value set
        // next.
        cookieManager.removeSessionCookie();
        // The cookie is scoped to Provider.vboUrl(), the same base that loadUrl uses below, so the
        // page request sends it.
        cookieManager.setCookie(Provider.vboUrl(), "ezpzsess=" + Application.getInstance().getVBOSessionId());


        // flush() persists the cookie before the page loads; releases older than Lollipop use
        // CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        int eventId = EventProvider.getInstance().getId();

        // For example, event id 42 gives "<vboUrl>/admin/events/notifications/42/embed".
        wvContent.loadUrl(String.format("%s/admin/events/notifications/%d/embed", Provider.vboUrl(), eventId));
    }

    private void _login() {
        // expires_t is compared with currentTimeMillis()/1000, so it is treated as epoch seconds.
        // The log shows the seconds remaining, which turn negative once the session has expired.
        long userExpiry = Application.getInstance().getUser_2().expires_t;
        Log.d("SESSID expiry (sec)", String.valueOf(userExpiry - (System.currentTimeMillis() / 1000)));
        // login with new session
        if ((System.currentTimeMillis() / 1000) >= userExpiry) {
            // call remote login to get the sessid
            String sendTo = Provider.vboUrl() + "/login/remote";
            // A refresh happens when the current second is at or past the expiry; the stored
            // access token is sent as the form field access_token.
            FormBody formBody = new FormBody.Builder()
                    .add("access_token", Application.getInstance().getToken())
                    .build();

            Request request = new Request.Builder()
                    .url(sendTo)
                    .post(formBody)
                    .build();

            // A new client is built for each login, with a 10-second write timeout and a 30-second
            // read timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // enqueue returns at once, and both callbacks run on an OkHttp worker thread. That is
            // why every UI step is posted through the main-looper Handler.
            client.newCall(request).enqueue(new Callback() {
                Handler mainThread = new Handler(Looper.getMainLooper());

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();

                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorMsg("Could not connect to box office. Check your connection and contact HomeTown Ticketing Support.");
                        }
                    });
                }

                @Override
                public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                    // For a non-2xx status, the response is closed to release the connection, an
                    // error is shown and no JSON is read.
                    if (!response.isSuccessful()) {
                        Log.e("Remote login", "Unexpected code " + response);
                        response.close();
                        mainThread.post(() -> showErrorMsg("Could not log into box office for this client ID. Contact HomeTown Ticketing Support."));
                        return;
                    }

                    try {
                        // string() reads the whole body and closes it. A body that is not valid
                        // JSON throws JSONException, which is handled by the catch below.
                        String responseStr = response.body().string();
                        JSONObject json = new JSONObject(responseStr);
                        // getBoolean throws JSONException if "valid" is missing or not a boolean.
                        // That exception is caught below and an error is shown.
                        Boolean valid = json.getBoolean("valid");
                        // Only valid == true moves on to _loginSuccess on the main thread; false
                        // shows the same error as a failed status.
                        if (valid) {
                            // login success
                            mainThread.post(() -> _loginSuccess(json));
                        } else {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorMsg("Could not log into box office for this client ID. Contact HomeTown Ticketing Support.");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mainThread.post(() -> showErrorMsg("Could not log into box office for this client ID. Contact HomeTown Ticketing Support."));
                    }
                }
            });
        } else {
            _load();
        }
    }

    /**
     * Login is performed, so store the session id and load the page
     *
     * @param response Response from remote login
     */
    private void _loginSuccess(JSONObject response) {
        // When the key is missing, an empty string is stored and _load still runs with it.
        String vboSessId = response.optString("ezpzsessid", "");
        Application.getInstance().vboSessionId = vboSessId;

        _load();
    }


    /**
     * Showing errors in view
     *
     * @param msg message to be shown
     */
    protected void showErrorMsg(final String msg) {
        // The message is always posted to the main looper, so this can be called from any thread,
        // and it is deferred even when the caller is already on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            // The message is loaded as base64 so that loadData does not read characters such as
            // '#' or '%' in the text as URL syntax.
            String html = Base64.encodeToString(msg.getBytes(), Base64.NO_PADDING);
            WebView newOrder = findViewById(R.id.wvNewOrder);
            // A color value of 0 is fully transparent, so the message shows over the layout behind
            // it.
            newOrder.setBackgroundColor(0);
            newOrder.loadData(html, "text/html", "base64");
        });
    }
}
