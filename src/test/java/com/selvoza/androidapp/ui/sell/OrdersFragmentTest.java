/*
 * Tests the Order History screen opened from the sell screen's settings for Spring Concert:
 * searching its list, a load that fails on a session token the server rejects, and an order's
 * receipt with printing and resending by text. SellFragmentTest.open returns a closable activity
 * controller, used in try-with-resources so each test shuts its activity. _orderHistory opens the
 * screen and waits until the ListView has an adapter. _ids reads the Order ids from that adapter,
 * so rows not yet drawn still count.
 */
package com.selvoza.androidapp.ui.sell;

import static com.selvoza.androidapp.ui.sell.SellFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.OrdersController;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.providers.OrderProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OrdersFragmentTest {

    @Test
    public void searchNarrowsTheOrdersNoMatchEmptiesTheListAndAFailedLoadLeavesTheScreenOpen() throws Exception {
        try (var main = SellFragmentTest.open("Spring Concert", 0, "Sell Tickets")) {
            ListView list = _orderHistory(main.get());
            EditText search = main.get().findViewById(R.id.edt_search);
            search.setText("lee");
            // Search narrows the list to a single order; text matching nothing leaves it empty.
            Screens.await(() -> _ids(list).equals(List.of("9001")));
            search.setText("zzz");
            Screens.await(() -> _ids(list).isEmpty());

            Application.getInstance().getUser_2().token = "ended"; // a session the box office no longer knows
            // Leaving and reopening the screen forces a fresh load with the changed token.
            main.get().getOnBackPressedDispatcher().onBackPressed();
            SellFragmentTest.settings((SellFragment) Screens.shown(main.get())).requireView().findViewById(R.id.btn_order_history).performClick();
            Screens.await(() -> Controller.get(OrdersController.class).getState().getValue() == Controller.ViewState.ERROR);
            // The loading overlay must be gone after the failure, or it would cover the screen.
            assertEquals(View.GONE, main.get().findViewById(R.id.fl_loading).getVisibility());
        }
    }

    @Test
    public void anOrdersReceiptListsItsLinesPrintsItsCardAndIsResentByText() throws Exception {
        try (var main = SellFragmentTest.open("Spring Concert", 0, "Sell Tickets")) {
            // The printer's received list is taken before printing; its last entry is read after
            // the print tap.
            List<String> printed = Application.getInstance().getBoca().received();
            Application.getInstance().getBoca().OpenSessionWIFI("192.168.1.50", null);
            // The receipt prints to the app's set printer, so a session to that address is opened
            // and it is made the printer.
            Application.getInstance().setPrinter("Box Office 2", "192.168.1.50", "WIFI");
            ListView list = _orderHistory(main.get());
            int row = _ids(list).indexOf("9002");
            // The row index serves as both position and id; the view may be null for this click.
            list.performItemClick(null, row, row);
            Screens.await(() -> ShadowDialog.getLatestDialog() != null);
            View receipt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Order 9002 Receipt", text(receipt, R.id.tv_order_header));
            String lines = text(receipt, R.id.tv_message);
            assertTrue(lines, lines.contains("1x VIP") && lines.contains("1x T-Shirt") && lines.contains("$83.10")
                    && lines.contains("Paid by Credit Card, VISA ****4242"));
            receipt.findViewById(R.id.btn_print_receipt).performClick();
            // The printed job carries the card's masked number, chip type and AID.
            assertTrue(printed.get(printed.size() - 1).contains("<RC320,550>VISA XXXXXXXXXXXX4242<RC340,550>Chip Card: Visa Credit<RC360,550>AID: A0000000031010"));

            receipt.findViewById(R.id.btn_text).performClick();
            Screens.await(() -> true);
            // The send dialog is found by its empty tag in the shown fragment's manager.
            DialogFragment send = (DialogFragment) Screens.shown(main.get()).getParentFragmentManager().findFragmentByTag("");
            ((EditText) send.requireView().findViewById(R.id.edt_input)).setText("5550009002");
            send.requireView().findViewById(R.id.btn_send_ticket).performClick();
            Screens.await(() -> "Ticket Sent".equals(ShadowToast.getTextOfLatestToast()));
            // The typed number is checked on the order as the server returns it.
            for (Order o : OrderProvider.getInstance().getOrders("101").get()) if (o.id.equals("9002")) assertEquals("5550009002", o.phone);

            main.get().getOnBackPressedDispatcher().onBackPressed(); // leaves Order History, then opens it again
            _orderHistory(main.get());
            // Reopening Order History must not show the earlier receipt again.
            assertTrue("a receipt popped up", !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** Opens Order History from the sell screen's settings and waits for its list. */
    private static ListView _orderHistory(MainActivity main) throws InterruptedException {
        DialogFragment settings = SellFragmentTest.settings((SellFragment) Screens.shown(main));
        settings.requireView().findViewById(R.id.btn_order_history).performClick();
        Screens.await(() -> main.findViewById(R.id.lv_order_list) != null && ((ListView) main.findViewById(R.id.lv_order_list)).getAdapter() != null);
        return main.findViewById(R.id.lv_order_list);
    }

    /**
     * Reads each Order from the adapter in list order and collects its id.
     */
    private static List<String> _ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Order) list.getAdapter().getItem(i)).id);
        return ids;
    }
}
