/*
 * Order record with helpers that format its total, payment method and time as US English display
 * text.
 */
package com.selvoza.androidapp.models;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Order{

	private static Locale locale = new Locale("en", "US");
	/**
	 * Static formatter shared by all orders; it produces US dollar strings such as "$12.50".
	 */
	private static NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

	public String id = "";
	public String first_name = "";
	public String last_name = "";
	public String address_1 = "";
	public String address_2 = "";
	public String city = "";
	public String state = "";
	public String country_code = "";
	public String email = "";
	public String phone = "";
	public String msg = "";
	public String payment_info = "";
	public String instrument_id = "";
	public String transaction_id = "";
	public String ticket_passcode = "";
	public String status = "";
	public String request_ipaddress = "";
	public String request_signature = "";
	public String time = "";
	public long time_t = 0;
	public String order_total = "";

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy h:mm a", Locale.US);

	/**
	 * Only the exact text "0.00" gives an empty string: "0" shows as "$0.00" and "12.5" as
	 * "$12.50". Text that is not a number makes parseDouble throw.
	 */
	public String getOrderTotal() {
		if (order_total.equalsIgnoreCase("0.00")) {
			return "";
		} else {
			return currencyFormatter.format(Double.parseDouble(order_total)).toString();
		}
	}

	/**
	 * Any value other than "cash" or "free", in any letter case, is labelled "Credit Card".
	 */
	public String getPaymentInfo() {
		if (payment_info.equalsIgnoreCase("cash")) {
			return "Cash";
		} else if (payment_info.equalsIgnoreCase("free")) {
			return "Free";
		} else {
			return "Credit Card";
		}
	}

	public String getTime() {
		Date d = new Date(time_t * 1000L);
		return simpleDateFormat.format(d);
	}
}
