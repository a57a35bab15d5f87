/*
 * Logs in, opens an event on its Scan screen and waits for its first sync, then works the check-in
 * settings dialog. Refreshing the event data asks for confirmation. Once confirmed, the event's
 * sync stamp goes back to zero. The admin button is checked to start a browser view intent at the
 * admin address.
 */
package com.selvoza.androidapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsDialogTest {

    @Test
    public void scanSettingsRefreshTheEventDataAndOpenTheAdminSite() throws Exception {
        Screens.logIn("boxoffice", "box-pass-1");
        try (var screen = Screens.openEvent("Spring Concert")) {
            MainActivity main = screen.get();
            Screens.tapMenu(main, "Scan");
            TicketSyncerUtil syncer = TicketSyncerUtil.getInstance();
            // A stamp above zero shows that event 101 has been pulled at least once, so the later
            // reset can be observed.
            Screens.await(() -> syncer.getEventSyncTimestamp(101) > 0);

            shadowOf(main).clickMenuItem(R.id.action_show_checkin_settings);
            Screens.await(() -> true);
            // This takes the settings dialog to be the first child fragment of the shown screen.
            SettingsDialogFragment settings = (SettingsDialogFragment) Screens.shown(main).getChildFragmentManager().getFragments().get(0);
            settings.requireView().findViewById(R.id.btn_refresh_event_data).performClick();
            Screens.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The refresh only takes effect after the confirmation's positive button is clicked
            // and the looper has run.
            Screens.await(() -> true);
            assertEquals(0, syncer.getEventSyncTimestamp(101));

            settings.requireView().findViewById(R.id.btn_admin).performClick();
            // getNextStartedActivity returns the intent the app tried to start.
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://box.selvoza.example/admin", browser.getDataString());
        }
    }
}
