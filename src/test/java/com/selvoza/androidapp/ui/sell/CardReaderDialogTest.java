/*
 * Opens the sell screen of an event as the boxoffice user and uses its card-reader dialog to find,
 * connect and disconnect one reader of each kind: one found by Bluetooth search, one added by IP
 * address and one taken from the paired Bluetooth devices. logIn runs before each test and grants
 * the location and Bluetooth permissions before any screen opens. _main keeps the activity so
 * _readers and _switchTo act on whatever sell screen is showing. The dialog's state is read back
 * from its toolbar menu and the first row of its RecyclerView.
 */
package com.selvoza.androidapp.ui.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvevo.core.admin.AndroidTerminal;
import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.ui.events.EventsFragment;
import com.selvoza.androidapp.utils.CardReaderUtil;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The sell screen's card-reader dialog: finding, connecting and leaving a reader of each kind. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CardReaderDialogTest {
    /**
     * Set by _sell and kept through _switchTo, which goes back and forward in the same activity.
     */
    private MainActivity _main;

    @Before
    public void logIn() throws Exception {
        Screens.logIn("boxoffice", "box-pass-1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * The dialog is opened and closed once before the one the test uses, with an empty cart.
     */
    @Test
    public void stripeReaderFoundConnectedAndDisconnected() throws Exception {
        _sell("Spring Concert");
        _close(_readers()); // nothing in the cart yet
        CardReaderDialogFragment readers = _readers();
        // Search must list exactly one reader before its row is tapped.
        Screens.awaitWithClock(() -> _rows(readers).getChildCount() == 1);
        _assertRow(readers, "STRIPE_M2", "Serial: STRM26138003459");
        // Tapping the row starts the connection; _connected then waits for the Disconnect item and
        // the row's connected mark.
        _rows(readers).getChildAt(0).performClick();
        Screens.awaitWithClock(() -> _connected(readers));
        _disconnect(readers);
    }

    @Test
    public void paxByIpAfterAStripeEventConnectsAndSettles() throws Exception {
        _sell("Spring Concert");
        _close(_readers());
        _switchTo("Jazz Brunch");
        CardReaderDialogFragment readers = _readers();
        // The Wi-Fi button turns the add action into ADD WIFI READER, which asks for an IP
        // address.
        readers.requireView().findViewById(R.id.btn_wifi).performClick();
        TextView add = readers.requireView().findViewById(R.id.tv_add);
        assertEquals("ADD WIFI READER", add.getText().toString());
        add.performClick();
        Screens.awaitWithClock(() -> true);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("IP Address", ((TextInputLayout) input.findViewById(R.id.til)).getHint().toString());
        ((TextView) input.findViewById(R.id.et)).setText("192.0.2.10");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The awaited condition needs both the connection and a row, so the row appears without a
        // new search.
        Screens.awaitWithClock(() -> _connected(readers) && _rows(readers).getChildCount() == 1); // the row shows at once
        // No refresh spinner may remain once the IP connection has settled.
        assertFalse(((SwipeRefreshLayout) readers.requireView().findViewById(R.id.swipe)).isRefreshing());
        _assertRow(readers, "D190 SN: 53", "IP: 192.0.2.10");
        _disconnect(readers);
    }

    @Test
    public void pairedBbposFoundConnectedAndLeftWithItsEvent() throws Exception {
        // One named device is bonded on the shadow adapter so the paired list has exactly that
        // reader.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:0B:CE:52:57:32");
        shadowOf(reader).setName("WP3-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        _sell("Comedy Night");
        CardReaderDialogFragment readers = _readers();
        // The paired-reader button is tapped only after this, so its list is built with the
        // settings in place.
        Screens.awaitWithClock(() -> AndroidTerminal.getInstance().getSettings() != null); // the reader SDK has its gateway settings
        readers.requireView().findViewById(R.id.btn_bbpos).performClick();
        Screens.awaitWithClock(() -> _rows(readers).getChildCount() == 1);
        _assertRow(readers, "Bluefin BBPOS", "Serial: WP3-0001");
        _rows(readers).getChildAt(0).performClick();
        Screens.awaitWithClock(() -> _connected(readers));
        // After the dialog is closed and another event's sell screen is opened, no reader may stay
        // connected.
        _close(readers);
        _switchTo("Jazz Brunch");
        assertEquals(CardReaderUtil.Status.NOT_CONNECTED, CardReaderUtil.getInstance().getStatus());
        assertNull(CardReaderUtil.getInstance().getConnectedReader());
    }

    private void _sell(String event) throws Exception {
        _main = Screens.openEvent(event).get();
        Screens.tapMenu(_main, "Sell Tickets");
    }

    /** Back to the events list, then the event and its Sell Tickets. */
    private void _switchTo(String event) throws Exception {
        // Presses Back as often as needed, since the depth of the back stack depends on where the
        // test left off.
        while (!(Screens.shown(_main) instanceof EventsFragment)) {
            _main.getOnBackPressedDispatcher().onBackPressed();
            Screens.awaitWithClock(() -> true);
        }
        Screens.tapEvent(_main, event);
        Screens.tapMenu(_main, "Sell Tickets");
    }

    private CardReaderDialogFragment _readers() throws Exception {
        return readers((SellFragment) Screens.shown(_main));
    }

    /** Taps the sell screen's card-reader icon and answers the reader dialog it opens. */
    static CardReaderDialogFragment readers(SellFragment sell) throws Exception {
        // Clicks the menu item through the activity's shadow, as a tap on the toolbar icon would.
        shadowOf(sell.requireActivity()).clickMenuItem(R.id.mnu_card_settings);
        // A one-element array lets the lambda store the fragment it finds, so the lookup and the
        // wait are a single step.
        CardReaderDialogFragment[] dialog = new CardReaderDialogFragment[1];
        // The dialog is added under an empty tag; the lookup stays null until it is attached.
        Screens.awaitWithClock(() -> (dialog[0] = (CardReaderDialogFragment) sell.getChildFragmentManager().findFragmentByTag("")) != null);
        return dialog[0];
    }

    /** Taps the dialog's close icon. */
    private void _close(CardReaderDialogFragment readers) throws Exception {
        Toolbar toolbar = _toolbar(readers);
        // The toolbar's close icon has no id here, so each ImageButton among its children is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        Screens.awaitWithClock(() -> !readers.isAdded());
    }

    private void _disconnect(CardReaderDialogFragment readers) throws Exception {
        _toolbar(readers).getMenu().performIdentifierAction(R.id.mnu_disconnect, 0);
        // Both the util's status and the dialog's view must show the disconnect.
        Screens.awaitWithClock(() -> CardReaderUtil.getInstance().getStatus() == CardReaderUtil.Status.NOT_CONNECTED && !_connected(readers));
    }

    private static Toolbar _toolbar(CardReaderDialogFragment readers) {
        return readers.requireView().findViewById(R.id.toolbar);
    }

    private static RecyclerView _rows(CardReaderDialogFragment readers) {
        return readers.requireView().findViewById(R.id.rv_readers);
    }

    /** The dialog offers Disconnect and marks the listed reader. */
    private static boolean _connected(CardReaderDialogFragment readers) {
        // With an empty list the row is null and only the Disconnect item decides.
        View row = _rows(readers).getChildAt(0);
        return _toolbar(readers).getMenu().findItem(R.id.mnu_disconnect) != null
                && (row == null || row.findViewById(R.id.iv_connected).getVisibility() == View.VISIBLE);
    }

    /** The first row shows the name and the serial line, each with room for its text. */
    private static void _assertRow(CardReaderDialogFragment readers, String name, String serial) {
        View row = _rows(readers).getChildAt(0);
        TextView tvName = row.findViewById(R.id.tv_name), tvSerial = row.findViewById(R.id.tv_serial);
        assertTrue(tvName.getText().toString(), tvName.getText().toString().startsWith(name));
        assertEquals(serial, tvSerial.getText().toString());
        // A width above 0 shows layout gave each text view room, not just that it holds the text.
        assertTrue(tvName.getWidth() > 0 && tvSerial.getWidth() > 0);
    }
}
