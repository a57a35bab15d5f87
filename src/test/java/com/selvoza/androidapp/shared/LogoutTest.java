package com.selvoza.androidapp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.ui.login.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
