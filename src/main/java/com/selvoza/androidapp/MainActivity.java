/*
 * Hosts the navigation graph for the signed-in screens, paints the action bar and system bars in
 * the user's branding colour, and connects the shared sync utility to the UI. onCreate inflates
 * the graph with a fixed start destination, relabels the sell destination from its arguments and
 * logs each screen view. onStart and onStop swap the syncer's status listener: while the activity
 * is visible, sync status shows or hides a pop-up; once it is stopped, pending check-ins are
 * pushed and a notification is posted when they sync. Both paths call the registered
 * ActivityListener on sync, and onResume opens login once the stored expiry has passed.
 */
package com.selvoza.androidapp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.WindowCompat;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.color.MaterialColors;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.ui.login.LoginActivity;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * Screen-level callback for finished syncs, set through setListener; while it is null, a sync
     * only updates the pop-up or the notification.
     */
    private ActivityListener _listener;

    public interface ActivityListener {
        /**
         * Runs on the main thread in both paths: the onStart listener runs inside runOnUiThread,
         * and the onStop listener wraps this call in runOnUiThread.
         */
        void onSynced();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // controller
        var navHostFragment = Navigation.findNavController(this, R.id.f_view);
        var navInflater = navHostFragment.getNavInflater();
        NavGraph graph = navInflater.inflate(R.navigation.navigation);
        // The start destination is set in code before setGraph, so the events screen is the start
        // whatever the graph resource declares.
        graph.setStartDestination(R.id.navigation_events);
        navHostFragment.setGraph(graph);
        // The action bar now follows the controller's title and up arrow; up presses arrive as
        // android.R.id.home in onOptionsItemSelected.
        NavigationUI.setupActionBarWithNavController(this, navHostFragment);

        // nav
        var actionBar = getSupportActionBar();
        var user = Application.getInstance().getUser_2();

        int brandingColor;
        if (user != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            brandingColor = Color.parseColor(user.getBrandingColor());
        } else {
            // With no stored user, the theme's colorSecondary is used, or gray if the theme does
            // not define it.
            brandingColor = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSecondary, Color.GRAY);
        }

        // The system bars are coloured only when there is an action bar.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(brandingColor));

            // colors
            Window window = getWindow();
            // Without this flag the window does not draw the bar backgrounds, so the
            // setStatusBarColor and setNavigationBarColor calls below would have no visible
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            setSystemBarColors(window, brandingColor);
        }

        // listen to nav change
        navHostFragment.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // The label is set on the destination object itself, so it remains until the next
            // visit to this screen replaces it. isProducts takes priority; otherwise type 4 gives
            // "Sell Passes", 6 gives "Sell Season Tickets", and any other value gives "Sell
            // Tickets", including 0, which getInt returns for a missing key. For example,
            // isProducts false with type 6 gives "Sell Season Tickets".
            if (destination.getId() == R.id.navigation_sell) {
                var isProducts = arguments.getBoolean("isProducts");
                var type = arguments.getInt("type");

                destination.setLabel(isProducts ? "Sell Products" : type == 4 ? "Sell Passes" : type == 6 ? "Sell Season Tickets" : "Sell Tickets");
            }

            // The title is set after the relabelling so the sell screen shows the label chosen
            // above.
            actionBar.setTitle(destination.getLabel());

            // String.valueOf turns a null label into the text "null" in the logged event.
            FirebaseUtil.logScreenView(String.valueOf(destination.getLabel()), destination.getRoute());
        });

        // notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = { Manifest.permission.POST_NOTIFICATIONS };
            // The result handler below only calls super; whether notifications may be shown is
            // checked again at the point of posting in onStop.
            ActivityCompat.requestPermissions(this, permissions, 201);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set on every start, as onStop replaces it. runOnUiThread puts the pop-up calls on the
        // main thread whichever thread reports the status.
        TicketSyncerUtil.getInstance().setStatusListener(status -> runOnUiThread(() -> {
            // Statuses other than SYNCING and SYNCED are ignored here.
            if (status.equals(TicketSyncerUtil.Status.SYNCING)) {
                Application.getInstance().showSyncingPopUp(true, getWindow().getDecorView().getRootView(), false);
            } else if (status.equals(TicketSyncerUtil.Status.SYNCED)) {
                Application.getInstance().showSyncingPopUp(false, getWindow().getDecorView().getRootView(), false);

                if (_listener != null) {
                    _listener.onSynced();
                }
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow acts as back, so it pops the same entry the system back button would.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check for expiration
        var user = Application.getInstance().getUser_2();
        // Epoch seconds, the same unit LoginController uses when comparing against expires.
        var now = System.currentTimeMillis() / 1000;

        // The login screen is started on top; this activity is not finished here, so it stays in
        // the back stack.
        if (now >= user.expires) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // push pending check-ins and notify once they are synced
        var syncer = TicketSyncerUtil.getInstance();
        // While stopped, a SYNCED status posts a notification instead of the pop-up; onStart sets
        // the pop-up's listener back.
        syncer.setStatusListener(status -> {
            // Creating a channel whose id already exists does not add a second channel, so
            // building it on every sync is harmless.
            if (status.equals(TicketSyncerUtil.Status.SYNCED)) {
                // build channel
                var channelId = "ht-gate";
                var channelName = "HT";

                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);

                var manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);

                // send notification
                var nManager = NotificationManagerCompat.from(getApplicationContext());
                var notification = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_ht_logo_primary)
                        .setContentTitle("Check-ins Synced")
                        .setContentText("Check-ins from previous event sync successful")
                        .setChannelId(channelId)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build();

                // Posting uses the fixed id 1, so a later sync replaces the earlier notification
                // instead of stacking another one.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    nManager.notify(1, notification);
                }
                // The screen hears of the sync too, so its banner is gone on return.
                if (_listener != null) {
                    runOnUiThread(_listener::onSynced);
                }
            }
        });

        // The push starts only after the listener above is set, so a SYNCED status from this push
        // reaches the notification path.
        syncer.pushAllTickets();
    }

    public void setListener(ActivityListener listener) {
        _listener = listener;
    }

    /**
     * Colours the bars behind the content with the branding colour; view is the nav host container
     * that receives the inset padding.
     */
    private void setSystemBarColors(final Window window, final int color) {
        final View view = findViewById(R.id.f_view);

        // On API 35 and above the bars are coloured by scrim views added to the decor view instead
        // of through the window bar colour setters.
        if (Build.VERSION.SDK_INT >= 35) {  // Android 15 (API 35)
            // Let the decor view fit the system windows
            WindowCompat.setDecorFitsSystemWindows(window, true);

            View decorView = window.getDecorView();
            // This listener runs on every inset dispatch: the padding is reapplied each time,
            // while each scrim is added only once.
            decorView.setOnApplyWindowInsetsListener((v, insets) -> {
                // Get system bar insets
                Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
                Insets navBars = insets.getInsets(WindowInsets.Type.navigationBars());
                Insets sysBars = insets.getInsets(WindowInsets.Type.systemBars());

                // Apply padding to the main content
                view.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom);

                // The id lookup stops repeated inset passes from stacking scrims, so a scrim keeps
                // the height from the first pass.
                if (decorView.findViewById(R.id.statusBarScrim) == null) {
                    View statusBarScrim = new View(v.getContext());
                    statusBarScrim.setId(R.id.statusBarScrim);
                    statusBarScrim.setBackgroundColor(color);

                    FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            statusBars.top
                    );
                    statusParams.topMargin = 0;
                    statusBarScrim.setLayoutParams(statusParams);
                    ((ViewGroup) v).addView(statusBarScrim, 1); // index 1 to stay above content
                }

                if (v.findViewById(R.id.navigationBarScrim) == null) {
                    View navBarScrim = new View(v.getContext());
                    navBarScrim.setId(R.id.navigationBarScrim);
                    navBarScrim.setBackgroundColor(color);

                    FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            navBars.bottom
                    );
                    // Bottom gravity pins the scrim to the lower edge, and its height is the
                    // navigation bar inset.
                    navParams.gravity = Gravity.BOTTOM;
                    navBarScrim.setLayoutParams(navParams);
                    ((ViewGroup) v).addView(navBarScrim); // top-most to cover content
                }

                // The insets are returned unconsumed so child views still receive them.
                return insets;
            });
        } else {
            // Below API 35 the window bar colours are set directly.
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }
}
