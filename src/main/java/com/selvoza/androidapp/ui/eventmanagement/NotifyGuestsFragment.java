/*
 * Runs the box office guest page in two steps. onCreateView calls _login, which either loads at
 * once or posts the stored access token to the remote login endpoint with OkHttp. A valid reply
 * stores the session id on the application singleton, and _load then runs on the main thread.
 * _load writes that id into the WebView's global cookie store for the box office URL and opens the
 * event's notification page. Every failure path instead renders a plain message in the same
 * WebView through showErrorMsg.
 */
package com.selvoza.androidapp.ui.eventmanagement;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Embeds the box office guest-notification page in a WebView, logging in first when there is no
 * stored session or it has expired.
 */
public class NotifyGuestsFragment extends Fragment {

    public NotifyGuestsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notify_guest, container, false);
        // The view is returned before login finishes. The page or an error message fills it later.
        _login(root);

        return root;
    }

    /**
     * Set up the web view for notify guest page.
     * @param root The document object of the fragment
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void _load(View root) {
        ProgressBar pbLoading = root.findViewById(R.id.pb_loading);

        WebView wvNotifyGuest = root.findViewById(R.id.wv_content);
        // onPageFinished also fires for the messages loaded by showErrorMsg, so the progress bar
        // is hidden on both the page path and the error path.
        wvNotifyGuest.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pbLoading.setVisibility(View.GONE);
            }
        });

        wvNotifyGuest.getSettings().setJavaScriptEnabled(true);
        wvNotifyGuest.getSettings().setDomStorageEnabled(true);

        Date date = new Date();
        date.setTime(date.getTime() + 31556926);
        SimpleDateFormat cookieDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        cookieDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String cookieExpiration = cookieDateFormat.format(date);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session cookies are cleared before the box office cookie is set, so a session id from an
        // earlier visit does not linger beside the new one.
        cookieManager.removeSessionCookie();

        String vboUrl = Provider.vboUrl();

        // The cookie carries the current box office session id so the embedded page opens as the
        // logged-in user. flush writes it to storage before the page is requested.
        cookieManager.setCookie(vboUrl, "ezpzsess=" + Application.getInstance().getVBOSessionId());
        CookieManager.getInstance().flush();

        int eventid = EventProvider.getInstance().getId();
        // For event id 42 the request path ends in /admin/events/notifications/42/embed.
        wvNotifyGuest.loadUrl(String.format("%s/admin/events/notifications/%d/embed", vboUrl, eventid));
    }

    /**
     * Log into the box office if there is no session or it has expired, then load the web view.
     * @param root The document object of the fragment
     */
    private void _login(View root) {
        // The expiry is in epoch seconds, hence the division of the millisecond clock. The log
        // shows the seconds left, which turn negative once the session has expired.
        long sesh_expires = Application.getInstance().getUser_2().expires;
        Log.d("SESSID expiry (sec)", String.valueOf(sesh_expires - System.currentTimeMillis() / 1000L));

        // With no box-office session yet, or at or past expiry, a fresh login runs first;
        // otherwise the page loads straight away.
        if (Application.getInstance().getVBOSessionId() == null || System.currentTimeMillis()/1000L >= sesh_expires) {
            // The login endpoint takes the app's access token as a form field and answers with
            // JSON.
            String url = Provider.vboUrl() + "/login/remote";

            RequestBody body = new FormBody.Builder()
                    .add("access_token", Application.getInstance().getToken())
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // A fresh client is built for each login. A write over 10 s or a read over 30 s ends
            // in onFailure.
            OkHttpClient client = new OkHttpClient.Builder()
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                // OkHttp calls back on its own threads, so every view change is posted through
                // this main-thread handler.
                Handler mainThread = new Handler(Looper.getMainLooper());
                @Override public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorMsg("Could not connect to box office. " +
                                    "Check your connection and " +
                                    "contact Acme Support.");
                        }
                    });
                }

                @Override public void onResponse(Call call, final Response response) throws IOException {
                    // Throwing from onResponse does not trigger onFailure, so a non-success status
                    // posts its own message before throwing.
                    if (!response.isSuccessful()) {
                        response.close();
                        showErrorMsg("Could not log into box office. Contact support.");
                        throw new IOException("Unexpected code " + response);
                    }

                    try {
                        // The body can be read only once, so JSON parsing works on this copy.
                        String responseString = response.body().string();
                        JSONObject vbo = new JSONObject(responseString);
                        // getBoolean throws when valid is missing or not a boolean, and that lands
                        // in the JSONException branch.
                        Boolean valid = Boolean.valueOf(vbo.getBoolean("valid"));

                        if (valid) {
                            // _loginSuccess touches the WebView, so it must run on the main
                            // thread.
                            mainThread.post(() -> _loginSuccess(vbo, root));
                        } else {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorMsg("Could not log into box office for this client ID. " +
                                            "Contact Acme Support.");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // showErrorMsg posts to the main thread itself, so calling it from this
                        // worker thread is allowed.
                        showErrorMsg("Could not log into box office. Contact support.");
                        throw new IOException(e);
                    }
                }
            });
        } else {
            _load(root);
        }
    }

    /**
     * Set the user's current session with the authentication information obtained from login.
     * @param vbo JSONObject returned from login request
     * @param root The document object of the fragment
     */
    private void _loginSuccess(JSONObject vbo, View root) {
        // A reply without the id stores an empty string, not null. The null test in _login then
        // stops forcing a login until the expiry passes.
        String sessid = vbo.optString("ezpzsessid", "");
        Application.getInstance().vboSessionId = sessid;

        _load(root);
    }

    /**
     * Show error message
     * @param errorMsg The message to the user
     */
    protected void showErrorMsg(String errorMsg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The text is sent as base64 so loadData decodes it as the page's HTML body. getBytes
            // uses the platform's default charset.
            String b64EncMsg = Base64.encodeToString(errorMsg.getBytes(), Base64.NO_PADDING);

            View view = getView();
            // By the time the post runs, the fragment may have lost its view. In that case the
            // message is dropped.
            if (view == null) {
                return;
            }
            WebView wv = view.findViewById(R.id.wv_content);
            // A transparent background lets the message show over the fragment's own background.
            wv.setBackgroundColor(0x00000000);
            wv.loadData(b64EncMsg, "text/html", "base64");
        });
    }


}
