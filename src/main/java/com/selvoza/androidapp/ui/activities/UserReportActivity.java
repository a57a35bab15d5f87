/*
 * Shows the signed-in user's sales totals for the current event over a date and time range they
 * choose. init applies the user's branding, fills the header and sets the range to the whole of
 * today, then fetches the report. Each date or time picker changes calStartTime or calEndTime in
 * place and fetches again. getReport hides the figures and sends an asynchronous GET with the
 * range in Unix seconds; a successful JSON reply goes to the UI thread, where updateView fills in
 * and shows the amounts. reportSeq makes sure that only the reply to the most recent request is
 * displayed.
 */
package com.selvoza.androidapp.ui.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReportActivity extends AppCompatActivity {
    /**
     * Read from Application in init; its branding color, logo, username and instance_id feed both
     * the screen and the request URL.
     */
    private User _user;

    private TextView tvTicketCreditSales;
    private TextView tvTicketCashSales;
    private TextView tvTicketTotalSales;
    private TextView tvProductCreditSales;
    private TextView tvProductCashSales;
    private TextView tvProductTotalSales;
    private TextView tvTotalSales;

    /**
     * All three are created with the current time; calStartTime and calEndTime bound the report
     * and are changed in place by the pickers, so the final references still hold mutable state
     * read by getReport.
     */
    final Calendar calNow = Calendar.getInstance();
    final Calendar calStartTime = Calendar.getInstance();
    final Calendar calEndTime = Calendar.getInstance();

    private EditText edtStartDate;
    private EditText edtEndDate;
    private EditText edtStartTime;
    private EditText edtEndTime;

    /**
     * sdf gives a two-digit month, day and year; stf gives a 12-hour time with an AM/PM marker,
     * matching the 12-hour pickers.
     */
    private String myFormat = "MM/dd/yy";
    private SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
    private SimpleDateFormat stf = new SimpleDateFormat("hh:mm aa", Locale.US);

    /**
     * Counter bumped by each getReport call; a reply is shown only if the number it captured still
     * equals this, so a slow reply for an older range never overwrites a newer one. The first
     * request is number 1.
     */
    private int reportSeq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_user_report);

        init();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, not only on first creation.
        FirebaseUtil.logScreenView("User Report", UserReportActivity.this.getLocalClassName());
    }


    private void init() {
        _user = Application.getInstance().getUser_2();

        /**
         * Set the toolbar color
         */
        ActionBar actionbar = getSupportActionBar();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; the same
        // color is used for the action bar and the status bar.
        int color = Color.parseColor(_user.getBrandingColor());
        if(actionbar != null) {
            actionbar.setBackgroundDrawable(new ColorDrawable(color));
            Window window = getWindow();
            // setStatusBarColor takes effect only while the window draws its own system bar
            // backgrounds, which this flag turns on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }

        /**
         * Load the logo from the URL
         */
        final String logoURL = _user.logo;
        // logo must not be null since isEmpty is called on it; an empty URL skips loading and
        // leaves the ImageView as laid out.
        if(!logoURL.isEmpty()) {
            final ImageView logoBrand = (ImageView) findViewById(R.id.ivLogoBrand2);
            // fit scales the image to the ImageView's bounds and centerInside keeps its aspect
            // ratio within them.
            Picasso.with(getApplicationContext())
                    .load(logoURL)
                    .fit()
                    .centerInside()
                    .into(logoBrand);
        }

        TextView tv_start_date=(TextView) findViewById(R.id.tv_start_datetime);
        TextView tv_end_date=(TextView) findViewById(R.id.tv_end_datetime);
        TextView tv_event_name=(TextView) findViewById(R.id.tv_event_name);
        TextView tv_user=(TextView) findViewById(R.id.tv_user);

        tv_start_date.setText(EventProvider.getInstance().getStartTimeFormatted());
        tv_end_date.setText(EventProvider.getInstance().getEndTimeFormatted());
        tv_event_name.setText(EventProvider.getInstance().getName());
        tv_user.setText(_user.username);

        tvTicketCreditSales = (TextView) findViewById(R.id.tv_ticket_credit_sales);
        tvTicketCashSales = (TextView) findViewById(R.id.tv_ticket_cash_sales);
        tvTicketTotalSales = (TextView) findViewById(R.id.tv_ticket_total_sales);
        tvProductCreditSales = (TextView) findViewById(R.id.tv_product_credit_sales);
        tvProductCashSales = (TextView) findViewById(R.id.tv_product_cash_sales);
        tvProductTotalSales = (TextView) findViewById(R.id.tv_product_total_sales);
        tvTotalSales = (TextView) findViewById(R.id.tv_total_sales);

        edtStartDate = (EditText) findViewById(R.id.edt_start_date);
        edtEndDate = (EditText) findViewById(R.id.edt_end_date);
        edtStartTime = (EditText) findViewById(R.id.edt_start_time);
        edtEndTime = (EditText) findViewById(R.id.edt_end_time);

        // setInitialDate must run first so the first request covers the full current day;
        // getReport also needs the sales TextViews above already assigned, because hideReport uses
        // them.
        setInitialDate();
        getReport();

        // The date boxes show calNow's date, while the time boxes come from the range calendars
        // just set.
        edtStartDate.setText(sdf.format(calNow.getTime()));
        edtEndDate.setText(sdf.format(calNow.getTime()));
        edtStartTime.setText(stf.format(calStartTime.getTime()));
        edtEndTime.setText(stf.format(calEndTime.getTime()));

        edtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current start date and changes only year, month and day,
                // so the start time chosen earlier is kept.
                DatePickerDialog dpd = new DatePickerDialog(UserReportActivity.this, R.style.DateTimePicker, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calStartTime.set(Calendar.YEAR, year);
                        calStartTime.set(Calendar.MONTH, monthOfYear);
                        calStartTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        edtStartDate.setText(sdf.format(calStartTime.getTime()));

                        getReport();
                    }
                }, calStartTime.get(Calendar.YEAR), calStartTime.get(Calendar.MONTH), calStartTime.get(Calendar.DAY_OF_MONTH));

                // The start date cannot be picked later than the end calendar's moment.
                dpd.getDatePicker().setMaxDate(calEndTime.getTimeInMillis());

                dpd.show();
            }
        });

        edtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(UserReportActivity.this, R.style.DateTimePicker, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calEndTime.set(Calendar.YEAR, year);
                        calEndTime.set(Calendar.MONTH, monthOfYear);
                        calEndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        edtEndDate.setText(sdf.format(calEndTime.getTime()));

                        getReport();
                    }
                }, calEndTime.get(Calendar.YEAR), calEndTime.get(Calendar.MONTH), calEndTime.get(Calendar.DAY_OF_MONTH));

                // The end date cannot be picked earlier than the start calendar's moment.
                dpd.getDatePicker().setMinDate(calStartTime.getTimeInMillis());

                dpd.show();
            }
        });

        edtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final false puts the picker in 12-hour mode, matching stf.
                new TimePickerDialog(UserReportActivity.this, R.style.DateTimePicker, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only hour and minute change, so seconds and milliseconds keep the zeros
                        // from setInitialDate.
                        calStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calStartTime.set(Calendar.MINUTE, minute);

                        edtStartTime.setText(stf.format(calStartTime.getTime()));

                        getReport();
                    }
                }, calStartTime.get(Calendar.HOUR_OF_DAY), calStartTime.get(Calendar.MINUTE), false).show();
            }
        });

        edtEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(UserReportActivity.this, R.style.DateTimePicker, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Seconds and milliseconds keep 59.999 from setInitialDate, so an end of
                        // 5:30 PM covers up to 5:30:59.999.
                        calEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calEndTime.set(Calendar.MINUTE, minute);

                        edtEndTime.setText(stf.format(calEndTime.getTime()));

                        getReport();
                    }
                }, calEndTime.get(Calendar.HOUR_OF_DAY), calEndTime.get(Calendar.MINUTE), false).show();
            }
        });
    }

    /**
     * Start becomes 00:00:00.000 and end 23:59:59.999 on today's date.
     */
    private void setInitialDate() {
        // Only time fields are set; the date stays the one each calendar was created with.
        calStartTime.set(Calendar.HOUR_OF_DAY, 0);
        calStartTime.set(Calendar.MINUTE, 0);
        calStartTime.set(Calendar.SECOND, 0);
        calStartTime.set(Calendar.MILLISECOND, 0);
        calEndTime.set(Calendar.HOUR_OF_DAY, 23);
        calEndTime.set(Calendar.MINUTE, 59);
        calEndTime.set(Calendar.SECOND, 59);
        calEndTime.set(Calendar.MILLISECOND, 999);
    }

    private void getReport() {
        // Hides the old totals while the new range loads, so figures for a previous range are
        // never shown beside new inputs.
        hideReport();
        // Pre-increment: this request's number is captured for the callback's staleness check.
        final int seq = ++reportSeq;

        // A new client is built on every call, with a 10-second write timeout and a 30-second read
        // timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Milliseconds are turned into whole seconds by integer division, so 1,000,999 ms becomes
        // 1000. The username is URI-encoded, and the token goes in the query string.
        Request request = new Request.Builder()
                .url(Provider.api() + "/v1/events/event/" + _user.instance_id + "/" + EventProvider.getInstance().getId() + "/user_pos_sales" + "?username=" + Uri.encode(_user.username) + "&start_date=" + (calStartTime.getTimeInMillis()/1000) + "&end_date=" + (calEndTime.getTimeInMillis()/1000) + "&access_token=" + Application.getInstance().getToken())
                .get()
                .build();

        // enqueue returns at once; both callbacks run off the main thread, so every view update is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The toast has no seq check, so a failure of an older request still shows a
                // message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserReportActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // For a non-2xx status the body is closed, the error is reported through onFailure
                // so the user sees a toast, and the exception is then rethrown to OkHttp.
                if (!response.isSuccessful()) {
                    response.body().close();
                    IOException failure = new IOException("Unexpected code " + response);
                    onFailure(call, failure);
                    throw failure;
                }

                try {
                    // string() reads the whole body; malformed JSON is wrapped as an IOException
                    // and reported the same way as a network failure.
                    String responseStr = response.body().string();
                    final JSONObject json = new JSONObject(responseStr);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops this reply if another getReport ran after it started, leaving
                            // the figures hidden until the newer reply arrives.
                            if (seq != reportSeq) return;
                            updateView(json);
                        }
                    });
                }
                catch (JSONException ex) {
                    IOException failure = new IOException(ex);
                    onFailure(call, failure);
                    throw failure;
                }
            }
        });
    }

    /**
     * A missing key, or a value that cannot be read as a number, counts as 0. The totals are added
     * up here rather than read from the reply; for example, total_credit_card 10.5 and total_cash
     * 4 give a ticket total of 14.5, shown as $14.50.
     */
    private void updateView(JSONObject json) {
        showReport();

        double ticketCreditSales = json.optDouble("total_credit_card", 0);
        double ticketCashSales = json.optDouble("total_cash", 0);
        double ticketTotalSales = ticketCreditSales + ticketCashSales;

        double productCreditSales = json.optDouble("total_product_credit_card", 0);
        double productCashSales = json.optDouble("total_product_cash", 0);
        double productTotalSales = productCreditSales + productCashSales;

        // "0.00" always shows two decimal digits and rounds half-even. For example, 12.0 shows as
        // "12.00" and 12.25 shows as "12.25".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        tvTicketCreditSales.setText("$" + decimalFormat.format(ticketCreditSales));
        tvTicketCashSales.setText("$" + decimalFormat.format(ticketCashSales));
        tvTicketTotalSales.setText("$" + decimalFormat.format(ticketTotalSales));

        tvProductCreditSales.setText("$" + decimalFormat.format(productCreditSales));
        tvProductCashSales.setText("$" + decimalFormat.format(productCashSales));
        tvProductTotalSales.setText("$" + decimalFormat.format(productTotalSales));

        // The grand total is the ticket total plus the product total.
        tvTotalSales.setText("$" + decimalFormat.format(ticketTotalSales + productTotalSales));
    }

    /**
     * GONE also removes the views from layout, so the rows take up no space while loading.
     */
    private void hideReport() {
        tvTicketCreditSales.setVisibility(View.GONE);
        tvTicketCashSales.setVisibility(View.GONE);
        tvTicketTotalSales.setVisibility(View.GONE);
        tvProductCreditSales.setVisibility(View.GONE);
        tvProductCashSales.setVisibility(View.GONE);
        tvProductTotalSales.setVisibility(View.GONE);
        tvTotalSales.setVisibility(View.GONE);
    }

    /**
     * Called only from updateView, so the figures reappear only after a successful reply to the
     * current request.
     */
    private void showReport() {
        tvTicketCreditSales.setVisibility(View.VISIBLE);
        tvTicketCashSales.setVisibility(View.VISIBLE);
        tvTicketTotalSales.setVisibility(View.VISIBLE);
        tvProductCreditSales.setVisibility(View.VISIBLE);
        tvProductCashSales.setVisibility(View.VISIBLE);
        tvProductTotalSales.setVisibility(View.VISIBLE);
        tvTotalSales.setVisibility(View.VISIBLE);
    }
}
