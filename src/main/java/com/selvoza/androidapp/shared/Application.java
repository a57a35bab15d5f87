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
import com.pax.poslink.PosLink;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.LoginController;
import com.selvoza.androidapp.daos.UserDao;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.User;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import bocasystems.com.sdk.BocaSystemsSDK;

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

    // region Printer and card terminal
    // The printer chosen in PrinterConnection and the PAX link, kept for the whole process.
    private static final int STAR_PORT_TIMEOUT = 10000;

    private String _printerName;
    private String _printerAddress;
    private String _connectionType;

    /**
     * The Boca printer session; PrinterConnection opens it and BocaUtil prints through it.
     */
    public BocaSystemsSDK mBoca = new BocaSystemsSDK();
    /**
     * The PAX terminal link, read by CardReaderUtil when it is created.
     */
    public PosLink posLink;
    /**
     * The Star printer port opened by setStarPrinterPort, or null.
     */
    public StarIOPort starIOPort;
    /**
     * Set by PrinterConnection once a Star printer answers; the sell screens clear it when a print
     * fails.
     */
    public boolean isStarConnected = false;

    public BocaSystemsSDK getBoca() {
        return mBoca;
    }

    public StarIOPort getPort() {
        return starIOPort;
    }

    /**
     * The current printer as PrinterConnection lists it; all null when there is none.
     */
    public void setPrinter(String name, String address, String connectionType) {
        _printerName = name;
        _printerAddress = address;
        _connectionType = connectionType;
    }

    public String getPrinterName() {
        return _printerName;
    }

    public String getPrinterAddress() {
        return _printerAddress;
    }

    public String getConnectionType() {
        return _connectionType;
    }

    /**
     * Opens the Star port, e.g. "BT:" plus the device name; when it cannot be opened there is no
     * port.
     */
    public void setStarPrinterPort(String portName, String portSettings) {
        try {
            starIOPort = StarIOPort.getPort(portName, portSettings, STAR_PORT_TIMEOUT, this);
        } catch (StarIOPortException e) {
            starIOPort = null;
        }
    }

    /**
     * True when a Star port is open and the printer on it reports online.
     */
    public boolean verifyStarPrinterStatus() {
        if (starIOPort == null) {
            return false;
        }
        try {
            return !starIOPort.retreiveStatus().offline;
        } catch (StarIOPortException e) {
            return false;
        }
    }

    /**
     * A Boca printer is current: PrinterConnection sets a printer without marking Star connected
     * only after a Boca session opened.
     */
    public boolean isBocaPrinterConnected() {
        return _printerName != null && !isStarConnected;
    }

    /**
     * Releases the Star port and clears the current printer. False, with nothing changed, when the
     * port cannot be released.
     */
    public boolean disconnectPrinter() {
        if (starIOPort != null) {
            try {
                StarIOPort.releasePort(starIOPort);
            } catch (StarIOPortException e) {
                return false;
            }
            starIOPort = null;
        }
        isStarConnected = false;
        setPrinter(null, null, null);
        return true;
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

    // sell screen switches; a receipt is printed with the tickets unless turned off (as
    // SellController's own switch)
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
        // The next login screen starts without the last login's COMPLETE.
        Controller.remove(LoginController.class);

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
