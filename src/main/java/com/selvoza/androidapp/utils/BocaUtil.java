/*
 * Builds printer command strings for ticketed orders and sends them through a BocaSystemsSDK
 * instance. generateTicket first sends a logo graphic via setHTTLogo. It then joins one block per
 * ticket and an optional receipt from generateReceipt, and sends the whole string with one print
 * call. Many <RC...> column values are computed from string lengths so that text lines up
 * right-aligned or centred. Missing ticket start times are filled from the events held by the
 * shared EventProvider. generateSample reads a test command file from the app assets and returns
 * it without sending it.
 */
package com.selvoza.androidapp.utils;

import android.content.Context;

import bocasystems.com.sdk.BocaSystemsSDK;

import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.providers.EventProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class BocaUtil {

    /**
     * Both formats render the same start instant. The long form is printed at a length-derived
     * column on the ticket face, and the numeric form at 300,1430.
     */
    private final SimpleDateFormat sdfEventTime = new SimpleDateFormat("EEE MMM d, yyyy  h:mm a", Locale.US);
    private final SimpleDateFormat sdfStubFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
    public BocaSystemsSDK mBoca;
    /**
     * Obtained once per instance. generateTicket reads its event list only for tickets whose start
     * date is below 1.
     */
    private EventProvider _eventProvider = EventProvider.getInstance();

    public BocaUtil(BocaSystemsSDK boca) {
        mBoca = boca;
    }

    /**
     * Joins the logo's hex graphic rows, each starting with <g480> and ending with a carriage
     * return, behind an <ID1> prefix and escape character. It sends the result at once through
     * print.
     */
    public void setHTTLogo() {
        String line = "<ID1>\u001b<RC0,0><g480>7FFFFFF1E0E0E0E0E0E0E0E0E0E0E0E0E0E0F0FFFF7F00007FFFFFF0E0E0E0E0E0E0E0E0E0E0E0E0E0E0F1FFFF7F000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "00000000000000000000000000000000\r";
        line += "<g480>C0E0E0E0E0FFFF7F0000000000007FFFFFE0E0E0E0C00000C0E0E0E0E0FFFF7F";
        line += "0000000000007FFFFFE0E0E0E0C0000000000000001C1C1F1F1F1F1E1C1C0000";
        line += "00001C1C1E1F1F1F1F1C1C000000000307070F0F1F1E1E1E1E1E1F0F0F070703";
        line += "000000001C1C1C1F1F1F1F0F0300000000000000030F1F1F1F1F1C1C1C000000";
        line += "1C1C1F1F1F1F1C1C1C1C1C1E1F1F0F000E1F1F1F1C1C1C1E1F1F1F1F1E1C1C1C";
        line += "1F1F1F0E0000000307070F0F1F1E1E1E1E1E1F0F0F0707030000001C1C1F1F1F";
        line += "1F1C1C00000000071F1F1F07000000001C1C1F1F1F1F1C1C00001C1C1F1F1F1F";
        line += "0F03010000001C1C1E1F1F1F1F1E1C1C\r";
        line += "<g480>0000000000FFFFFF000000000000C0E1E1E1E1E1E1E1E1E1E1E1E1E1E1E1E1C0";
        line += "000000000000FFFFFF0000000000000000000000000000FFFFFFFF1F0E0E0E0E";
        line += "0E0E0E0E1FFFFFFFFF000000003FFFFFFFE08000000000000000000080E0FFFF";
        line += "FF3F000000001FFFFFFFE0F0FCFF1F0701071FFFFCF0E0FFFFFF1F0000000000";
        line += "0000FFFFFFFF0E0E0E0E0E0E848080000080800000000000FFFFFFFF00000000";
        line += "00808000003FFFFFFFE08000000000000000000080E0FFFFFF3F00000080F8FF";
        line += "FF7F0700010F7FFFFCE0FCFF7F0F0100077FFFFFF880000000000000FFFFFFFF";
        line += "E0F8FC7F3F0F070100FFFFFFFF000000\r";
        line += "<g480>0001010101FFFFFF000000000000FFFFFFC1C1C1C1C0C0C0C0C1C1C1C1FFFFFF";
        line += "000000000000FFFFFF0101010100000000000000000707FFFFFFFF0F07070000";
        line += "000007070FFFFFFFFF0707000080E0F8FCFC3E1E1F0F0F0F0F0F1F1E3EFCFCF8";
        line += "E0800007070FFFFFFFFF07070080E0F0F0F0E080000707FFFFFFFF0F07070000";
        line += "0707FFFFFFFF07070707070F3F3F3E00000000000007070FFFFFFFFF0F070700";
        line += "000000000080E0F8FCFC3E1E1F0F0F0F0F0F1F1E3EFCFCF8E080000000000080";
        line += "F8FEFF3FFFFEF8C0000000C0F8FEFF3FFFFEF8800000000000000707FFFFFFFF";
        line += "0F07070080E0F0FCFEFFFFFFFF000000\r";
        line += "<g480>FFFFFFE3C1C1C18101010101010181C1C1C1C3FFFFFF0000FFFFFFC3C1C1C1C1";
        line += "01010101010181C1C1C1E3FFFFFF000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "00000000000000000000000000000000\r";
        line += "<g480>80C0C0C0C0C0C0C0C0C0C0C0C0C0C0C0C0C0C0C0C080000080C0C0C0C0C0C0C0";
        line += "C0C0C0C0C0C0C0C0C0C0C0C0C080000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "0000000000000000000000000000000000000000000000000000000000000000";
        line += "00000000000000000000000000000000\r";

        // Sent in its own call, so it reaches the printer before any ticket or receipt data from
        // generateTicket.
        print(line + "\u001b\r");

    }

    /**
     * When tickets are printed, order.eventData must be non-null. When printReceipt is true and
     * payment is neither cash nor free, cardDetails must be non-null. With both flags false, the
     * logo is still sent, followed by an empty string.
     */
    public void generateTicket(POSOrder order, POSOrder.CardDetails cardDetails, boolean printReceipt, boolean printTickets) {
        setHTTLogo();

        String boca = "";

        ArrayList<POSOrder.Ticket> tickets = order.tickets;
        if (printTickets && tickets != null) {
            // Built once and prepended to every ticket block, so each ticket carries the order
            // number at two positions.
            String header = "";
            header += "<NR>\r";
            header += "<F2><RC501,1000>Powered by\r";
            header += "<SP492,1115><LD1>\r";
            header += "<RC545,20><F2>No refund or exchanges.\r";
            header += "<F8><RC115,30>Order # " + order.orderId + "\r";
            header += "<F9><RC330,1430>Order #" + order.orderId + "\r";

            for (int t = 0; t < tickets.size(); t++) {

                String current = "";

                POSOrder.Ticket ticket = tickets.get(t);

                current += header;

                // Don't show event name if its the same as the parent event that was ordered
                if (!ticket.event_name.isEmpty() && !ticket.event_name.equalsIgnoreCase(order.event_name)) {
                    current += "<RC5,10><F10>";

                    String eventName = order.eventData.name;

                    int len = eventName.length();

                    // Center Event Name for font 10
                    if (len < 48) {
                        // With a 20-character name, diff is 14 and the loop runs for x = 0..14, so
                        // 15 spaces go on each side. With a 21-character name, diff is 13, giving
                        // 14 spaces per side plus one trailing space.
                        int diff = (48 - len) >> 1;
                        String spacer = "";

                        for (int x = 0; x <= diff; x++) {
                            spacer += new String(" ");
                        }

                        current += spacer + eventName + spacer + (len % 2 == 1 ? " " : "") + "\r";
                    } else {
                        current += eventName + "\r";
                    }

                }

                // A non-empty venue is printed twice. The first copy is right-aligned at column
                // 1470 - 120 - 20 per character, so a 10-character name starts at 1150. The second
                // copy goes at 270,1430.
                if (order.eventData.venue_name.length() > 0) {
                    current += "<F3><RC120," + (1470 - 120 - (order.eventData.venue_name.length() * 20)) + ">" + order.eventData.venue_name + "\r";
                    current += "<F9><RC270,1430>" + order.eventData.venue_name + "\r";
                }

                current += "<F9>";
                current += "<RC235,42>ADMIT ONE PERSON\r";
                // The ticket id is encoded as two QR codes with different parameters and also
                // printed twice as text.
                current += "<RC275,30><QR5,0,2,0>{" + ticket.id + "}\r";
                current += "<RC25,1460><QR4,0,2,0>{" + ticket.id + "}\r";
                current += "<F7>";
                current += "<RC500,22>" + ticket.id;
                current += "<RC215,1430>" + ticket.id + "\r";

                // Prefers the ticket's own event name and falls back to the order's event name
                // when it is empty. It is centred for 40 columns by the same padding rule: 30
                // characters give diff 5 and 6 spaces per side.
                String eventName = (ticket.event_name.isEmpty()) ? order.eventData.name : ticket.event_name;

                int len = eventName.length();

                current += "<EI><RC50,10><F6>";
                // Center Event Name for font 6
                if (len < 40) {
                    int diff = (40 - len) >> 1;
                    String spacer = "";

                    for (int x = 0; x <= diff; x++) {
                        spacer += new String(" ");
                    }

                    current += spacer + eventName + spacer + (len % 2 == 1 ? " " : "");
                } else {
                    current += eventName;
                }

                current += "<DI>\r";

                current += "<F8><RC149,30>Customer:\r";
                current += "<F9>";
                current += "<RC160,220>" + ticket.first_name + " " + ticket.last_name;
                current += "<RC360,1430>" + ticket.first_name + " " + ticket.last_name + "\r";

                current += "<RC182,30><F8>Ticket Type: " + ticket.ticket_name + "\r";
                current += "<RC390,1430>$" + ticket.price + "\r";

                long startSeconds = ticket.event_start_date;

                // A start of zero or less means the ticket has no start time. The first locally
                // loaded event whose numeric id matches event_id then supplies it. With no match,
                // startSeconds keeps its value and the epoch instant is printed.
                if (ticket.event_start_date < 1) {
                    // Go find the event locally
                    List<Event> events = _eventProvider.getEvents();

                    // Scans in list order, and the first event whose id, as a decimal string,
                    // equals event_id ignoring case wins.
                    for (Event event : events) {
                        // Event id matches, use its start time
                        if (ticket.event_id.equalsIgnoreCase(Integer.toString(event.id))) {
                            startSeconds = event.timeStart;
                            break;
                        }
                    }
                }

                Date date = new Date(startSeconds * 1000); // *1000 is to convert seconds to milliseconds
                String timeBefore = sdfEventTime.format(date);
                int t_len = timeBefore.length();

                // Right-aligns the long time string. A 24-character result starts at 1350 - 24 *
                // 20 = 870.
                current += "<F3><RC250," + (1350 - (t_len * 20)) + ">" + timeBefore + "\r";

                current += "<F9><RC300,1430>" + sdfStubFormat.format(date) + "\r";

                // The section, row and seat blocks each appear only when their field is non-null.
                // An empty string still prints the label and boxes.
                if (ticket.section != null) {
                    current += "<F9><EI><RC310,1045>        Section        <RC420,1430>      Section       <DI>\r";
                    current += "<RC333,1046><BX50,300><RC443,1431><BX50,252>\r";
                    current += "<F7><RC346,1082>" + ticket.section + "<RC456,1451>" + ticket.section;
                }

                if (ticket.row != null) {
                    current += "<F9><EI><RC390,1045>    Row    <RC500,1430>   Row   <DI>\r";
                    current += "<RC413,1046><BX70,143><RC523,1430><BX40,118>\r";
                    // Row text is placed between <HW2,2> and <HW1,1> at column 1133 - 30 per
                    // character, so "12" starts at 1073. The stub copy uses 1493 - 15 per
                    // character, which is 1463 for "12".
                    current += "<F7><HW2,2><RC423," + (1133 - (ticket.row.length() * 30)) + ">" + ticket.row + "<HW1,1><RC533," + (1493 - (ticket.row.length() * 15)) + ">" + ticket.row + "\r";
                }

                if (ticket.number != null) {
                    current += "<F9><EI><RC390,1201>   Seat    <RC500,1564>  Seat   <DI>\r";
                    current += "<RC413,1202><BX70,143><RC523,1565><BX40,118>\r";
                    // Uses the same scheme as the row, shifted right. For seat "7" the columns are
                    // 1307 - 30 = 1277 and 1640 - 15 = 1625.
                    current += "<F7><HW2,2><RC423," + (1307 - (ticket.number.length() * 30)) + ">" + ticket.number + "<HW1,1><RC533," + (1640 - (ticket.number.length() * 15)) + ">" + ticket.number + "\r";
                }

                // Every ticket block ends with <p> and is appended to boca, so all tickets go out
                // in the single print call below.
                current += "<p>";

                boca += current;

            }

        }

        // The receipt follows all tickets and gets its own closing <p>.
        if (printReceipt) {
            boca += generateReceipt(order, cardDetails);
            boca += "<p>";
        }

        print(boca);

    }

    /**
     * Returns the receipt commands without sending them. The receipt holds the header, centred
     * event name, time, buyer name, grouped item lines, fees, taxes, card details, totals and
     * order number. order.order_items must be non-empty, because the price column comes from its
     * first entry.
     */
    public String generateReceipt(POSOrder order, POSOrder.CardDetails cardDetails) {
        String receipt = "";

        // Header
        receipt += "<NR>\r";
        receipt += "<F2><RC501,1000>Powered by\r";
        receipt += "<SP492,1115><LD1>\r";

        // Receipt Name
        String current = "";
        current += "<RC5,10><F10>";

        String eventName = order.eventData.name;

        int len = eventName.length();

        // Center Event Name for font 10
        if (len < 48) {
            int diff = (48 - len) >> 1;
            String spacer = "";

            for (int x = 0; x <= diff; x++) {
                spacer += new String(" ");
            }

            current += spacer + eventName + spacer + (len % 2 == 1 ? " " : "") + "\r";
        } else {
            current += eventName + "\r";
        }

        receipt += current;

        // Warning
        receipt += "<RC545,20><F2>No refunds or exchanges.\r";

        receipt += "<F8><RC122,50>" + order.orderData.time_local + "\r";
        receipt += "<F9><RC270,1430>" + order.orderData.time_local + "\r";

        receipt += "<F8><RC152,50>Name:\r";
        receipt += "<F9>"; // Font 9
        receipt += "<RC163,180>" + order.orderData.first_name + " " + order.orderData.last_name;
        receipt += "<RC300,1430>" + order.orderData.first_name + " " + order.orderData.last_name + "\r";

        // Column for the prices
        int priceColumn = (1470 - 120 - (order.order_items.get(0).total_price_formatted.length() * 20));

        // Items Header
        receipt += "<F3><RC102,520>Items ";
        // Every price below uses priceColumn, computed as 1470 - 120 - 20 per character of the
        // first item's formatted price. For example, "25.00" gives 1250.
        receipt += "\r<F9>";

        // Row of the next item line. It starts at 167 and moves down 20 for each grouped item.
        int Y = 167;

        double feeTotal = Double.parseDouble(order.amount_to_charge_formatted);
        String ticketProcFee = null;

        // A TreeMap keyed by item name prints item lines in name order and merges items that share
        // a name into one line.
        Map<String, List<POSOrder.OrderItem>> result = new TreeMap<String, List<POSOrder.OrderItem>>();
        for (POSOrder.OrderItem orderItem : order.order_items) {
            // Private items and the two public detail ids are skipped entirely. The proc-fee
            // item's price goes to ticketProcFee instead of an item line.
            if (orderItem.private_v == true || orderItem.id.equals("proc-detail-public") || orderItem.id.equals("tax-fee-public")) {
                continue;
            }

            if (orderItem.id.equals("proc-fee")) {
                ticketProcFee = "$" + orderItem.total_price_formatted;
                continue;
            }

            // Group order items by name
            if (!result.containsKey(orderItem.name)) {
                result.put(orderItem.name, new ArrayList<POSOrder.OrderItem>());
            }

            feeTotal += Double.parseDouble(orderItem.total_price_formatted);

            result.get(orderItem.name).add(orderItem);
        }

        // Two "GA" items, qty 1 at "10.00" and qty 2 at "20.00", print as "GA x 3" and "$30.00".
        // Any total_price_formatted that does not parse as a double makes parseDouble throw
        // NumberFormatException.
        for (Map.Entry<String, List<POSOrder.OrderItem>> entry : result.entrySet()) {
            int quantity = 0;
            double total = 0;

            // Calculate the total price of this ticket and the total quantity
            for (POSOrder.OrderItem orderItem : entry.getValue()) {
                quantity += orderItem.qty;
                total += Double.parseDouble(orderItem.total_price_formatted);
            }

            String formatted = "$" + new DecimalFormat("0.00").format(total);

            receipt += "<RC" + Y + ",550>" + entry.getKey() + "       x " + quantity;
            receipt += "<RC" + Y + "," + priceColumn + ">" + formatted;
            receipt += "\r<F9>";

            Y += 20;
        }

        // Fees
        if (!order.getFee().isEmpty()) {
            receipt += "<RC" + Y + ",550>Fees";
            receipt += "<RC" + Y + "," + priceColumn + ">" + order.getFee();
            receipt += "\r<F9>";
        }

        // Y advances whether or not the fee row printed, so the tax row always sits one step below
        // the fee position.
        Y += 20;

        // Tax
        if (!order.getTax().isEmpty()) {
            receipt += "<RC" + Y + ",550>Taxes";
            receipt += "<RC" + Y + "," + priceColumn + ">" + order.getTax();
            receipt += "\r<F9>";
        }

        // For any payment_info other than cash or free (ignoring case), card details print at
        // fixed rows 320 to 400. Each optional field appears only when it is non-null and
        // non-empty.
        if (!order.orderData.payment_info.equalsIgnoreCase("cash") && !order.orderData.payment_info.equalsIgnoreCase("free")) {
            // Credit Card Info
            String chip = cardDetails.chip;
            String tc = cardDetails.tc;
            String aid = cardDetails.aid;

            String pos_id = cardDetails.terminal;

            receipt += "<RC320,550>" + cardDetails.card;

            if (chip != null && !chip.isEmpty()) {
                receipt += "<RC340,550>Chip Card: " + chip;
            }

            if (aid != null && !aid.isEmpty()) {
                receipt += "<RC360,550>AID: " + aid;
            }

            if (tc != null && !tc.isEmpty()) {
                receipt += "<RC380,550>TC: " + tc;
            }

            if (pos_id != null && !pos_id.isEmpty()) {
                receipt = receipt + "<RC400,550>Terminal #: " + pos_id;
            }

        }

        receipt += "\r<F9>";

        // Total
        receipt += "<RC440,550>Total:";
        // The charged amount appears twice: here next to Total, and at the 1430 column beside the
        // ticket count.
        receipt += "<RC440," + priceColumn + ">$" + String.format(order.amount_to_charge_formatted);

        receipt += "<RC380,1430>Tickets: " + order.tickets.size();
        receipt += "<RC430,1430>Total: $" + String.format(order.amount_to_charge_formatted) + "\r";

        receipt += "<F9><EI>";

        // PAID IN FULL Disabled if free
        if (!order.amount_to_charge_formatted.equalsIgnoreCase("0.00")) {
            // Skipped only when the amount string equals "0.00" ignoring case, so such orders show
            // neither the payment method nor Paid.
            receipt += "<RC480,550>Paid via " + order.orderData.payment_info;

            receipt += "<RC510,1500><F3>Paid<DI>\r";
        }

        receipt += "<RC20,1430>Order #" + order.orderId + "\r";
        receipt += "<F8><RC92,50>Order #" + order.orderId;

        return receipt;
    }

    /**
     * Reads the asset fgltest300.txt one byte at a time, casting each byte to a char, while
     * available() reports bytes left. Any exception is printed, and the text read so far, possibly
     * empty, is returned. The stream is closed in every case once opened.
     */
    public String generateSample(Context context) {
        String s = "";
        InputStream is = null;

        try {
            is = context.getAssets().open("fgltest300.txt");

            BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
            while (bufferedInputStream.available() > 0){
                s += (char)bufferedInputStream.read();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return s;
    }

    /**
     * The only output path: every command string built here reaches the printer through SendString
     * on mBoca.
     */
    public void print(String msg) {
        mBoca.SendString(msg);
    }
}
