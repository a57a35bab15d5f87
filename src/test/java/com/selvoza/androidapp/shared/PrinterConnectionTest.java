package com.selvoza.androidapp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.selvoza.androidapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Choosing a printer in the printer list: which printer the app then counts as connected.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {

    private Menu _menu;
    private PrinterConnection _connection;
    private boolean _connected;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PopupMenu popup = new PopupMenu(activity, new View(activity));
        popup.inflate(R.menu.fragment_pos);
        _menu = popup.getMenu();
        _connection = new PrinterConnection(activity, new View(activity), 0, _menu, Color.BLACK);
        _connection.setListener(connected -> _connected = connected);
        _connection.showDialog();
    }

    @Test
    public void networkBocaBecomesTheConnectedPrinterAndPrintsTheTestPage() {
        _connection.connectBoca(_boca("192.168.1.50"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Application app = Application.getInstance();
        assertTrue(_connected);
        assertTrue(app.isBocaPrinterConnected());
        assertEquals("Front desk", app.getPrinterName());
        assertEquals("192.168.1.50", app.getPrinterAddress());
        assertEquals(R.drawable.ic_print_24, shadowOf(_menu.findItem(R.id.mnu_printer_settings).getIcon()).getCreatedFromResId());

        // the test page goes to the Boca saved under the name the user typed
        _connection.printSample();
        assertTrue(app.getBoca().received().get(0).endsWith("<p>"));
    }

    @Test
    public void bocaAtAMalformedAddressIsNotConnected() {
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

        _connection.connectStar(new PrinterConnection.Printer("SM-T300i", "00:11:62:AA:BB:CC", "Star Micronics", "N/A", "BT:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Application app = Application.getInstance();
        assertFalse(app.isStarConnected);
        assertFalse(app.isBocaPrinterConnected());
        assertNull(app.getPrinterName());
        assertEquals(R.drawable.ic_print_disabled_24, shadowOf(_menu.findItem(R.id.mnu_printer_settings).getIcon()).getCreatedFromResId());
    }

    private static PrinterConnection.Printer _boca(String address) {
        return new PrinterConnection.Printer("Boca Manufacturing", address, "Front desk", "N/A", "WIFI");
    }
}
