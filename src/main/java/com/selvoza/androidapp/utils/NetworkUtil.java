/*
 * Tracks network health and reports it to a single listener as a Status. Three sources feed the
 * same updateStatus gate: the system network callback, a one-off check of the active network at
 * registration, and an HTTP probe repeated on a background scheduler thread. The gate forwards a
 * status only when it differs from the last one reported, so one source can override another; for
 * example, the callback reports STABLE and the next probe reports SLOW. All state is static, so a
 * call to register replaces any earlier registration.
 */
package com.selvoza.androidapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.M)
public class NetworkUtil {
    /**
     * A single background thread shared by every registration; it runs the repeated probe.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    private static ConnectivityManager connectivityManager;
    /**
     * The last network that onAvailable saw; onLost ignores the loss of any other network.
     */
    private static Network currentNetwork;
    private static Listener listener;
    /**
     * Starts null, so the first status is always delivered; unregister sets it back.
     */
    private static Status lastReportedStatus = null;
    private static ScheduledFuture<?> slowCheckerTask;

    public static final int SLOW_CHECK_INTERVAL_MS = 3000;
    public static final String SLOW_CHECK_URL = "https://clients3.google.com/generate_204";

    public enum Status {
        STABLE,
        UNSTABLE,
        LOST,
        SLOW
    }

    public interface Listener {
        void onStatusChanged(Status status);
    }

    public static void register(Context context, Listener networkListener) {
        // Tears down any previous callback and probe first, so only one of each runs. It then
        // reports the starting state and starts probing at once.
        unregister();
        listener = networkListener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        checkInitialState();
        startSlowChecker();
    }

    public static void unregister() {
        if (connectivityManager != null) {
            // Exceptions from unregistering, such as for a callback that was never registered, are
            // swallowed, so unregister can be called repeatedly.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        stopSlowChecker();
        listener = null;
        // The next listener is told the status it starts in.
        lastReportedStatus = null;
    }

    private static final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    currentNetwork = network;
                    if (listener != null) {
                        updateStatus(Status.STABLE);
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    if (network.equals(currentNetwork) && listener != null) {
                        updateStatus(Status.LOST);
                    }
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                    if (listener != null) {
                        // Reacts to a capability change on any network, not only currentNetwork:
                        // validated maps to STABLE, and anything else maps to UNSTABLE.
                        boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                        updateStatus(validated ? Status.STABLE : Status.UNSTABLE);
                    }
                }
            };
    private static void checkInitialState() {
        // Does nothing unless register has set both the manager and the listener. When no
        // capabilities come back for the active network, the status is LOST.
        if (connectivityManager != null && listener != null) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                updateStatus(Status.LOST);
            } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                updateStatus(Status.STABLE);
            } else {
                updateStatus(Status.UNSTABLE);
            }
        }
    }
    // --- Slow check logic ---
    private static void startSlowChecker() {
        stopSlowChecker();
        // Fixed delay with an initial delay of 0: the first probe runs immediately, and each later
        // one starts 3000 ms after the previous one finishes.
        slowCheckerTask = scheduler.scheduleWithFixedDelay(() -> {
            long startTime = System.currentTimeMillis();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(SLOW_CHECK_URL).openConnection();
                // Each phase is bounded at 1000 ms. Exceeding a bound throws an IOException, which
                // reports UNSTABLE.
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);
                conn.connect();

                int code = conn.getResponseCode();
                long elapsed = System.currentTimeMillis() - startTime;

                // Only a 204 answer counts: 600 ms elapsed gives SLOW and 300 ms gives STABLE. Any
                // other code leaves the status unchanged.
                if (code == 204 && listener != null) {
                    if (elapsed > 500) {
                        updateStatus(Status.SLOW);
                    } else {
                        updateStatus(Status.STABLE);
                    }
                }

            } catch (IOException e) {
                updateStatus(Status.UNSTABLE);
            }
        }, 0, SLOW_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private static void stopSlowChecker() {
        if (slowCheckerTask != null && !slowCheckerTask.isCancelled()) {
            // cancel(true) also interrupts a probe that is already running on the scheduler
            // thread.
            slowCheckerTask.cancel(true);
        }
    }

    // --- Status reporting ---
    private static void updateStatus(Status status) {
        // Reads listener once, so an unregister between the null check and the callback cannot
        // clear it mid-call.
        Listener currentListener = listener;
        // Repeats are dropped, so two STABLE reports in a row notify only once.
        if (currentListener != null && status != lastReportedStatus) {
            lastReportedStatus = status;
            currentListener.onStatusChanged(status);
        }
    }
}
