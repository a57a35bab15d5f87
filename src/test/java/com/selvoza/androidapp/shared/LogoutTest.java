package com.selvoza.androidapp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.StandInServer;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.ui.login.LauncherActivity;
import com.selvoza.androidapp.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutKeepsARememberedUserWithoutItsSessionAndGoesBackToTheLauncher() throws Exception {
        NewProcess.start();
        User user = new User();
        user.username = "ann";
        user.instanceId = "12";
        user.token = "tok-ann";
        user.expires = 1900000000L;
        user.rememberUser = true;
        Application.getInstance().setUser(user);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Application.getInstance().showLogoutDialog();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        NewProcess.start();
        User stored = new Application().getUser_2();
        assertEquals("ann", stored.username);
        assertEquals("12", stored.instanceId);
        assertNull(stored.token);
        Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void afterLogOutTheFormStaysAsFilledAndTheNextLoginReachesTheEvents() throws Exception {
        StandInServer.start();
        NewProcess.start();
        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            ((CheckBox) login.get().findViewById(R.id.cb_remember)).setChecked(true);
            int[] fields = { R.id.til_client, R.id.til_username, R.id.til_password };
            Screens.submit(login.get(), R.id.b_submit, fields, "selvoza", "boxoffice", "box-pass-1");
            _events(Screens.started(login.get()), () -> {
                shadowOf(Application.getActivity()).clickMenuItem(R.id.mnu_logout);
                ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            });
        }
        shadowOf(Application.getInstance()).clearNextStartedActivities();

        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            Screens.await(() -> true);
            assertNull(shadowOf(login.get()).getNextStartedActivity());
            TextInputLayout client = login.get().findViewById(R.id.til_client);
            assertEquals("selvoza", client.getEditText().getText().toString());

            Screens.submit(login.get(), R.id.b_submit, new int[] { R.id.til_password }, "box-pass-1");
            _events(Screens.started(login.get()), () -> { });
        }
    }

    /** Opens MainActivity with the given intent, waits for the events list, then does then. */
    private static void _events(Intent intent, Runnable then) throws Exception {
        try (var main = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            RecyclerView list = main.get().findViewById(R.id.rv_profile);
            Screens.await(() -> list.getAdapter().getItemCount() > 0);
            then.run();
            Screens.await(() -> true);
        }
    }
}
