package com.selvoza.androidapp.shared;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.selvoza.androidapp.daos.UserDao;
import com.selvoza.androidapp.models.User;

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
}
