/*
 * Drives the scanner screen of event 101 by handing handleResult a built barcode Result, then
 * reads the result dialog's title and checks the server's remaining scans and the screen's Scanned
 * count against it. Each test starts with _scanner, which logs in, opens the event and waits until
 * ScannerController has posted UPDATED twice, so a later reload cannot replace a scan's dialog
 * state. _scan, _tap, _set and _settings work through the ScannerFragment's child fragments.
 * _dialog always takes the newest ScanResultDialogFragment, so one scan's dialog can be told apart
 * from the one before it by identity.
 */
package com.selvoza.androidapp.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.controllers.ScannerController;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.ScanProvider;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.ui.settings.SettingsDialogFragment;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Door scanning at Spring Concert (101), the camera's decode given to handleResult; the stand-in server's tickets checked after. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScannerFragmentTest {

    /**
     * The first scan only answers Valid Ticket; the check-in happens on confirm, so the repeat is
     * scanned only after the server shows 0 remaining.
     */
    @Test
    public void cameraScanChecksInAndARepeatIsADuplicate() throws Exception {
        ScannerFragment f = _scanner("boxoffice", "box-pass-1");
        _scan(f, "1010001");
        assertEquals("Valid Ticket", _result(f));
        // Without waiting for both the server and the Scanned count, the second scan could reach
        // the server before the check-in had landed.
        _tap(f, R.id.b_confirm);
        Screens.await(() -> _remaining(1010001) == 0 && _counted(f));

        _scan(f, "1010001");
        assertEquals("Duplicate Ticket", _result(f));
    }

    /**
     * Manual entry is reached through the settings dialog; its AlertDialog's positive button
     * submits the typed number as a scan.
     */
    @Test
    public void manualEntryValidatesTheTypedNumber() throws Exception {
        ScannerFragment f = _scanner("boxoffice", "box-pass-1");
        _tap(_settings(f), R.id.btn_manual_entry);
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.et)).setText("9900002");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No result dialog existed before, so any dialog at all is the answer to the typed number.
        Screens.await(() -> _dialog(f) != null);
        assertEquals("Valid Ticket", _result(f));
        assertTrue(((TextView) _dialog(f).requireView().findViewById(R.id.tv_msg)).getText().toString().contains("9900002"));
    }

    /**
     * With quick scan ticked, a valid code is checked in without a confirm, so handleResult is
     * called directly rather than through _scan, which would wait for a dialog.
     */
    @Test
    public void quickScanChecksInOnceAndScanOutChecksOut() throws Exception {
        ScannerFragment f = _scanner("boxoffice", "box-pass-1");
        _set(f, R.id.cb_quick_scan);
        f.handleResult(_code("1010003"));
        // prevScanResult being set shows the controller kept this scan, which is what turns the
        // later rescan of the same code into Repeated Scan.
        Screens.await(() -> _remaining(1010003) == 1 && Controller.get(ScannerController.class).prevScanResult != null && _counted(f));
        // An unknown code in between must not clear the kept scan.
        _scan(f, "555");
        assertEquals("Ticket Not Found", _result(f));
        _tap(f, R.id.b_ok);

        // The kept code asks before checking in again: the dialog reports the 1 scan left and the
        // server still holds it until confirm.
        _scan(f, "1010003");
        assertEquals("Repeated Scan", _result(f));
        assertTrue(((TextView) _dialog(f).requireView().findViewById(R.id.tv_msg)).getText().toString().contains("1010003 has 1 scans"));
        assertEquals(1, _remaining(1010003));
        _tap(f, R.id.b_confirm);
        Screens.await(() -> _remaining(1010003) == 0 && _updated());
        _scan(f, "1010003"); // no scans left: the server's answer, not the kept one
        assertEquals("Duplicate Ticket", _result(f));
        _tap(f, R.id.b_ok);

        // Scan out reverses a check-in, so each call puts one scan back: 0, then 1, then 2.
        _set(f, R.id.cb_scan_out);
        f.handleResult(_code("1010003"));
        Screens.await(() -> _remaining(1010003) == 1 && _updated());
        f.handleResult(_code("1010003"));
        Screens.await(() -> _remaining(1010003) == 2 && _counted(f));
        // The box stays ticked when the settings are opened again after both scans.
        assertTrue(((CheckBox) _settings(f).requireView().findViewById(R.id.cb_scan_out)).isChecked());
    }

    /** The scanner user goes from the events list straight to the scanner; its guest list must be there offline. */
    @Test
    public void offlineCheckInsOfTicketsAndAPassReachTheServerOnSync() throws Exception {
        ScannerFragment f = _scanner("scanner", "scan-pass-1");
        // Offline scans are answered from TicketSyncerUtil's local copy, so the pass must be in it
        // before going offline.
        Screens.await(() -> TicketSyncerUtil.getInstance().findTicket("9900001") != null);
        _tap(_settings(f), R.id.cb_offline_scanning);
        // Turning offline scanning on asks first; b_continue accepts.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_continue).performClick();
        Screens.await(() -> true);
        assertEquals(1, ((ViewGroup) f.requireView().findViewById(R.id.camera_scanner_frame)).getChildCount());

        // A ticket and a pass are both taken offline, so the sync below has to send both kinds.
        for (String code : new String[]{"1010002", "9900001"}) {
            _scan(f, code);
            assertEquals("Offline Check-Ins", _result(f));
            _tap(f, R.id.b_ok);
            Screens.await(() -> _updated()); // the reload that closing the result starts offline
        }
        TextView card = f.requireView().findViewById(R.id.tv_offlineSync);
        Screens.await(() -> card.getText().toString().trim().equals("Tap to Sync 2 Offline Check-ins"));
        // Tapping the card pushes both check-ins: the ticket ends at 0 and the pass at 9 remaining
        // scans.
        f.requireView().findViewById(R.id.cv_offlineSync).performClick();
        Screens.await(() -> _remaining(1010002) == 0 && _remaining(9900001) == 9);
        Screens.await(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv)).getText().toString().startsWith("2 tickets were checked in"));

        _tap(_settings(f), R.id.cb_offline_scanning); // back online, nothing left to sync: the counts show again
        Screens.await(() -> f.requireView().findViewById(R.id.ll_scanned).getVisibility() == View.VISIBLE && _counted(f));
    }

    /** The background sync of an offline check-in ends after the scanner user went back to the events list. */
    @Test
    public void aBackgroundSyncEndingAfterTheScannerWasLeftReachesTheServer() throws Exception {
        ScannerFragment f = _scanner("scanner", "scan-pass-1");
        _tap(_settings(f), R.id.cb_offline_scanning);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_continue).performClick();
        Screens.await(() -> true);
        // Read before the scan so the sync's effect can be checked as exactly one fewer.
        int remaining = _remaining(9900002);
        _scan(f, "9900002");
        assertEquals("Offline Check-Ins", _result(f));
        _tap(f, R.id.b_ok);
        // The sync is started only once the fragment is detached.
        f.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        Screens.await(() -> !f.isAdded());

        // A copy-on-write list, because the handler may add from another thread while the test
        // thread reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on another thread after the fragment is gone is collected rather
        // than lost, so the test can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // pushTickets(true) starts the sync directly, with no screen left to start it.
            TicketSyncerUtil.getInstance().pushTickets(true);
            Screens.await(() -> _remaining(9900002) == remaining - 1 && TicketSyncerUtil.getInstance().checkForUnsyncedTickets() == 0);
            // Gives callbacks that arrive after the server update time to throw before the list is
            // checked.
            Thread.sleep(500);
            assertEquals(List.of(), crashes);
        } finally {
            // Restored in finally so later tests are not collecting into this list.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Logs the user in and returns the ScannerFragment of Spring Concert once its first reloads
     * are done.
     */
    private static ScannerFragment _scanner(String user, String password) throws Exception {
        Screens.logIn(user, password);
        var main = Screens.openEvent("Spring Concert");
        // The boxoffice user lands on the event and reaches the scanner through the menu; the
        // scanner user is already on it.
        if (user.equals("boxoffice")) Screens.tapMenu(main.get(), "Scan Tickets");
        // The screen's two first reloads (view made, resumed) have come, so neither can overwrite
        // a scan's state: the controller posts each state as a LiveData's one value.
        Screens.await(() -> _updated());
        // The first await can be met by the first reload alone; the pause and the second await let
        // the second one arrive too.
        Thread.sleep(1500);
        Screens.await(() -> _updated());
        return (ScannerFragment) Screens.shown(main.get());
    }

    private static Result _code(String code) {
        return new Result(code, null, null, BarcodeFormat.CODE_128);
    }

    /** A scan whose answer is a result dialog. */
    private static void _scan(ScannerFragment f, String code) throws InterruptedException {
        // Keeping the previous dialog makes the wait below need a new instance; the old dialog
        // would otherwise satisfy it at once.
        DialogFragment before = _dialog(f);
        f.handleResult(_code(code));
        Screens.await(() -> _dialog(f) != null && _dialog(f) != before);
    }

    /** Ticks a box in the check-in settings and closes them. */
    private static void _set(ScannerFragment f, int box) throws InterruptedException {
        SettingsDialogFragment settings = _settings(f);
        _tap(settings, box);
        settings.dismiss();
        Screens.await(() -> true);
    }

    /**
     * For a ScannerFragment the tap goes to its newest result dialog, so that dialog must exist;
     * any other host must be a DialogFragment.
     */
    private static void _tap(Object host, int id) throws InterruptedException {
        View root = host instanceof ScannerFragment ? _dialog((ScannerFragment) host).requireView() : ((DialogFragment) host).requireView();
        root.findViewById(id).performClick();
        Screens.await(() -> true);
    }

    private static SettingsDialogFragment _settings(ScannerFragment f) throws InterruptedException {
        // Calls the menu handler directly with a RoboMenuItem, with no inflated menu involved.
        f.onMenuItemSelected(new RoboMenuItem(R.id.action_show_checkin_settings));
        Screens.await(() -> true);
        // Takes the last SettingsDialogFragment if several were added; get() fails the test if
        // none is there.
        return (SettingsDialogFragment) f.getChildFragmentManager().getFragments().stream().filter(x -> x instanceof SettingsDialogFragment).reduce((a, b) -> b).get();
    }

    /** The controller's last posted state is a reload's: no scan's state can be overwritten by it. */
    private static boolean _updated() {
        return Controller.get(ScannerController.class).getState().getValue() == Controller.ViewState.UPDATED;
    }

    /** "Scanned:" shows the stand-in server's count. */
    private static boolean _counted(ScannerFragment f) {
        try {
            // Compares the shown text with the server's scanned count for event "101"; failures
            // become AssertionError so the check can run inside await's lambda.
            return ((TextView) f.requireView().findViewById(R.id.tv_scanned)).getText().toString().equals(String.valueOf(ScanProvider.getInstance().getGuestCount("101").get().scanned));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ScanResultDialogFragment _dialog(ScannerFragment f) {
        // Null when no result dialog has been added yet, which _scan relies on for its first scan.
        return (ScanResultDialogFragment) f.getChildFragmentManager().getFragments().stream().filter(x -> x instanceof ScanResultDialogFragment).reduce((a, b) -> b).orElse(null);
    }

    private static String _result(ScannerFragment f) {
        return ((TextView) _dialog(f).requireView().findViewById(R.id.tv_title)).getText().toString();
    }

    /** The stand-in server's scans remaining for a ticket or pass of Spring Concert. */
    private static int _remaining(long id) {
        try {
            var server = EventProvider.getInstance();
            // Tickets of event 101 and the passes are joined into one list; -1 means the id is in
            // neither.
            var all = server.getGuests(101, 0).get().tickets;
            all.addAll(server.getPasses(0).get().passes);
            return all.stream().filter(t -> t.id == id).findFirst().map(t -> t.remainingScans).orElse(-1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
