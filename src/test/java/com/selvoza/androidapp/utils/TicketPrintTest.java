package com.selvoza.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.starmicronics.Communication;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A sold order printed as the sell screen prints it: tickets and receipt, on a Star printer
 * through its port and on a Boca printer through its session.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPrintTest {

    @Test
    public void starPrinterReceivesTicketsAndReceipt() throws Exception {
        Application app = Application.getInstance();
        RecordingPort port = new RecordingPort();
        app.starIOPort = port;
        List<Communication.CommunicationResult> results = new ArrayList<>();

        Communication.sendCommands(this, new StarUtil(app).generateTicket(_order(), false, false, _card(), true, true),
                app.getPort(), 30000, results::add);
        for (int i = 0; i < 1500 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Communication.Result.Success, results.get(0).getResult());
        String printed = port.written.toString(StandardCharsets.ISO_8859_1.name());
        assertTrue(printed.contains("Price: $25.00 (Adult)"));
        assertTrue(printed.contains("T-1001-2"));
        assertTrue(printed.contains("Ticket 2 of 2"));
        assertTrue(printed.contains("Order # 1001"));
        assertTrue(printed.contains("   2 Adult                                $50.00\n"));
        assertTrue(printed.contains("Fees                                       $3.50\n"));
        assertTrue(printed.contains("Total                                     $53.50\n"));
        assertTrue(printed.contains("VISA XXXXXXXXXXXX4242"));
        assertTrue(printed.contains("Terminal #: STRM26138003459"));
    }

    @Test
    public void bocaPrinterReceivesTicketsAndReceipt() {
        Application app = Application.getInstance();
        app.getBoca().OpenSessionWIFI("192.168.1.50", null);

        new BocaUtil(app.getBoca()).generateTicket(_order(), _card(), true, true);

        // the logo goes first, then the tickets and the receipt in one string
        assertEquals(2, app.getBoca().received().size());
        String printed = app.getBoca().received().get(1);
        assertEquals(3, printed.split("<p>", -1).length - 1);
        assertTrue(printed.contains("<RC182,30><F8>Ticket Type: Adult"));
        assertTrue(printed.contains("<RC390,1430>$25.00"));
        assertTrue(printed.contains("{T-1001-2}"));
        assertTrue(printed.contains("Spring Gala"));
        assertTrue(printed.contains("Adult       x 2<RC167,1250>$50.00"));
        assertTrue(printed.contains("Fees"));
        assertTrue(printed.contains("<RC320,550>VISA XXXXXXXXXXXX4242"));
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
        order.order_items.add(_item("box-fee-public", "Box fee", "3.50", true));
        return order;
    }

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

    /** A Star port that keeps what is written to it. */
    private static class RecordingPort extends StarIOPort {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Override public void writePort(byte[] data, int offset, int length) { written.write(data, offset, length); }
        @Override public int readPort(byte[] data, int offset, int length) { return 0; }
        @Override protected void a() { }
        @Override public StarPrinterStatus retreiveStatus() { return new StarPrinterStatus(); }
        @Override public StarPrinterStatus beginCheckedBlock() { return new StarPrinterStatus(); }
        @Override public StarPrinterStatus endCheckedBlock() { return new StarPrinterStatus(); }
        @Override public Map<String, String> getFirmwareInformation() { return null; }
        @Override public Map<String, Boolean> getDipSwitchInformation() { return null; }
        @Override public void setEndCheckedBlockTimeoutMillis(int timeout) { }
        @Override public void setHoldPrintTimeoutMillis(int timeout) { }
    }
}
