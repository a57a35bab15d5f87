/*
 * Holds a point-of-sale order payload with nested event, order, result, card and ticket data, read
 * through the shared Model base. Amounts are kept as decimal strings. The helpers scan order_items
 * by fixed id strings to pull out fees, tax and the processor fee, parsing numbers only where they
 * sum them. getZipCode takes a US or Canadian postal code from the end of the venue address.
 */
package com.selvoza.androidapp.models;

import com.google.gson.annotations.SerializedName;
import com.selvoza.androidapp.shared.Model;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class POSOrder extends Model {

    public EventData eventData;
    public OrderData orderData;

    public String amount_tickets = "";
    public String amount_to_charge = "0.00";
    public int total_tickets = 0;
    public String orderId = "";
    public String amount_to_charge_formatted = "";
    public String application_fee = "";
    public String processor_fee = "";
    public String currency = "USD";
    public String email = "support@vendor.example";
    public OrderResult orderResult;

    public String event_name = "";
    public String name_purchaser = "";
    public String platform = "";
    public String venue_name = "";
    public String orderDesc = "";
    public ArrayList<OrderItem> order_items = new ArrayList<>();
    public ArrayList<Ticket> tickets = new ArrayList<>();
    public int total_products = 0;
    public String amount_products = "";

    /**
     * Fixes output to two decimals, so a fee sum of 2.5 becomes "2.50".
     */
    private static final DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Sums total_price_formatted over every item whose id is "box-fee-public" or
     * "proc-detail-public". For example, 1.50 and 0.75 give "2.25". No matching item, or a sum of
     * zero, gives an empty string. Each matching total must be plain numeric text for parseDouble.
     */
    public String getFee() {
        double fees = 0;
        for (OrderItem oi : order_items) {
            if (oi.id.equalsIgnoreCase("box-fee-public") || oi.id.equalsIgnoreCase("proc-detail-public")) {
                fees += Double.parseDouble(oi.total_price_formatted);
            }
        }
        return String.valueOf((fees > 0) ? df.format(fees) : "");
    }

    /**
     * When several items have the tax id, the last one wins; with none, the result is empty.
     */
    public String getTax() {
        String tax = "";
        for (OrderItem oi : order_items) {
            if (oi.id.equalsIgnoreCase("tax-fee-public")) {
                tax = oi.total_price_formatted;
            }
        }
        return tax;
    }

    /**
     * Counts every item whose item_type is not "fee", in any letter case.
     */
    public int getItemCount() {
        int itemcount = 0;
        for (OrderItem oi : order_items) {
            if (!oi.item_type.equalsIgnoreCase("fee")) itemcount++;
        }
        return itemcount;
    }

    /**
     * Uses processor_fee first. If that is null or empty, it takes the total of the last
     * "payment-processor-fee" item, and if that is also missing it falls back to "0.00", so the
     * result is never null or empty.
     */
    public String getPlatformFee() {
        String fee = processor_fee;
        if (fee == null || fee.isEmpty()) {
            for (OrderItem oi : order_items) {
                if (oi.id.equalsIgnoreCase("payment-processor-fee")) {
                    fee = oi.total_price_formatted;
                }
            }
        }
        if (fee == null || fee.isEmpty()) {
            fee = "0.00";
        }
        return fee;
    }

    /**
     * Needs eventData to be set. Tries the US pattern first, then the Canadian one, each anchored
     * to the end of the upper-cased address; it returns an empty string when neither matches.
     */
    public String getZipCode() {
        String venue_address = eventData.venue_address.toUpperCase();
         /*Check for US Zip Code*/
        Pattern USA = Pattern.compile("(\\d{5})([- ]?\\d{4})?$", Pattern.CASE_INSENSITIVE);
        // Group 1 is the five-digit code; group 2 is the optional plus-four, with any separator.
        // For "IL 62704 1234", group 2 is " 1234" (length 5), so the separator is dropped and
        // "62704-1234" is returned; for "IL 62704", the result is "62704".
        Matcher US_Matcher = USA.matcher(venue_address);
        if(US_Matcher.find()){
            if (US_Matcher.group(2) != null && US_Matcher.group(2).length() >= 4) {
                if (US_Matcher.group(2).length() == 5) {
                    return  US_Matcher.group(1) + "-" + US_Matcher.group(2).substring(1);
                } else {
                    return  US_Matcher.group(1) + "-" + US_Matcher.group(2);
                }
            }else{
               return US_Matcher.group(1);
            }
        }

       /*Check for Canada Zip Code*/
       Pattern CAN = Pattern.compile("([ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJKLMNPRSTVWXYZ])([- ]?\\d[ABCEGHJKLMNPRSTVWXYZ]\\d)$", Pattern.CASE_INSENSITIVE);

        // Group 2 holds the last three characters plus any separator. "K1A-0B1" has a
        // four-character group 2, so its hyphen is cut off; "K1A0B1" has three. Both become "K1A
        // 0B1".
        Matcher CAN_Matcher = CAN.matcher(venue_address);

        if(CAN_Matcher.find()){
                if(CAN_Matcher.group(2).length() == 4){
                    return CAN_Matcher.group(1) + " " + CAN_Matcher.group(2).substring(1);
                }else{
                    return CAN_Matcher.group(1) + " " + CAN_Matcher.group(2);
                }
            }

        return "";
    }

    public static class EventData {
        public String organization = "";
        public String name = "";
        public String venue_name = "";
        public String start_t = "";
        public String end_t = "";
        public String start_time_local = "";
        public String venue_address = "";
    }

    public static class OrderData {

        public String first_name = "";
        public String last_name = "";
        public String payment_info = "";
        public String time_local;
        public String addl_data_json;
    }

    public static class OrderResult{

        public String payment_description = "";
        public String txn_id;
    }

    public static class CardDetails{

        public String card = "";
        public String chip = "";
        public String aid = "";
        public String tc = "";
        public String terminal = "";
    }

    /**
     * The helpers pick items by id and item_type. The JSON key "private" maps to private_v because
     * private is a Java keyword.
     */
    public static class OrderItem {

        public String id = "";
        public String item_type = "";
        @SerializedName("private")
        public boolean private_v = false;
        public int qty;
        public double price = 0;
        public String name = "";
        public String total_price_formatted;
    }


    public static class Ticket {
        public String first_name = "";
        public String last_name = "";
        public String seat_descr = "";
        public String price = "";
        public String ticket_name;
        public String section;
        public String row;
        public String number;
        public String id;
        public String event_id;
        public String event_name = "";
        public long event_start_date = 0;
        public String comped = "0";


    }
}
