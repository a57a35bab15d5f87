/*
 * Builds an order of two Adult tickets at 25.00 plus a private box fee of 3.50, with card details.
 * It opens a WiFi session on the app's printer object and prints tickets and receipt through
 * BocaUtil.generateTicket with both flags set. The strings the session received are then inspected
 * for ticket, receipt and payment lines.
 */
package com.selvoza.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.shared.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sold order printed as the sell screen prints it: tickets and receipt on a Boca printer through
 * its session (a Star printer: ui/sell/StarPrintTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPrintTest {

    @Test
    public void bocaPrinterReceivesTicketsAndReceipt() {
        Application app = Application.getInstance();
        app.getBoca().OpenSessionWIFI("192.168.1.50", null);

        new BocaUtil(app.getBoca()).generateTicket(_order(), _card(), true, true);

        // the logo goes first, then the tickets and the receipt in one string
        assertEquals(2, app.getBoca().received().size());
        String printed = app.getBoca().received().get(1);
        // The -1 limit keeps trailing empty pieces, so the piece count minus one is the exact
        // number of "<p>" markers, even when the string ends with one.
        assertEquals(3, printed.split("<p>", -1).length - 1);
        assertTrue(printed.contains("<RC182,30><F8>Ticket Type: Adult"));
        assertTrue(printed.contains("<RC390,1430>$25.00"));
        assertTrue(printed.contains("{T-1001-2}"));
        assertTrue(printed.contains("Spring Gala"));
        // The two Adult items, each qty 1 at 25.00, are printed as one line, x 2 for $50.00.
        assertTrue(printed.contains("Adult       x 2<RC167,1250>$50.00"));
        assertTrue(printed.contains("Fees"));
        assertTrue(printed.contains("<RC320,550>VISA XXXXXXXXXXXX4242"));
        // The printed total is the order's amount to charge: 50.00 in tickets plus the 3.50 fee
        // gives 53.50.
        assertTrue(printed.contains("Total: $53.50"));
        assertTrue(printed.contains("Order #1001"));
    }

    private static POSOrder _order() {
        POSOrder order = new POSOrder();
        order.orderId = "1001";
        order.amount_tickets = "50.00";
        order.amount_to_charge_formatted = "53.50";
        order.eventData = new POSOrder.EventData();
        order.eventData.name = "Spring Gala";
        order.eventData.venue_name = "Main Hall";
        order.orderData = new POSOrder.OrderData();
        order.orderData.first_name = "Ann";
        order.orderData.last_name = "Lee";
        order.orderData.payment_info = "card";
        order.orderData.time_local = "12/17/2026 6:00 PM";
        // Each pass of the loop adds a matching order item and ticket, so items and tickets line
        // up one for one.
        for (int i = 1; i <= 2; i++) {
            order.order_items.add(_item("ticket-" + i, "Adult", "25.00", false));
            POSOrder.Ticket ticket = new POSOrder.Ticket();
            ticket.id = "T-1001-" + i;
            ticket.ticket_name = "Adult";
            ticket.price = "25.00";
            ticket.event_id = "7";
            ticket.event_start_date = 1900000000L;
            order.tickets.add(ticket);
        }
        // The fee item is marked private, and the receipt is still expected to show a Fees line.
        order.order_items.add(_item("box-fee-public", "Box fee", "3.50", true));
        return order;
    }

    /**
     * Every item is made with qty 1, so repeated names are counted only through separate items.
     */
    private static POSOrder.OrderItem _item(String id, String name, String total, boolean privateItem) {
        POSOrder.OrderItem item = new POSOrder.OrderItem();
        item.id = id;
        item.name = name;
        item.qty = 1;
        item.total_price_formatted = total;
        item.private_v = privateItem;
        return item;
    }

    private static POSOrder.CardDetails _card() {
        POSOrder.CardDetails card = new POSOrder.CardDetails();
        card.card = "VISA XXXXXXXXXXXX4242";
        card.terminal = "STRM26138003459";
        return card;
    }
}
