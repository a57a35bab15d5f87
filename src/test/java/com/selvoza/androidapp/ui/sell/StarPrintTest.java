/*
 * Pairs a printer, grants the Bluetooth permissions, and opens the sell screen through
 * SellFragmentTest.open. It then connects by tapping the printer's row in the popup printer list
 * and prints a test page from that list's toolbar. A cash sale follows, printed from the
 * order-complete dialog, and the output is checked for the total line and both ticket types. The
 * same order is then found in Order History and printed again. The printed text is checked only
 * past the length it had before the reprint, so the first print cannot satisfy the second check.
 */
package com.selvoza.androidapp.ui.sell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.StarPrinter;
import com.selvoza.androidapp.controllers.SellController;
import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * A paired Star printer connected from the sell screen's printer list prints, through Star's real
 * port, the test page and a sold order's tickets and receipt, after the sale and again from Order
 * History.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StarPrintTest {
    @Test
    public void starPrinterFromTheListPrintsTheSoldOrder() throws Exception {
        // pair returns the printer object whose printed() text every assertion below reads.
        StarPrinter printer = StarPrinter.pair();
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // The permissions are granted before the screen opens, so the printer list's Bluetooth
        // calls are not refused.
        host.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        try (var main = SellFragmentTest.open("Spring Concert", 0, "Sell Tickets")) {
            SellFragment f = (SellFragment) Screens.shown(main.get());
            SellController sell = Controller.get(SellController.class);

            shadowOf(main.get()).clickMenuItem(R.id.mnu_printer_settings);
            // The main looper runs for 200 ms so the printer list popup has time to appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            View list = host.getLatestPopupWindow().getContentView();
            _tapPrinter(list.findViewById(R.id.lv_printers), "Star Micronics");
            ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mnu_test, 0);
            assertTrue(printer.printed().contains("Sample Event"));

            SellPage page = new SellPage(f);
            page.add("ga", 2);
            page.add("vip", 1);
            _tap(f.requireView(), R.id.btn_cash);
            _tap(f.requireView(), R.id.btn_total);
            SellFragmentTest.process(f, page);
            _tap(SellFragmentTest.completeDialog(f).requireView(), R.id.btn_print);

            // The label is left-aligned in 39 columns, followed by a space and the amount
            // right-aligned in 8. For example, "$53.50" is 6 characters, so it gets 2 leading
            // spaces.
            String total = String.format("%-39s %8s\n", "Total", "$" + sell.order.amount_to_charge_formatted);
            // the printer's status ends the print, before the reprint below asks it again
            Screens.await(() -> "Printing complete".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(printer.printed().contains(total));
            assertTrue(printer.printed().contains("(General Admission)"));
            assertTrue(printer.printed().contains("(VIP)"));

            String id = sell.order.orderId;
            SellFragmentTest.completeDialog(f).dismiss();
            // The dialog is dismissed first so that navigation to Order History is not blocked
            // behind it.
            f.navigateToOrders();
            Screens.await(() -> Screens.shown(main.get()) instanceof OrdersFragment);
            ListView orders = Screens.shown(main.get()).requireView().findViewById(R.id.lv_order_list);
            Screens.await(() -> orders.getCount() > 0);
            // Finds the sold order's row by id and clicks it, which opens that order's dialog.
            for (int i = 0; i < orders.getCount(); i++) if (((Order) orders.getItemAtPosition(i)).id.equals(id)) orders.performItemClick(null, i, i);
            Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_print_all) != null);
            // The length of the output so far marks where the reprint begins.
            int sold = printer.printed().length();
            _tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_print_all);
            // The total line must appear again after that mark, so the test proves it came from
            // the reprint.
            Screens.await(() -> printer.printed().indexOf(total, sold) > 0);
        }
    }

    /** Taps the printer list's row of the given name and waits for the connection. */
    private static void _tapPrinter(ListView printers, String name) throws InterruptedException {
        // Rows are filled in asynchronously, so the loop waits until at least one row exists.
        Screens.await(() -> printers.getChildCount() > 0);
        for (int i = 0; i < printers.getChildCount(); i++) {
            View row = printers.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_name)).getText())) {
                // After the matching row is tapped, the wait lasts until the app reports the
                // printer connected. If no row matches, the method returns without connecting.
                printers.performItemClick(row, i, i);
                Screens.await(() -> Application.getInstance().isStarConnected);
                return;
            }
        }
    }

    private static void _tap(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        Screens.await(() -> true);
    }
}
