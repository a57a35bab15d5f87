/*
 * Shows one user's point-of-sale totals for the current event over a chosen date and time range,
 * and fetches the same report as a PDF from the menu. onCreateView inflates the layout, calls
 * init, and registers a menu whose item selection calls getReport(true). init binds the views,
 * sets calStartTime and calEndTime to today from 00:00:00 to 23:59:59, requests the totals, and
 * attaches date and time pickers that edit those two calendars and request again after each pick.
 * getReport sends the range in epoch seconds; a JSON reply goes to updateView on the UI thread,
 * and a PDF reply opens a dialog. The reportSeq counter, read and changed on the UI thread, lets
 * only the newest totals request reach the view.
 */
package com.selvoza.androidapp.ui.eventmanagement;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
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

public class UserReportFragment extends Fragment {

    /**
     * Read from Application in init; its logo, username and instanceId feed the header and the
     * request URL.
     */
    private User _user;
    /**
     * Count of totals requests started; each non-PDF getReport increments it, and a JSON reply is
     * applied only if its captured value still equals this.
     */
    private int reportSeq;
    private TextView tvTicketCreditSales;
    private TextView tvTicketCashSales;
    private TextView tvTicketTotalSales;
    private TextView tvProductCreditSales;
    private TextView tvProductCashSales;
    private TextView tvProductTotalSales;
    private TextView tvTotalSales;
    private EditText edtStartDate;
    private EditText edtEndDate;
    private EditText edtStartTime;
    private EditText edtEndTime;
    /**
     * Supplies only the initial text of the two date fields; the pickers and the request read
     * calStartTime and calEndTime instead.
     */
    final Calendar calNow = Calendar.getInstance();
    /**
     * Both calendars start at the current moment, and setInitialDate moves them to the start and
     * end of today. Date pickers change their day, time pickers their hour and minute, and
     * getReport sends them as seconds.
     */
    final Calendar calStartTime = Calendar.getInstance();
    final Calendar calEndTime = Calendar.getInstance();
    private String myFormat = "MM/dd/yy";
    /**
     * hh:mm aa gives a 12-hour clock with an AM/PM marker, so 23:59 shows as 11:59 PM; Locale.US
     * keeps that marker in English on any device locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
    private SimpleDateFormat stf = new SimpleDateFormat("hh:mm aa", Locale.US);

    public UserReportFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_report, container, false);

        init(v);

        // The provider is tied to the view lifecycle and active only while the fragment is
        // RESUMED; onCreateMenu clears the menu first so only this fragment's items are shown.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
                menuInflater.inflate(R.menu.fragment_user_report, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // The item id is not checked, so any item dispatched here requests the PDF;
                // returning false reports the selection as not consumed.
                getReport(true);
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED
        );

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void init(View v){
        // init must finish before any getReport, since getReport reads _user and the value views
        // bound below.
        _user = Application.getInstance().getUser_2();
        // load logo
        String logoUrl = _user.logo;
        // The logo must not be null; an empty one skips loading and leaves the image view as the
        // layout defines it.
        if(!logoUrl.isEmpty()){
            ImageView ivLogo = v.findViewById(R.id.iv_logo);
            // fit() sizes the image to the view and centerInside() scales it to lie wholly inside
            // it, keeping its aspect ratio.
            Picasso.get()
                .load(logoUrl)
                .fit()
                .centerInside()
                .into(ivLogo);
        }
        TextView tvStartDate = v.findViewById(R.id.tv_start_date);
        TextView tvEndDate = v.findViewById(R.id.tv_end_date);
        TextView tvEventName = v.findViewById(R.id.tv_event_name);
        TextView tvUser = v.findViewById(R.id.tv_user);
        // The header shows the event's own start, end and name from EventProvider, independent of
        // the chosen report range.
        tvStartDate.setText(EventProvider.getInstance().getStartTimeFormatted());
        tvEndDate.setText(EventProvider.getInstance().getEndTimeFormatted());
        tvEventName.setText(EventProvider.getInstance().getName());
        tvUser.setText(_user.username);

        tvTicketCreditSales = v.findViewById(R.id.tv_ticket_credit_sales);
        tvTicketCashSales = v.findViewById(R.id.tv_ticket_cash_sales);
        tvTicketTotalSales = v.findViewById(R.id.tv_ticket_total_sales);
        tvProductCreditSales = v.findViewById(R.id.tv_product_credit_sales);
        tvProductCashSales = v.findViewById(R.id.tv_product_cash_sales);
        tvProductTotalSales = v.findViewById(R.id.tv_product_total_sales);
        tvTotalSales = v.findViewById(R.id.tv_total_sales);

        edtStartDate = v.findViewById(R.id.edt_start_date);
        edtEndDate = v.findViewById(R.id.edt_end_date);
        edtStartTime = v.findViewById(R.id.edt_start_time);
        edtEndTime = v.findViewById(R.id.edt_end_time);
        // Runs before the first request and before the fields are filled, so both see the
        // whole-day range.
        setInitialDate();

        // The first totals request starts before the pickers are wired; it hides the totals until
        // its reply arrives.
        getReport(false);

        edtStartDate.setText(sdf.format(calNow.getTime()));
        edtEndDate.setText(sdf.format(calNow.getTime()));
        edtStartTime.setText(stf.format(calStartTime.getTime()));
        edtEndTime.setText(stf.format(calEndTime.getTime()));

        edtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog date = new DatePickerDialog(getContext(),
                        (view, year, monthOfYear, dayOfMonth) -> {
                            calStartTime.set(Calendar.YEAR, year);
                            calStartTime.set(Calendar.MONTH, monthOfYear);
                            calStartTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            edtStartDate.setText(sdf.format(calStartTime.getTime()));
                            getReport(false);
                        },
                        calStartTime.get(Calendar.YEAR),
                        calStartTime.get(Calendar.MONTH),
                        calStartTime.get(Calendar.DAY_OF_MONTH)
                );
                // The start day is capped at the end moment; with the end at 23:59:59 today, no
                // later day can be chosen.
                date.getDatePicker().setMaxDate(calEndTime.getTimeInMillis());
                date.show();
            }
        });

        edtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog date = new DatePickerDialog(getContext(),
                        (view, year, monthOfYear, dayOfMonth) -> {
                            calEndTime.set(Calendar.YEAR, year);
                            calEndTime.set(Calendar.MONTH, monthOfYear);
                            calEndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            edtEndDate.setText(sdf.format(calEndTime.getTime()));
                            getReport(false);
                        },
                        calEndTime.get(Calendar.YEAR),
                        calEndTime.get(Calendar.MONTH),
                        calEndTime.get(Calendar.DAY_OF_MONTH)
                );
                // Likewise the end day cannot be set before the start moment.
                date.getDatePicker().setMinDate(calStartTime.getTimeInMillis());
                date.show();
            }
        });

        edtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final false selects a 12-hour picker, matching the hh:mm aa text. Only hour
                // and minute change, so the start keeps the zero seconds set by setInitialDate.
                TimePickerDialog time = new TimePickerDialog(getContext(),
                        (view, hourOfDay, minute) -> {
                            calStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calStartTime.set(Calendar.MINUTE, minute);
                            edtStartTime.setText(stf.format(calStartTime.getTime()));
                            getReport(false);
                        },
                        calStartTime.get(Calendar.HOUR_OF_DAY),
                        calStartTime.get(Calendar.MINUTE),
                        false
                );
                time.show();
            }
        });

        edtEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start time but for calEndTime, whose seconds stay at 59, so an end
                // of 5:30 PM covers up to 17:30:59.
                TimePickerDialog time = new TimePickerDialog(getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            calEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calEndTime.set(Calendar.MINUTE, minute);
                            edtEndTime.setText(stf.format(calEndTime.getTime()));
                            getReport(false);
                        }
                    },
                    calEndTime.get(Calendar.HOUR_OF_DAY),
                    calEndTime.get(Calendar.MINUTE),
                    false
                );
                time.show();
            }
        });
    }

    /**
     * The range starts at 00:00:00 and ends at 23:59:59, so the whole day is sent.
     */
    private void setInitialDate(){
        // Only hour, minute and second are set; the day stays today's, and milliseconds keep their
        // value from Calendar.getInstance(), which the division by 1000 in getReport drops.
        calStartTime.set(Calendar.HOUR_OF_DAY, 0);
        calStartTime.set(Calendar.MINUTE, 0);
        calStartTime.set(Calendar.SECOND, 0);
        calEndTime.set(Calendar.HOUR_OF_DAY, 23);
        calEndTime.set(Calendar.MINUTE, 59);
        calEndTime.set(Calendar.SECOND, 59);
    }

    /**
     * isPDF false requests totals and true requests a PDF of the same range. It touches views and
     * reportSeq, so it must run on the UI thread.
     */
    private void getReport(boolean isPDF){
        // Only the newest totals request may update the view; a PDF request leaves it pending.
        final int seq = isPDF ? reportSeq : ++reportSeq;
        // format stays empty for totals, so the check below hides the numbers only for a totals
        // request; a PDF request leaves the shown numbers in place.
        String format = "";
        if(isPDF) {
            format = "&format=pdf";
        }
        if(format.isEmpty()) {
            hideReport();
        }
        // The range goes as whole epoch seconds by integer division; for example, 1,234,567 ms
        // becomes 1234.
        Request request = new Request.Builder()
                .url(Provider.api() + "/v1/events/event/" +
                        _user.instanceId + "/" +
                        EventProvider.getInstance().getId() +
                        "/user_pos_sales?" +
                        "username=" + _user.username + "&" +
                        "start_date=" + calStartTime.getTimeInMillis()/1000 + "&" +
                        "end_date=" + calEndTime.getTimeInMillis()/1000 + "&" +
                        "access_token=" + Application.getInstance().getToken() + format
                ).get().build();
        // The logged URL repeats the request URL with the token replaced by a placeholder, so any
        // change to the request URL has to be mirrored here.
        System.out.println("URL "+Provider.api() + "/v1/events/event/" +
                _user.instanceId + "/" +
                EventProvider.getInstance().getId() +
                "/user_pos_sales?" +
                "username=" + _user.username + "&" +
                "start_date=" + calStartTime.getTimeInMillis()/1000 + "&" +
                "end_date=" + calEndTime.getTimeInMillis()/1000 + "&" +
                "access_token=<hidden>" + format
        );

        // getClient builds a new client for each call. Callbacks run on an OkHttp worker thread,
        // so every view change or toast below is posted with runOnUiThread.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null activity means the fragment is detached, and the error is dropped without
                // a toast.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> Toast
                    .makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response leaves here before either branch below, so the totals stay
                // hidden and the error is reported.
                if (!response.isSuccessful()) {
                    response.close();
                    // Reuses the failure path, so a bad status shows as an Error toast carrying
                    // the status text.
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }
                // This is compared against the type and subtype only, so parameters such as a
                // charset are ignored.
                String type = response.body().contentType().type() + "/"
                        + response.body().contentType().subtype();

                if(type.equalsIgnoreCase("application/json")){
                    try {
                        // string() reads the whole body and closes it.
                        String json = response.body().string();
                        JSONObject report = new JSONObject(json);
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            // Discards replies from superseded totals requests. If the user picks
                            // a new end time while request 1 is running, its seq of 1 no longer
                            // equals 2, and only the second reply is shown. PDF requests do not
                            // increment the counter, so they never cause a discard.
                            if (seq != reportSeq) return;
                            updateView(report);
                        });
                    } catch (JSONException e) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> Toast
                            .makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT)
                            .show());
                    }
                } else if(type.equalsIgnoreCase("application/pdf")){
                    // The dialog is not built for a fragment that is no longer attached.
                    if (getActivity() == null  || !isAdded()) {
                        return;
                    }

                    // The stream is passed unread to PDFReportDialogFragment with the file name;
                    // this code closes the response only when the dialog cannot be shown.
                    InputStream is = response.body().byteStream();
                    String fileName = response.header("Content-Disposition");
                    // Keeps the text after filename= without surrounding quotes,
                    // case-insensitively: attachment; filename="report.pdf" gives report.pdf. If
                    // the header has no filename, nothing matches and the whole header is kept.
                    String regex = "(?i)^.*filename=\"?([^\"]+)\"?.*$";
                    fileName = fileName.replaceFirst(regex, "$1");

                    final String name = fileName;
                    getActivity().runOnUiThread(() -> {
                        // isStateSaved is checked because committing a dialog after the state is
                        // saved throws IllegalStateException.
                        if (isAdded() && !getChildFragmentManager().isStateSaved()) {
                            new PDFReportDialogFragment(is, name).show(getChildFragmentManager(), "");
                        } else {
                            response.close();
                        }
                    });
                } else {
                    response.close();
                    // Any other content type is treated as a failure and reported with its
                    // type/subtype.
                    onFailure(call, new IOException("Unexpected content type " + type));
                }
            }
        });
    }

    /**
     * optDouble's default makes missing fields count as 0. A reply of {"total_cash": 5} shows
     * ticket cash, ticket total and grand total as $5.00, and every other value as $0.00.
     */
    private void updateView(JSONObject report){
        showReport();

        double ticketCreditSales = report.optDouble("total_credit_card", 0);
        double ticketCashSales = report.optDouble("total_cash", 0);
        // Totals are summed here rather than read from the reply: 10.5 credit plus 4.5 cash gives
        // 15.0, and the grand total adds the ticket and product totals.
        double ticketTotalSales = ticketCreditSales + ticketCashSales;

        double productCreditSales = report.optDouble("total_product_credit_card", 0);
        double productCashSales = report.optDouble("total_product_cash", 0);
        double productTotalSales = productCreditSales + productCashSales;

        double totalSales = ticketTotalSales + productTotalSales;

        // Dollars and cents, as the event summary shows them. For example, 12.0 becomes $12.00.
        DecimalFormat df = new DecimalFormat("###,###,##0.00");
        // Grouping appears above a thousand, so 1234.5 becomes $1,234.50. The separators come from
        // the device's default locale, because this DecimalFormat is built without explicit
        // symbols.
        tvTicketCreditSales.setText("$" + df.format(ticketCreditSales));
        tvTicketCashSales.setText("$" + df.format(ticketCashSales));
        tvTicketTotalSales.setText("$" + df.format(ticketTotalSales));
        tvProductCreditSales.setText("$" + df.format(productCreditSales));
        tvProductCashSales.setText("$" + df.format(productCashSales));
        tvProductTotalSales.setText("$" + df.format(productTotalSales));
        tvTotalSales.setText("$" + df.format(totalSales));
    }

    /**
     * Hides only these seven value views; showReport is its exact counterpart and is called when a
     * JSON reply is applied.
     */
    private void hideReport(){
        tvTicketCreditSales.setVisibility(View.GONE);
        tvTicketCashSales.setVisibility(View.GONE);
        tvTicketTotalSales.setVisibility(View.GONE);
        tvProductCreditSales.setVisibility(View.GONE);
        tvProductCashSales.setVisibility(View.GONE);
        tvProductTotalSales.setVisibility(View.GONE);
        tvTotalSales.setVisibility(View.GONE);
    }

    private void showReport(){
        tvTicketCreditSales.setVisibility(View.VISIBLE);
        tvTicketCashSales.setVisibility(View.VISIBLE);
        tvTicketTotalSales.setVisibility(View.VISIBLE);
        tvProductCreditSales.setVisibility(View.VISIBLE);
        tvProductCashSales.setVisibility(View.VISIBLE);
        tvProductTotalSales.setVisibility(View.VISIBLE);
        tvTotalSales.setVisibility(View.VISIBLE);
    }

    /**
     * Connect and write time out after 10 seconds, and reads after 100 seconds without data. Each
     * call gets its own client, so no connection pool is shared between requests.
     */
    protected static OkHttpClient getClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .build();

        return client;
    }
}
