/*
 * Drives LoginActivity against StandInServer: a good login that opens MainActivity and its events
 * list, a refused one that shows the server's message and enables the button again, and the flex
 * login that needs no client id. setUp starts the server and clears process state before each
 * test. The first two tests poll through _idle, up to 200 rounds of a 50 ms sleep and a main
 * looper idle, so background work has time to post back.
 */
package com.selvoza.androidapp.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.StandInServer;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.NewProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        NewProcess.start();
    }

    @Test
    public void loginOpensTheEventsList() throws Exception {
        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            _submit(login.get(), "box-pass-1");

            Intent next = null;
            // If nothing starts within the 200 rounds, next stays null and the line after the loop
            // fails.
            for (int i = 0; i < 200 && next == null; i++) {
                next = _idle(() -> shadowOf(login.get()).getNextStartedActivity());
            }
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            // The login's intent is passed on so MainActivity starts as it would after that login.
            try (var main = Robolectric.buildActivity(MainActivity.class, next).setup()) {
                RecyclerView events = main.get().findViewById(R.id.rv_profile);
                for (int i = 0; i < 200 && events.getAdapter().getItemCount() == 0; i++) {
                    // A read that returns null only spends _idle's sleep and idle.
                    _idle(() -> null);
                }
                // the upcoming tab lists the user's events under their dates
                assertTrue(events.getAdapter().getItemCount() > 1);
            }
        }
    }

    @Test
    public void refusedLoginShowsTheServersMessage() throws Exception {
        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            // Submitting with every field empty sets the Required error.
            login.get().findViewById(R.id.b_submit).performClick();
            TextInputLayout client = login.get().findViewById(R.id.til_client);
            assertEquals("Required", client.getError().toString());

            // filled fields no longer show "Required"
            _submit(login.get(), "wrong");
            // The error clears on the next submit once the field has text.
            assertNull(client.getError());

            Dialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                dialog = _idle(ShadowDialog::getLatestDialog);
            }
            assertNotNull(dialog);
            assertEquals("Invalid username or password.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // After the refusal the submit button is enabled again for a retry.
            assertTrue(login.get().findViewById(R.id.b_submit).isEnabled());
        }
    }

    @Test
    public void flexLoginNeedsNoClientId() throws Exception {
        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            // The link switches the form to the flex fields, which have their own ids and submit
            // button.
            login.get().findViewById(R.id.tv_click_here).performClick();
            int[] fields = { R.id.til_username_flex, R.id.til_password_flex };
            View button = login.get().findViewById(R.id.b_submit_flex);

            Screens.submit(login.get(), R.id.b_submit_flex, fields, "flex", "wrong");
            // The button is disabled as soon as the request goes out, before the answer arrives.
            assertFalse(button.isEnabled());
            Screens.await(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("Invalid username or password.",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertTrue(button.isEnabled());

            Screens.submit(login.get(), R.id.b_submit_flex, fields, "flex", "flex-pass-1");
            assertEquals(MainActivity.class.getName(), Screens.started(login.get()).getComponent().getClassName());
            // The user the app now holds is flex.
            assertEquals("flex", Application.getInstance().getUser_2().username);
        }
    }

    private static void _submit(LoginActivity activity, String password) {
        int[] fields = { R.id.til_client, R.id.til_username, R.id.til_password };
        Screens.submit(activity, R.id.b_submit, fields, "selvoza", "boxoffice", password);
    }

    /**
     * _idle sleeps before idling so work on other threads can post first; each call is one polling
     * round.
     */
    private static <T> T _idle(java.util.concurrent.Callable<T> read) throws Exception {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return read.call();
    }
}
