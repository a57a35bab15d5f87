/*
 * Logs in as boxoffice against the StandInServer and checks the stored User. It checks that a new
 * LoginController restores the session on LOAD and that an expired session is not restored. It
 * also checks that a refused login shows the server's message and stores no user. _login only
 * submits; each test then waits for the outcome itself.
 */
package com.selvoza.androidapp.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvoza.androidapp.StandInServer;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller.ViewEvent;
import com.selvoza.androidapp.shared.Controller.ViewState;
import com.selvoza.androidapp.shared.NewProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        NewProcess.start();
    }

    @Test
    public void loginStoresTheSessionAndLoadRestoresItUntilItExpires() throws Exception {
        LoginController login = _login("box-pass-1");

        assertEquals(ViewState.COMPLETE, States.await(login, ViewState.COMPLETE, ViewState.ERROR));
        User user = Application.getInstance().getUser_2();
        assertEquals("boxoffice", user.username);
        assertEquals("box.selvoza.example", user.clientDomain);
        assertEquals(5, user.permissionLevel);
        assertTrue(user.rememberUser);
        // expires is in epoch seconds, so it is compared with the current milliseconds divided by
        // 1000.
        assertTrue(user.expires > System.currentTimeMillis() / 1000L);

        LoginController restore = new LoginController();
        // A fresh controller reads the stored session on LOAD and completes without any submit.
        restore.add(ViewEvent.LOAD);
        assertEquals(ViewState.COMPLETE, States.await(restore, ViewState.COMPLETE));

        // the session's end has passed: the login form stays
        user.expires = System.currentTimeMillis() / 1000L - 1;
        LoginController expired = new LoginController();
        expired.add(ViewEvent.LOAD);
        // One idle pass runs the LOAD; nothing is awaited, since no state should appear.
        shadowOf(Looper.getMainLooper()).idle();
        // The state stays null: neither COMPLETE nor ERROR is set.
        assertNull(expired.getState().getValue());
    }

    @Test
    public void refusedLoginShowsTheServersMessage() throws Exception {
        LoginController login = _login("wrong");

        assertEquals(ViewState.ERROR, States.await(login, ViewState.COMPLETE, ViewState.ERROR));
        assertEquals("Invalid username or password.", login.error);
        assertNull(Application.getInstance().getUser_2());
    }

    private static LoginController _login(String password) {
        LoginController login = new LoginController();
        login.clientId = "selvoza";
        login.username = "boxoffice";
        login.password = password;
        // rememberUser true is what the first test then expects to find on the stored user.
        login.rememberUser = true;
        login.add(ViewEvent.SUBMIT);
        return login;
    }
}
