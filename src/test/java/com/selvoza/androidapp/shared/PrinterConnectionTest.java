/*
 * Tests which printer Application counts as connected after a printer is picked through
 * PrinterConnection, and how the printer list is built. setUp builds a plain activity, a menu from
 * R.menu.fragment_pos whose printer item icon follows the connection, and a PrinterConnection
 * whose listener stores the reported state in _connected; the dialog is shown before each test.
 * Connect calls finish on the main looper, so each test idles it for 300 ms before checking.
 */
package com.selvoza.androidapp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.selvoza.androidapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

/**
 * Choosing a printer in the printer list: which printer the app then counts as connected.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {

    private AppCompatActivity _activity;
    private Menu _menu;
    private PrinterConnection _connection;
    /**
     * Last value the listener reported; it stays false until a connection reports.
     */
    private boolean _connected;

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PopupMenu popup = new PopupMenu(_activity, new View(_activity));
        popup.inflate(R.menu.fragment_pos);
        _menu = popup.getMenu();
        _connection = new PrinterConnection(_activity, new View(_activity), 0, _menu, Color.BLACK);
        // The listener is set before any connect call so that the outcome reaches _connected.
        _connection.setListener(connected -> _connected = connected);
        _connection.showDialog();
    }

    @Test
    public void networkBocaBecomesTheConnectedPrinterAndPrintsTheTestPage() {
        _connection.connectBoca(_boca("192.168.1.50"));
        // Idling 300 ms of looper time lets the connection's delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Application app = Application.getInstance();
        assertTrue(_connected);
        assertTrue(app.isBocaPrinterConnected());
        assertEquals("Front desk", app.getPrinterName());
        assertEquals("192.168.1.50", app.getPrinterAddress());
        // The printer settings icon is checked by the drawable resource it was made from: the
        // print icon when connected, print disabled otherwise.
        assertEquals(R.drawable.ic_print_24, shadowOf(_menu.findItem(R.id.mnu_printer_settings).getIcon()).getCreatedFromResId());

        // the test page goes to the Boca saved under the name the user typed
        _connection.printSample();
        // The test page is expected to reach the printer returned by getBoca with text ending in
        // "<p>".
        assertTrue(app.getBoca().received().get(0).endsWith("<p>"));
    }

    @Test
    public void bocaAtAMalformedAddressIsNotConnected() {
        // An address with only three parts is expected to fail: no printer name is kept and a
        // toast is shown.
        _connection.connectBoca(_boca("192.168.1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertFalse(Application.getInstance().isBocaPrinterConnected());
        assertNull(Application.getInstance().getPrinterName());
        assertEquals("Could not connect to printer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starPrinterThatDoesNotAnswerReplacesTheBocaWithNone() {
        _connection.connectBoca(_boca("192.168.1.50"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Connecting a Bluetooth printer that does not answer, after the network one, leaves
        // neither printer counted as connected.
        _connection.connectStar(new PrinterConnection.Printer("SM-T300i", "00:11:62:AA:BB:CC", "Star Micronics", "N/A", "BT:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Application app = Application.getInstance();
        assertFalse(app.isStarConnected);
        assertFalse(app.isBocaPrinterConnected());
        assertNull(app.getPrinterName());
        assertEquals(R.drawable.ic_print_disabled_24, shadowOf(_menu.findItem(R.id.mnu_printer_settings).getIcon()).getCreatedFromResId());
    }

    /** A paired device whose name is not known yet is left out; without Bluetooth, network printers are still listed and added. */
    @Test
    public void unnamedPairedDeviceIsSkippedAndWithoutBluetoothNetworkPrintersStillListAndAdd() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two devices are paired but only the first gets a name, so the listing is expected to
        // hold just that one, and _listed checks the count.
        BluetoothDevice star = adapter.getRemoteDevice("00:11:62:AA:BB:CC");
        shadowOf(star).setName("Star Micronics");
        shadowOf(adapter).setBondedDevices(Set.of(star, adapter.getRemoteDevice("00:11:62:AA:BB:DD")));
        _connection.listPrinter();
        assertEquals("Star Micronics", _listed(0));

        // From here Bluetooth is reported as unsupported, and a new PrinterConnection is built,
        // because the first was made while it was supported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PrinterConnection noBluetooth = new PrinterConnection(_activity, new View(_activity), 0, _menu, Color.BLACK);
        noBluetooth.showDialog();
        noBluetooth.showAddPrinterDialog();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et)).setText("Front desk");
        ((EditText) add.findViewById(R.id.et2)).setText("192.168.1.50");
        // Pressing OK saves the typed name and address.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A third PrinterConnection shows the list again, so the printer must come from where the
        // add stored it, not from the instance that added it.
        new PrinterConnection(_activity, new View(_activity), 0, _menu, Color.BLACK).showDialog();
        assertEquals("Front desk", _listed(0));
    }

    /** The name of the printer at this row of the list last shown. */
    private static String _listed(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_printers);
        // Checking the count first makes a list with extra or missing rows fail here instead of
        // returning a wrong row.
        assertEquals(row + 1, list.getAdapter().getCount());
        return ((PrinterConnection.Printer) list.getAdapter().getItem(row)).getName();
    }

    private static PrinterConnection.Printer _boca(String address) {
        // The third argument is the name the tests expect back from getPrinterName and from the
        // list.
        return new PrinterConnection.Printer("Boca Manufacturing", address, "Front desk", "N/A", "WIFI");
    }
}
