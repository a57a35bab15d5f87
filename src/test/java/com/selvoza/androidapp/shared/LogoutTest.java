/*
 * Exercises Log Out from end to end under Robolectric: the confirm dialog, what stays stored for
 * the user, where the app goes next, and how offline check-ins left behind are synced under the
 * next login. The tests drive real activities built with Robolectric.buildActivity, wait through
 * Screens.await, and call NewProcess.start to simulate a restart between steps. _events, _logOut
 * and _checkIn are the shared steps: open the events list and act once it has rows, confirm the
 * logout menu item, and insert a pending ticket for event 102.
 */
package com.selvoza.androidapp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.StandInServer;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.ui.login.LauncherActivity;
import com.selvoza.androidapp.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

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
        // Idling the main looper lets the work posted by the positive button run before the
        // restart.
        ShadowLooper.idleMainLooper();

        // After the restart the stored user is read fresh; the test expects the username and
        // instance id to be kept and the token cleared.
        NewProcess.start();
        User stored = new Application().getUser_2();
        assertEquals("ann", stored.username);
        assertEquals("12", stored.instanceId);
        assertNull(stored.token);
        // The launch is looked up on the Application's shadow, which records activities started
        // through the application.
        Intent next = shadowOf(Application.getInstance()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void afterLogOutTheFormStaysAsFilledAndTheNextLoginReachesTheEvents() throws Exception {
        // StandInServer.start gives the logins a server to answer, and NewProcess.start then
        // clears state left by earlier tests.
        StandInServer.start();
        NewProcess.start();
        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            ((CheckBox) login.get().findViewById(R.id.cb_remember)).setChecked(true);
            int[] fields = { R.id.til_client, R.id.til_username, R.id.til_password };
            // Screens.submit fills the three layouts in order with client, username and password,
            // then presses the submit button.
            Screens.submit(login.get(), R.id.b_submit, fields, "selvoza", "boxoffice", "box-pass-1");
            // The intent the login started is passed to MainActivity, so the events list opens as
            // it would after a real login; once it has rows, the user logs out.
            _events(Screens.started(login.get()), LogoutTest::_logOut);
        }
        // Clearing the recorded starts keeps the launch made by the logout from being taken for
        // one made by the next login screen.
        shadowOf(Application.getInstance()).clearNextStartedActivities();

        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            Screens.await(() -> true);
            // A null here shows the new login screen stayed on its form and did not move on by
            // itself.
            assertNull(shadowOf(login.get()).getNextStartedActivity());
            TextInputLayout client = login.get().findViewById(R.id.til_client);
            assertEquals("selvoza", client.getEditText().getText().toString());

            // Only the password is filled the second time; the client and username are expected to
            // still be there.
            Screens.submit(login.get(), R.id.b_submit, new int[] { R.id.til_password }, "box-pass-1");
            _events(Screens.started(login.get()), () -> { });
        }
    }

    /**
     * An offline check-in still pending at Log Out from boxoffice waits for the next login, as
     * scanner, whose events list syncs it as scanner. Another, synced while the list is stopped,
     * leaves no banner on return; a sync from the banner then ends with the pop-up.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void aCheckInPendingAtLogOutSyncsAsTheNextUserAndTheBannerFollowsEachSync() throws Exception {
        Screens.logIn("boxoffice", "box-pass-1");
        _events(null, () -> {
            _checkIn(1020001);
            _logOut();
        });
        // One ticket of event 102 still has a local change after logout, so the check-in was not
        // synced before boxoffice left.
        assertEquals(1, Database.get().ticketDao().getAllHasLocalChangeByEvent(102L).size());
        shadowOf(Application.getInstance()).clearNextStartedActivities();

        try (var login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            int[] fields = { R.id.til_client, R.id.til_username, R.id.til_password };
            Screens.submit(login.get(), R.id.b_submit, fields, "selvoza", "scanner", "scan-pass-1");
            _events(Screens.started(login.get()), () -> { });
        }
        // The scanning user is read back from the server's guest list for event 102, and the wait
        // ends once it names scanner.
        Screens.await(() -> "scanner".equals(_scanUser(1020001)));

        // A second pending check-in is inserted while no events list is open; MainActivity's sync
        // banner is expected to pick it up.
        _checkIn(1020002);
        try (var main = Robolectric.buildActivity(MainActivity.class).setup()) {
            View banner = main.get().findViewById(R.id.ll_sync);
            Screens.await(() -> banner.getVisibility() == View.VISIBLE);
            // Granting POST_NOTIFICATIONS lets the finished sync post a notification, which is how
            // the test sees it end while the activity is stopped.
            shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            main.pause().stop();
            NotificationManager notices = main.get().getSystemService(NotificationManager.class);
            Screens.await(() -> shadowOf(notices).size() == 1); // "Check-ins Synced": the sync ended while stopped
            // Restarting and resuming the same controller returns to the screen, where the banner
            // is expected to be gone.
            main.restart().start().resume();
            Screens.await(() -> banner.getVisibility() == View.GONE);

            _checkIn(1020001); // again: the server refuses it, and the sync ends all the same
            // The last pop-up before the click is kept so the wait can tell a new pop-up from an
            // old one.
            PopupWindow before = shadowOf(Application.getInstance()).getLatestPopupWindow();
            banner.performClick();
            // Both conditions are needed: a pop-up object other than the earlier one, and the
            // synced text inside it.
            Screens.await(() -> shadowOf(Application.getInstance()).getLatestPopupWindow() != before && "Check-ins synced".equals(_syncedPopUp()));
        }
    }

    /** An offline check-in at Comedy Night (102), waiting for its sync. */
    private static void _checkIn(long id) {
        Ticket ticket = new Ticket();
        ticket.id = id;
        ticket.eventId = 102;
        ticket.instance = "selvoza";
        // scanned and hasLocalChange both true mark the ticket as checked in on the device and not
        // yet sent, with one scan counted.
        ticket.scanned = ticket.hasLocalChange = true;
        ticket.scans = 1;
        Database.get().ticketDao().insert(List.of(ticket));
    }

    /** Who scanned the Comedy Night ticket, as the stand-in server says. */
    private static String _scanUser(long id) {
        try {
            // get() blocks for the result; a failed call or a missing ticket, which makes
            // findFirst().get() throw, becomes an AssertionError.
            return EventProvider.getInstance().getGuests(102, 0).get().tickets.stream().filter(t -> t.id == id).findFirst().get().scanUser;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void _logOut() {
        // The logout item is clicked through the current activity's shadow, then the confirm
        // dialog's positive button is pressed.
        shadowOf(Application.getActivity()).clickMenuItem(R.id.mnu_logout);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The text of the synced pop-up shown last, or null. */
    private static String _syncedPopUp() {
        PopupWindow popUp = shadowOf(Application.getInstance()).getLatestPopupWindow();
        // Either the pop-up or its text view may be missing, and each case yields null rather than
        // an exception.
        TextView text = popUp == null ? null : popUp.getContentView().findViewById(R.id.dialog_synced_text);
        return text == null ? null : text.getText().toString();
    }

    /** Opens MainActivity with the given intent, waits for the events list, then does then. */
    private static void _events(Intent intent, Runnable then) throws Exception {
        // The try-with-resources closes the activity controller at the end, so no call leaves a
        // screen open.
        try (var main = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            RecyclerView list = main.get().findViewById(R.id.rv_profile);
            // then runs only once the list has at least one item.
            Screens.await(() -> list.getAdapter().getItemCount() > 0);
            then.run();
            // The final wait gives work started by then a chance to finish before the activity
            // closes.
            Screens.await(() -> true);
        }
    }
}
