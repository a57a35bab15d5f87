/*
 * Opens the settings dialog over the launcher with the light theme loaded. It checks that the
 * dialog stays showing, that the light option is ticked and that the light mode is stored under
 * "theme". Switching to dark must update both the stored preference and AppCompat's default night
 * mode.
 */
package com.selvoza.androidapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.NewProcess;
import com.selvoza.androidapp.ui.login.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {

    @Test
    public void settingsOpenedInLightModeShowLightAndStayOpen() throws Exception {
        NewProcess.start();
        User user = new User();
        user.username = "ann";
        user.features = "pos";
        user.permissionLevel = 4;
        Application.getInstance().setUser(user);
        // The light mode is loaded before the activity is built, so the dialog opens in light.
        Application.getInstance().loadTheme(AppCompatDelegate.MODE_NIGHT_NO);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        SettingsDialogFragment settings = new SettingsDialogFragment(SettingsDialogFragment.Settings.SCAN);
        settings.show(activity.getSupportFragmentManager(), "");
        // Idling the main looper lets the dialog transaction finish before its views are read.
        ShadowLooper.idleMainLooper();

        assertTrue(settings.getDialog().isShowing());
        assertTrue(((RadioButton) settings.requireView().findViewById(R.id.rb_light)).isChecked());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, Application.getPreferences().getInt("theme", 0));

        settings.requireView().findViewById(R.id.rb_dark).performClick();
        ShadowLooper.idleMainLooper();

        // A single tap on dark changes the stored preference and the process-wide night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Application.getPreferences().getInt("theme", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
