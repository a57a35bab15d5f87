package com.selvoza.androidapp.shared;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.daos.UserDao;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.User;

import java.util.List;

/**
 * The app process: the logged-in user and session, the preferences and the activity on screen.
 * One instance, declared in the manifest, reached through getInstance.
 */
public class Application extends android.app.Application {

    // region Private Properties
    private static final String KEY_USERNAME = "username";

    private static Application _instance;
    private static Activity _activity;

    private User _user;
    // endregion

    // region Properties
    /**
     * Box-office session cookie (ezpzsess), set by the sell screen's box-office login.
     */
    public String vboSessionId;
    // endregion

    // region Lifecycle
    public static Application getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        // The theme chosen in the settings screen (see loadTheme).
        AppCompatDelegate.setDefaultNightMode(getPreferences().getInt(KEY_THEME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Screens log their view from onCreate, before they are resumed.
                _activity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) {
                _activity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (_activity == activity) {
                    _activity = null;
                }
            }
        });
    }

    /**
     * The activity created or resumed last, or null once it is destroyed.
     */
    public static Activity getActivity() {
        return _activity;
    }

    public static SharedPreferences getPreferences() {
        return _instance.getSharedPreferences(_instance.getPackageName() + "_preferences", MODE_PRIVATE);
    }
    // endregion

    // region User
    /**
     * After a restart, a user who chose to be remembered is read back from the database; otherwise
     * null until someone logs in. Not named getUser: Context has a getUser() returning UserHandle
     * (a system API, public in the android-all jar this is compiled against).
     */
    public User getUser_2() {
        if (_user == null) {
            String username = getPreferences().getString(KEY_USERNAME, null);

            if (username != null) {
                _user = Database.get().userDao().getByUsername(username);
            }
        }

        return _user;
    }

    /**
     * Only one user is stored: the one stored before is dropped, and the new one is stored only
     * when rememberUser is set.
     */
    public void setUser(User user) {
        _user = user;

        UserDao userDao = Database.get().userDao();
        SharedPreferences.Editor editor = getPreferences().edit();

        User stored = userDao.getByUsername(getPreferences().getString(KEY_USERNAME, null));
        if (stored != null) {
            userDao.delete(stored);
        }

        if (user != null && user.rememberUser) {
            userDao.insert(user);
            editor.putString(KEY_USERNAME, user.username);
        } else {
            editor.remove(KEY_USERNAME);
        }
        editor.apply();
    }

    public String getToken() {
        return getUser_2().token;
    }

    public String getVBOSessionId() {
        return vboSessionId;
    }

    /**
     * Features come as one string such as "POS,Scan"; a feature is on when its name appears in
     * it, in any case.
     */
    public boolean isPOSEnabled() {
        return _hasFeature("pos");
    }

    public boolean isProductEnabled() {
        return _hasFeature("product");
    }

    private boolean _hasFeature(String feature) {
        return getUser_2().features.toLowerCase().contains(feature);
    }
    // endregion

    // region Screen state and dialogs (scan, sell and menu screens)
    // Added with the current screens: the switches they share, the theme, the update link, and the
    // logout and sync pop-ups they open.
    private static final String KEY_THEME = "theme";

    /**
     * Scan modes of the current event; going offline or picking an event starts from new ones.
     */
    public static class ScanSettings {
        public boolean quickScanMode;
        public boolean scanOut;
    }

    public ScanSettings scanSettings = new ScanSettings();

    /**
     * Set by the login screen; the events screen pushes offline check-ins once after a login.
     */
    public boolean fromLogin;
    public boolean isUpdateAvailable;
    /**
     * A check-in failed for want of a network; the offline prompt is offered once per run.
     */
    public boolean hasWeakConnection;
    public boolean hasPromptOfflineWarning;

    // sell screen switches
    public boolean autoCheckin;
    public boolean autoCheckinDialog;
    public boolean printReceipt = true;

    public List<Event> event;

    private PopupWindow _syncPopUp;

    /**
     * The activity on screen, for the permission checks of the card readers; null between screens.
     */
    public Context getContext() {
        return getActivity();
    }

    /**
     * Stores the AppCompatDelegate night mode under "theme" (read back by the settings screen and
     * at start) and applies it.
     */
    public void loadTheme(int nightMode) {
        getPreferences().edit().putInt(KEY_THEME, nightMode).apply();
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    public void goToPlayStore(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Asks before logging out. A remembered user stays stored, without its session, so the login
     * form is prefilled but not skipped.
     */
    public void showLogoutDialog() {
        new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialDialogStyle)
                .setTitle("Log Out")
                .setMessage("Are you sure you want to log out?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Log Out", (dialog, which) -> _logout())
                .show();
    }

    private void _logout() {
        User user = getUser_2();
        if (user != null && user.rememberUser) {
            user.token = null;
            user.expires = 0;
            setUser(user);
        } else {
            setUser(null);
        }
        vboSessionId = null;

        // The launcher screen passes straight on to the login screen once the terms are accepted.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Shows the sync status at the bottom of root's window: a syncing pop-up until the next call,
     * or a synced one that goes away by itself. passive marks a background push of offline
     * check-ins. Nothing is shown when root is not in a window.
     */
    public void showSyncingPopUp(boolean syncing, View root, boolean passive) {
        if (_syncPopUp != null) {
            _syncPopUp.dismiss();
            _syncPopUp = null;
        }
        if (root == null || root.getWindowToken() == null) {
            return;
        }

        View content = LayoutInflater.from(root.getContext()).inflate(syncing ? R.layout.dialog_sync_status_syncing : R.layout.dialog_sync_status_synced, null);
        if (!syncing) {
            TextView text = content.findViewById(R.id.dialog_synced_text);
            text.setText(passive ? "Offline check-ins synced" : "Check-ins synced");
        }

        PopupWindow popUp = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popUp.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        _syncPopUp = popUp;

        if (!syncing) {
            root.postDelayed(() -> {
                popUp.dismiss();
                if (_syncPopUp == popUp) {
                    _syncPopUp = null;
                }
            }, 3000);
        }
    }
    // endregion
}
