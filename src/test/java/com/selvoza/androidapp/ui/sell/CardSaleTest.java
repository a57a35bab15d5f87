package com.selvoza.androidapp.ui.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elvevo.core.admin.AndroidTerminal;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.controllers.SellController;
import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.CardReaderUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Card sales on each reader: the cart through the sell page, the reader through the reader dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CardSaleTest {
    private static ActivityController<MainActivity> _main;

    @Test
    public void stripeSaleCompletesAtTheServer() throws Exception {
        assertEquals("complete visa 4242", sale("Spring Concert", 2, null));
    }

    @Test
    public void paxSaleCompletesAtTheServer() throws Exception {
        assertEquals("complete VISA 0010", sale("Jazz Brunch", 1, "192.0.2.7"));
    }

    @Test
    public void bbposSaleCompletesAtTheServer() throws Exception {
        assertEquals("complete VISA 0010", sale("Comedy Night", 3, "WP3-0001"));
    }

    @Test
    public void bbposSaleOverTheLimitIsDeclinedAndEachPaymentScreenCanBeCanceled() throws Exception {
        assertEquals("pending", sale("Comedy Night", 30, "WP3-0001"));
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.btn_terminal_cancel).performClick();
        Screens.awaitWithClock(() -> !pay.isShowing());
        SellFragment sell = (SellFragment) Screens.shown((MainActivity) pay.getOwnerActivity());
        SellPage page = new SellPage(sell);
        page.add("ga", 30);
        assertEquals("pending", _pay(sell, page)); // declined again: the activity made again (a configuration change) closes it
        _main.recreate();
        Screens.awaitWithClock(() -> Controller.get(SellController.class).getState().getValue() == SellController.POSState.INITIALIZED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the reader's own wait after a cancel, as the user's
        sell = (SellFragment) Screens.shown(_main.get());
        assertTrue(sell.getParentFragmentManager().getFragments().stream().noneMatch(d -> d instanceof CardPaymentFragment));
        page = new SellPage(sell);
        page.add("ga", 30);
        assertEquals("pending", _pay(sell, page)); // and again: Back asks, and Yes leaves the screen
        Dialog next = ShadowDialog.getLatestDialog();
        next.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.awaitWithClock(() -> !next.isShowing());
    }

    @Test
    public void registeredReaderIsFoundOnTheInternet() throws Exception {
        CardReaderDialogFragment dialog = CardReaderDialogTest.readers(_sell("Spring Concert"));
        RecyclerView list = dialog.requireView().findViewById(R.id.rv_readers);
        dialog.requireView().findViewById(R.id.btn_wifi).performClick();
        Screens.awaitWithClock(() -> _listed(list).equals("[WSC513105011295]"));
        dialog.requireView().findViewById(R.id.tv_add).performClick();
        _enter("quiet-blue-river");
        Screens.awaitWithClock(() -> _listed(list).matches("\\[WSC513105011295, WSC5\\d{11}]"));
    }

    /**
     * Sells qty "ga" tickets by card on the event; reader is a PAX IP address, a paired BBPOS
     * name, or null for the Stripe reader found over Bluetooth. Answers the order's status, card
     * name and last four digits at the server.
     */
    private static String sale(String event, int qty, String reader) throws Exception {
        SellFragment sell = _sell(event);
        SellPage page = new SellPage(sell);
        page.add("ga", qty);
        CardReaderDialogFragment dialog = CardReaderDialogTest.readers(sell);
        if (reader == null) {
            // Bluetooth discovery lists the Stripe reader in range
        } else if (reader.startsWith("WP")) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            var device = adapter.getRemoteDevice("00:0B:CE:00:00:01");
            shadowOf(device).setName(reader);
            shadowOf(adapter).setBondedDevices(java.util.Set.of(device));
            Screens.awaitWithClock(() -> AndroidTerminal.getInstance().getSettings() != null); // the reader SDK has its gateway settings
            dialog.requireView().findViewById(R.id.btn_bbpos).performClick();
        } else {
            dialog.requireView().findViewById(R.id.btn_wifi).performClick();
            dialog.requireView().findViewById(R.id.tv_add).performClick();
            _enter(reader);
        }
        RecyclerView list = dialog.requireView().findViewById(R.id.rv_readers);
        if (reader == null || reader.startsWith("WP")) {
            Screens.awaitWithClock(() -> list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
        }
        Screens.awaitWithClock(() -> CardReaderUtil.getInstance().getStatus() == CardReaderUtil.Status.CONNECTED);
        dialog.dismiss();
        return _pay(sell, page);
    }

    /** Pays the sell screen's cart by card; answers as sale does. */
    private static String _pay(SellFragment sell, SellPage page) throws Exception {
        sell.requireView().findViewById(R.id.btn_card).performClick();
        Screens.await(() -> sell.requireView().findViewById(R.id.btn_process_order).isEnabled());
        sell.requireView().findViewById(R.id.btn_process_order).performClick();
        page.answerApp();
        String[] status = new String[1];
        Screens.awaitWithClock(() -> !(status[0] = _status(CardReaderUtil.orderId)).startsWith("pending") || _declined());
        return status[0];
    }

    /** The sell screen of the event, with the reader permissions granted and location on. */
    private static SellFragment _sell(String event) throws Exception {
        _main = SellFragmentTest.open(event, 0, "Sell Tickets");
        MainActivity activity = _main.get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return (SellFragment) Screens.shown(activity);
    }

    /** Types into the add-reader dialog (a code or an IP address) and taps CONNECT. */
    private static void _enter(String text) {
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et)).setText(text);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String _listed(RecyclerView list) {
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            serials.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_serial)).getText().toString().replace("Serial: ", ""));
        }
        return serials.toString();
    }

    /** Whether the card payment screen shows the sale declined. */
    private static boolean _declined() {
        var d = ShadowDialog.getLatestDialog();
        TextView status = d == null ? null : d.findViewById(R.id.tv_reader_status);
        return status != null && "Declined".contentEquals(status.getText());
    }

    /** The order's status, card name and last four digits in the box office's order list. */
    private static String _status(String orderId) {
        try {
            Order order = SellFragmentTest.order(orderId);
            return order == null ? "missing" : (order.status + " " + order.instrument_id.replace(" ****", " ")).trim();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
