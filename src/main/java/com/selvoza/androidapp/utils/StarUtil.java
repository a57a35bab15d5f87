/*
 * Builds printer command bytes with the StarIO extension command builder. generateTicket lays out
 * a single document: an optional logo, then one block per ticket with event name, time, seat,
 * price, QR code and a count. It follows these with an optional receipt that groups order items by
 * name and lists the subtotal, fees, taxes, total and payment details, and ends with a partial
 * cut. generateSample produces a fixed test ticket and receipt with tomorrow's date and a random
 * id. Both methods return the builder's command bytes.
 */
package com.selvoza.androidapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.starmicronics.ModelCapability;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class StarUtil {
    /**
     * Model index passed to ModelCapability.getEmulation to choose the command emulation for both
     * documents.
     */
    public static final int SM_T300I_T300 = 10;
    public static final int PAPER_SIZE_TWO_INCH = 384;
    public static final int PAPER_SIZE_THREE_INCH = 576;
    public static final int PAPER_SIZE_FOUR_INCH = 832;
    public static final int PAPER_SIZE_DOT_THREE_INCH = 210;
    public static final int PAPER_SIZE_ESCPOS_THREE_INCH = 512;
    public static final int PAPER_SIZE_SK1_TWO_INCH = 432;
    
    /**
     * Ticket start time format: weekday, month, day, year, two spaces, then hour, minutes and
     * AM/PM. The US locale keeps day and month names in English.
     */
    private final SimpleDateFormat sdfEventTime = new SimpleDateFormat("EEE MMM d, yyyy  h:mm a", Locale.US);
    private EventProvider _eventProvider = EventProvider.getInstance();
    
    /**
     * Used only to load the logo drawable.
     */
    Context context;
    
    public StarUtil(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * printTickets and printReceipt choose which sections appear; with both false, only the
     * optional logo and the cut are emitted. isProductPOS picks which amount is printed as the
     * subtotal. cardDetails is read only when the payment is neither cash nor free.
     */
    public byte[] generateTicket(POSOrder order, boolean printLogo, boolean isProductPOS, POSOrder.CardDetails cardDetails, boolean printReceipt, boolean printTickets) {
        final List<POSOrder.Ticket> tickets = order.tickets;
        final POSOrder.EventData eventData = order.eventData;
        final POSOrder.OrderResult orderResult = order.orderResult;
        final POSOrder.OrderData orderData = order.orderData;
        final ArrayList<POSOrder.OrderItem> order_items = order.order_items;
        final String orderId = order.orderId;

        // A missing orderData leaves paymentInfo empty, which falls through to "Credit Card"
        // below. "free" gives an empty method name.
        String paymentInfo = (orderData == null) ? "" : orderData.payment_info;
        String paymentMethod = "";
        if(paymentInfo.equals("cash")){
            paymentMethod += "Cash";
        }else if(paymentInfo.equals("free")){
            paymentMethod += "";
        }else {
            paymentMethod += "Credit Card";
        }

        String eventTimeText;
        String ptext, tmpstr;

        ICommandBuilder builder = StarIoExt.createCommandBuilder(ModelCapability.getEmulation(SM_T300I_T300));

        // Print tickets
        builder.beginDocument();

        //add Hometown logo image
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        if(printLogo) {
            Drawable d = context.getResources().getDrawable(R.drawable.htt_print_logo);
            // The logo is cast to BitmapDrawable, so the resource has to be a bitmap.
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            builder.appendBitmap(b, false);
        }

        if(printTickets && tickets != null) {
            for (int i = 0; i < tickets.size(); i++) {
                ptext = "";
                final POSOrder.Ticket ticket = tickets.get(i);
                String ticketId = ticket.id;
                // An empty event_name on the ticket falls back to the order's event name.
                String eventName = ticket.event_name.isEmpty() ? order.eventData.name : ticket.event_name;

                // When the ticket names a different event than the order, the order's event name
                // is printed first as a heading above the ticket's own event name.
                if(!ticket.event_name.isEmpty() && !ticket.event_name.equalsIgnoreCase(order.eventData.name)){
                    builder.appendUnitFeed(16);
                    builder.append(order.eventData.name.getBytes());
                    builder.appendUnitFeed(64);
                }

                // A start date below 1 means none was set. The time is then taken from the first
                // loaded event whose numeric id, as text, matches the ticket's event_id. With no
                // match, the original value is kept.
                long longTime = ticket.event_start_date;

                // fall back to the start time of the first matching event
                if (ticket.event_start_date < 1) {
                    for (final Event event : _eventProvider.getEvents()) {
                        if (ticket.event_id.equalsIgnoreCase(Integer.toString(event.id))) {
                            longTime = event.timeStart;
                            break;
                        }
                    }
                }

                // event name
                builder.appendMultiple(eventName.getBytes(), 1, 2);
                builder.appendUnitFeed(16);

                // event time
                Date dt = new Date(longTime * 1000L);
                // Start times are seconds since the epoch, multiplied by 1000 for Date, so 60
                // becomes 60000 ms.
                eventTimeText = sdfEventTime.format(dt);
                builder.append(eventTimeText.getBytes());
                builder.appendUnitFeed(64);

                // event seat
                String seat = ticket.seat_descr;
                // The seat line is skipped when the description is empty.
                if (!seat.equals("")) {
                    builder.append(seat.getBytes());
                    builder.appendUnitFeed(8);
                }

                // event ticket
                String priceText = ticket.comped.equals("1") ? "COMPED " : "$" + ticket.price + " ";
                // A comped value of "1" prints "Price: COMPED (Adult)". Otherwise the stored price
                // text follows a dollar sign, as in "Price: $25 (Adult)".
                ptext = "Price: " + priceText + "(" + ticket.ticket_name + ")";
                builder.append(ptext.getBytes());
                builder.appendUnitFeed(64);

                // qr code
                builder.appendQrCodeWithAbsolutePosition(ticketId.getBytes(), ICommandBuilder.QrCodeModel.No2, ICommandBuilder.QrCodeLevel.M, 8, 198);

                // ticket id
                builder.appendUnitFeed(16);
                // The QR code above encodes the ticket id (model 2, level M, cell size 8, absolute
                // position 198), and the same id is printed here as text.
                builder.append(ticketId.getBytes());
                builder.appendUnitFeed(64);

                // num of tickets
                int j = i+1;
                // Numbering is one-based: the second of three tickets prints "Ticket 2 of 3".
                eventTimeText = "Ticket " + j + " of "+  tickets.size();
                builder.append(eventTimeText.getBytes());
                builder.appendUnitFeed(16);

                // separator
                builder.append("------------------------------------------------".getBytes());

            }
        }

        if(printReceipt){
            // The TreeMap keeps groups sorted by item name, so receipt lines print alphabetically
            // whatever the order of order_items.
            final Map<String, List<POSOrder.OrderItem>> orderTickets = new TreeMap<>();
            String procFee = "";
            String taxes = "";

            for (final POSOrder.OrderItem oItem : order_items) {
                // Private items and the two public detail entries are left off the receipt.
                if (oItem.private_v) continue;
                if ( oItem.id.equals("proc-detail-public") ) continue;
                if (oItem.id.equals("tax-fee-public")) continue;

                // The proc-fee item becomes the fee line instead of a group. A non-empty
                // order-level fee below replaces it.
                if (oItem.id.equals("proc-fee"))
                {
                    // "%-39s %8s" pads to 39 + 1 + 8 = 48 characters, the width of the dashed
                    // separator line.
                    procFee = String.format("%-39s %8s\n", oItem.name, "$" + oItem.total_price_formatted);
                    continue;
                }
                else if (!orderTickets.containsKey(oItem.name)) {
                    orderTickets.put(oItem.name, new ArrayList<>());
                }

                orderTickets.get(oItem.name).add(oItem);
            }

            if (!order.getFee().isEmpty()) {
                procFee = String.format("%-39s %8s\n","Fees", "$" + order.getFee());
            }

            if (!order.getTax().isEmpty()) {
                taxes = String.format("%-39s %8s\n","Taxes", "$" + order.getTax());
            }

            ArrayList<String> ticketList = new ArrayList<>();
            for (final Map.Entry<String, List<POSOrder.OrderItem>> entry : orderTickets.entrySet()) {
                int cnt = 0;
                double cost = 0.00;
                for (final POSOrder.OrderItem oItem : entry.getValue()) {
                    // Each group sums quantities and parses total_price_formatted as a number. Two
                    // Adult items, with qty 1 at 10.00 and qty 2 at 20.00, give count 3 and
                    // $30.00.
                    cnt += oItem.qty;
                    cost += Double.parseDouble(oItem.total_price_formatted);
                }

                final DecimalFormat dFormat = new DecimalFormat("0.00");
                final String price = "$" + dFormat.format(cost);
                // The widths 4 + 1 + 34 + 1 + 8 = 48 match the other receipt lines.
                ptext = String.format("%4s %-34s %8s\n",cnt ,entry.getKey(), price);
                ticketList.add(ptext);
            }

            // receipt

            //BODY
            //======= Purchased time order#
            builder.appendUnitFeed(64);
            String header = "Order Receipt";
            builder.appendEmphasis(header.getBytes());
            builder.appendUnitFeed(40);
            String oid = "Order # "+orderId+"\n";
            builder.append(oid.getBytes());

            String s = "Purchased "+ ((orderData != null) ? orderData.time_local :"")+"\n";

            builder.append(s.getBytes());
            builder.appendUnitFeed(32);
            // Item lines are left-aligned; alignment returns to center before the footer.
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);

            s = "";
            for(String l : ticketList){
                s = s.concat(l);
            }
            s = s.concat("\n");
            // The subtotal is amount_products for product sales and amount_tickets otherwise,
            // printed as stored.
            eventTimeText = isProductPOS ? "$"+order.amount_products : "$"+order.amount_tickets;
            tmpstr= String.format("%-39s %8s\n","Subtotal", eventTimeText);
            s = s.concat(tmpstr);
            s = s.concat("------------------------------------------------\n");

            builder.append(s.getBytes());

            // An empty fee or tax string appends nothing, so that line does not appear.
            builder.append(procFee.getBytes());
            builder.append(taxes.getBytes());
            tmpstr = String.format("%-39s %8s\n","Total", "$"+order.amount_to_charge_formatted);
            tmpstr = tmpstr + "\n";
            builder.append(tmpstr.getBytes());

            //Total amount paid
            if(!order.amount_to_charge_formatted.equalsIgnoreCase("0.00")) {
                // The "Paid via" line appears only when the total text is not "0.00".
                s = "\nPaid via " + paymentMethod;
                builder.append(s.getBytes());
            }

            //Card info
            if(!paymentInfo.equalsIgnoreCase("cash") && !paymentInfo.equalsIgnoreCase("free")){
                // This block runs for any payment other than cash or free, including when
                // orderData was missing. The card text is printed first; the chip, AID, TC and
                // terminal lines follow only when non-empty.
                final String chip = cardDetails.chip;
                final String aid = cardDetails.aid;
                final String tc = cardDetails.tc;
                final String terminal = cardDetails.terminal;
                s ="\n"+cardDetails.card;

                builder.append(s.getBytes());
                if(chip != null && !chip.isEmpty()){
                    s = "\nChip Card: "+chip;
                    builder.append(s.getBytes());
                }
                if(aid != null && !aid.isEmpty()){
                    s = "\nAID: "+aid;
                    builder.append(s.getBytes());
                }
                if(tc != null && !tc.isEmpty()){
                    s = "\nTC: "+tc;
                    builder.append(s.getBytes());
                }
                if(terminal != null && !terminal.isEmpty()){
                    s = "\nTerminal #: "+terminal;
                    builder.append(s.getBytes());
                }

            }
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
            builder.append("\n\nPowered by Hometown".getBytes());
            builder.appendUnitFeed(32);
        }

        // Every document from this method ends with a partial cut with feed, whichever sections
        // were printed.
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();

        return builder.getCommands();
    }

    /**
     * Test print with fixed texts; only the date and the id vary between calls.
     */
    public byte[] generateSample() {
        String ptext;

        Date sampleDate = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(sampleDate);
        // The date shown is one day after the current time.
        cal.add(Calendar.DATE, +1);

        Random rand = new Random();
        // The random id, from 0 to 999,999,999, is both the QR payload and the printed id number.
        int eventId = rand.nextInt(1000000000);

        ICommandBuilder builder = StarIoExt.createCommandBuilder(ModelCapability.getEmulation(SM_T300I_T300));

        // Print tickets
        builder.beginDocument();

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);

        // event name
        ptext = "Sample Team";
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        ptext = "\nSample Event";
        builder.appendMultiple(ptext.getBytes(), 1, 2);
        builder.appendUnitFeed(64);

        // event time
        ptext = new SimpleDateFormat("MMM dd, yyyy hh:mma").format(cal.getTime());
        // This formatter uses the default locale, unlike the ticket time format.
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        // event seat
        ptext = "";
        ptext += "\nSection: Reserved, Row: A, Seat: 64";
        builder.append(ptext.getBytes());

        builder.appendUnitFeed(32);

        // event ticket
        ptext = "Price: $6.00 (Child)\n";
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        // qr code
        builder.appendQrCodeWithAbsolutePosition(Integer.toString(eventId).getBytes(), ICommandBuilder.QrCodeModel.No2, ICommandBuilder.QrCodeLevel.M, 8, 198);

        // id number
        builder.appendUnitFeed(16);
        builder.append(Integer.toString(eventId).getBytes());
        builder.appendUnitFeed(32);

        // separator
        ptext = "\n------------------------------------------------";
        builder.append(ptext.getBytes());

        builder.appendUnitFeed(64);

        // receipt
        ptext = "Sample Team\n";
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        ptext = "Smith, John";
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        ptext = "Order #: " + "SAMPLE1";
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        ptext = new SimpleDateFormat("MMM dd, yyyy hh:mma").format(cal.getTime());
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        // Same 48-character column layout as the real receipt lines.
        ptext = String.format("\n%-39s %8s", "Ticket: 2", "$ 16.00");
        builder.append(ptext.getBytes());

        ptext = String.format("%-39s %8s", "Total:", "$ 16.00");
        builder.append(ptext.getBytes());


        ptext = "Paid via " + "Credit Card\n";
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        ptext = "Powered by Hometown";
        builder.append(ptext.getBytes());
        builder.appendUnitFeed(32);

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();

        return builder.getCommands();
    }
}
