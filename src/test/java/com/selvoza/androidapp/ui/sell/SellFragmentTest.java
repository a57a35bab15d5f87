/*
 * Drives the sell screen end to end under Robolectric. Each test logs in and opens an event's sell
 * screen through open, then fills the cart with SellPage. It taps payment buttons through _tap and
 * submits with process, which lets SellPage answer the app's executeOrder call and waits for the
 * order-complete dialog. Results are checked on screen and against the server's own records,
 * through order for the order list and _checkedIn for the guest list. Helpers read the sale's
 * state from the SellController that Controller.get returns.
 */
package com.selvoza.androidapp.ui.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.controllers.SellController;
import com.selvoza.androidapp.models.Order;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.OrderProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SellFragmentTest {
    @Test
    public void cashSaleOfTwoTicketTypesShowsTheChangeAndCompletesAtTheServer() throws Exception {
        // The try-with-resources closes the activity controller when the block ends. Tab 0 and the
        // menu label are passed through open to reach the sell screen.
        try (var main = open("Spring Concert", 0, "Sell Tickets")) {
            SellFragment f = (SellFragment) Screens.shown(main.get());
            SellPage page = new SellPage(f);
            // Each add posts the cart to the page's /calculate and hands the answer to the
            // fragment, so the two adds leave 2 of one type and 1 of the other.
            page.add("ga", 2);
            page.add("vip", 1);
            _tap(f, R.id.btn_cash);
            _tap(f, R.id.btn_keypad);
            // With only the keys 1 and 1 entered, Process Order is still disabled.
            _tap(f, R.id.btn1b, R.id.btn1b);
            assertTrue(!f.requireView().findViewById(R.id.btn_process_order).isEnabled());
            // The keys 1, 1, 5 and 00 build the tendered amount shown as $115.00.
            _tap(f, R.id.btn5b, R.id.btn00);
            assertEquals("$115.00", text(f.requireView(), R.id.tv_cash_amount));
            // The change is tendered minus total: 115.00 − 114.50 = 0.50, and the server's total
            // is checked below.
            assertEquals("$0.50", text(f.requireView(), R.id.tv_action_change));
            POSOrder sold = process(f, page);
            assertEquals("114.50", order(sold.orderId).order_total);
            // One ticket per unit sold: 2 + 1 = 3.
            assertEquals(3, sold.tickets.size());
        }
    }

    @Test
    public void productSaleCompletesAtTheServer() throws Exception {
        try (var main = open("Spring Concert", 0, "Sell Products")) {
            SellFragment f = (SellFragment) Screens.shown(main.get());
            SellPage page = new SellPage(f);
            page.add("shirt", 1);
            page.add("water", 2);
            _tap(f, R.id.btn_cash);
            _tap(f, R.id.btn_total);
            POSOrder sold = process(f, page);
            // One shirt plus two waters gives 3 items in the subtotal label.
            assertEquals("Subtotal (3 items)", text(f.requireView(), R.id.tv_subtotal));
            assertEquals("28.08", order(sold.orderId).order_total);
            // A product-only sale produces no tickets.
            assertTrue(sold.tickets.isEmpty());
        }
    }

    @Test
    public void emailAndTextReceiptsRefuseBadAddressesAndReachTheServer() throws Exception {
        try (var main = open("Comedy Night", 0, "Sell Tickets")) {
            SellFragment f = (SellFragment) Screens.shown(main.get());
            SellPage page = new SellPage(f);
            page.add("ga", 1);
            _tap(f, R.id.btn_cash);
            _tap(f, R.id.btn_20);
            POSOrder sold = process(f, page);
            View done = completeDialog(f).requireView();

            // An address with nothing after the @ is refused with the message, and _send cancels
            // that dialog. The next call passes null, so that address must be accepted and the
            // dialog must close by itself.
            _send(f, done, R.id.btn_email, "ada@", "Enter a valid email address.");
            _send(f, done, R.id.btn_email, "ada.new@mail.example", null);
            Screens.await(() -> text(done, R.id.tv_message).equals("Tickets have been sent to ada.new@mail.example."));
            // A 7-digit number is refused, while the 10-digit one that follows is accepted.
            _send(f, done, R.id.btn_text, "555-0123", "Enter a 10-digit phone number.");
            _send(f, done, R.id.btn_text, "5550001234", null);
            Screens.await(() -> text(done, R.id.tv_message).equals("Tickets have been sent to 5550001234."));

            // Both receipts were stored on the server's copy of the order, not only shown on
            // screen.
            Order atServer = order(sold.orderId);
            assertEquals("ada.new@mail.example", atServer.email);
            assertEquals("5550001234", atServer.phone);

            // the activity made again (a configuration change) with both dialogs open: they close
            done.findViewById(R.id.btn_text).performClick();
            // The text button tapped just before leaves the send dialog open over the
            // order-complete dialog while the activity is recreated.
            main.recreate();
            Screens.await(() -> true);
            SellFragment again = (SellFragment) Screens.shown(main.get());
            // After recreation, neither the order-complete dialog nor any send dialog is left in
            // the fragment managers.
            assertEquals(null, completeDialog(again));
            assertTrue(again.getParentFragmentManager().getFragments().stream().noneMatch(d -> d instanceof SendReceiptDialogFragment));
        }
        // a pass sale shows Done only once its tickets are sent
        try (var main = open("Season Pass 2027", 1, "Sell Passes")) {
            SellFragment f = (SellFragment) Screens.shown(main.get());
            _sellPasses(f, 1);
            View done = completeDialog(f).requireView();
            // The client domain is saved here so that it can be restored after the failing send.
            var user = Application.getInstance().getUser_2();
            String domain = user.clientDomain;
            user.clientDomain = "unreachable.example"; // the box office out of reach
            _send(f, done, R.id.btn_email, "ada@mail.example", null);
            Screens.await(() -> text(done, R.id.tv_message).equals("Could not verify ticket online. Check data connection."));
            // While the send has failed, the Done button stays hidden.
            assertEquals(View.GONE, done.findViewById(R.id.btn_no_receipt).getVisibility());
            user.clientDomain = domain;
            // The same address is sent again with the domain restored, and this time the Done
            // button appears.
            _send(f, done, R.id.btn_email, "ada@mail.example", null);
            Screens.await(() -> done.findViewById(R.id.btn_no_receipt).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void autoCheckInChecksInEverySoldTicketButNoPass() throws Exception {
        try (var main = open("Spring Concert", 0, "Sell Tickets")) {
            SellFragment f = (SellFragment) Screens.shown(main.get());
            // The tick is set in the settings dialog and the dialog is dismissed before the cart
            // is filled, so the sale runs with auto check-in on.
            DialogFragment settings = settings(f);
            ((CheckBox) settings.requireView().findViewById(R.id.cb_auto_checkin)).setChecked(true);
            settings.dismiss();
            SellPage page = new SellPage(f);
            page.add("ga", 3);
            _tap(f, R.id.btn_cash);
            _tap(f, R.id.btn_50, R.id.btn_50);
            POSOrder sold = process(f, page);
            assertEquals("Customer has been checked in to the event.", text(completeDialog(f).requireView(), R.id.tv_message));

            // All three tickets sold must show as scanned in the guest list of the event with id
            // 101.
            assertEquals(3, _checkedIn(101, sold));
        }
        // the box stays ticked, but a pass event hides it and its passes are not checked in
        try (var main = Screens.openEvent("Season Pass 2027", 1)) {
            // No new login: the session from the first block is still in use.
            Screens.tapMenu(main.get(), "Sell Passes");
            Screens.await(() -> _controller().getState().getValue() == SellController.POSState.INITIALIZED);
            SellFragment f = (SellFragment) Screens.shown(main.get());
            POSOrder sold = _sellPasses(f, 2);
            // Two passes are sold and none of them appears as scanned in the guest list of the
            // event with id 104.
            assertEquals(0, _checkedIn(104, sold));
        }
    }

    /**
     * Counts the sold tickets that the server lists as scanned for the given event.
     */
    private static int _checkedIn(int event, POSOrder sold) throws Exception {
        int checkedIn = 0;
        for (Ticket t : EventProvider.getInstance().getGuests(event, 0).get().tickets) {
            // The sold tickets carry string ids and the guest tickets carry numeric ones, so each
            // guest id goes through String.valueOf before the match. Only scanned matches add to
            // the count.
            for (POSOrder.Ticket s : sold.tickets) if (s.id.equals(String.valueOf(t.id)) && t.scanned) checkedIn++;
        }
        return checkedIn;
    }

    @Test
    public void cashOnASeasonPassNotesThatPassesAreInvoiced() throws Exception {
        try (var main = open("Season Pass 2027", 1, "Sell Passes")) {
            SellFragment f = (SellFragment) Screens.shown(main.get());
            new SellPage(f).add("pass", 1);
            _tap(f, R.id.btn_cash);
            Dialog note = ShadowDialog.getLatestDialog();
            // The note is an alert dialog, so its text is read from android.R.id.message in its
            // decor view.
            assertEquals(f.getString(R.string.pos_cash_invoice_passes), text(note.getWindow().getDecorView(), android.R.id.message));
        }
    }

    /** Logs in as the box office, opens the event and its sell screen, and waits for the page to load. */
    public static ActivityController<MainActivity> open(String event, int tab, String menu) throws Exception {
        // Logging in on every open keeps each test independent of the session an earlier test left
        // behind.
        Screens.logIn("boxoffice", "box-pass-1");
        ActivityController<MainActivity> main = Screens.openEvent(event, tab);
        Screens.tapMenu(main.get(), menu);
        // Waiting for INITIALIZED ensures the page has loaded before callers start adding items.
        Screens.await(() -> _controller().getState().getValue() == SellController.POSState.INITIALIZED);
        return main;
    }

    /** Opens the sell screen's settings (the toolbar's settings item). */
    static DialogFragment settings(SellFragment f) throws InterruptedException {
        // The menu handler is called directly with a RoboMenuItem carrying the settings id,
        // instead of going through the toolbar.
        f.onMenuItemSelected(new RoboMenuItem(R.id.mnu_settings_sell));
        Screens.await(() -> true);
        // This expects the settings dialog to be the fragment's first child.
        return (DialogFragment) f.getChildFragmentManager().getFragments().get(0);
    }

    /** Taps Process Order, plays the page's answer, and waits for the order-complete dialog. */
    public static POSOrder process(SellFragment f, SellPage page) throws Exception {
        _tap(f, R.id.btn_process_order);
        // answerApp does nothing unless the last script the app gave the WebView calls
        // executeOrder.
        page.answerApp();
        Screens.await(() -> completeDialog(f) != null);
        // The controller's order carries the orderId and tickets that the tests check.
        return _controller().order;
    }

    /** Sells passes for cash on the Sell Passes screen, past the invoice note, and waits for the order-complete dialog. */
    private static POSOrder _sellPasses(SellFragment f, int count) throws Exception {
        SellPage page = new SellPage(f);
        page.add("pass", count);
        _tap(f, R.id.btn_cash);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // the invoice note's Continue
        _tap(f, R.id.btn_total);
        return process(f, page);
    }

    /** Taps a receipt button of the order-complete dialog, types the address and taps Send. */
    private void _send(SellFragment f, View done, int button, String address, String refusal) throws Exception {
        done.findViewById(button).performClick();
        Screens.await(() -> true);
        // The send dialog is shown in the parent fragment manager, so it is looked up there by its
        // tag.
        DialogFragment send = (DialogFragment) f.getParentFragmentManager().findFragmentByTag("");
        ((EditText) send.requireView().findViewById(R.id.edt_input)).setText(address);
        send.requireView().findViewById(R.id.btn_send_ticket).performClick();
        // A non-null refusal means the address must be rejected: the error text is checked and the
        // dialog is cancelled by hand.
        if (refusal != null) {
            assertEquals(refusal, text(send.requireView(), R.id.tv_error_msg));
            send.requireView().findViewById(R.id.btn_cancel).performClick();
        }
        // Both paths end only once the send dialog is gone.
        Screens.await(() -> send.getDialog() == null);
    }

    private static SellController _controller() {
        return Controller.get(SellController.class);
    }

    static OrderCompleteDialogFragment completeDialog(SellFragment f) {
        // Returns the first order-complete dialog among the fragment's children, or null when none
        // is shown; the awaits rely on that null.
        for (Fragment d : f.getChildFragmentManager().getFragments()) if (d instanceof OrderCompleteDialogFragment) return (OrderCompleteDialogFragment) d;
        return null;
    }

    /** The order of the current event as the box office lists it. */
    static Order order(String id) throws Exception {
        // Only the current event's orders are searched, and null comes back when the id is not
        // among them.
        for (Order o : OrderProvider.getInstance().getOrders(String.valueOf(EventProvider.getInstance().getId())).get()) if (o.id.equals(id)) return o;
        return null;
    }

    private static void _tap(SellFragment f, int... ids) throws InterruptedException {
        for (int id : ids) {
            f.requireView().findViewById(id).performClick();
            // Every tap is followed by an await whose condition is already true, so each click
            // gets one pass of Screens.await before the next.
            Screens.await(() -> true);
        }
    }

    static String text(View root, int id) {
        // The cast requires the view with that id to be a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
