/*
 * Shows a read-only summary of the current event: branding, logo, event name and times, then a
 * table of tickets issued, scans, revenue, attendance and capacity. The figures come from the
 * future returned by EventProvider.getSummary, which is awaited on a background thread, and they
 * are written to the views on the UI thread.
 */
package com.selvoza.androidapp.ui.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.EventSummary;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class EventSummaryActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_summary);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view on every resume.
        FirebaseUtil.logScreenView("Event Summary", this.getLocalClassName());
    }

    private void init() {
        final ActionBar supportActionBar = getSupportActionBar();
        // Color.parseColor throws for unreadable color text, so the stored branding color must
        // parse.
        final int brandingColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());
        if(supportActionBar != null){
            supportActionBar.setBackgroundDrawable(new ColorDrawable(brandingColor));
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(brandingColor);
        }

        String logo = Application.getInstance().getUser_2().logo;

        // An empty logo string skips loading and leaves the layout's image as it is.
        if(!logo.isEmpty()) {
            ImageView imageView = findViewById(R.id.ivLogoBrand2);
            Picasso.with(this.getApplicationContext())
                    .load(logo).fit().centerInside()
                    .into(imageView);
        }

        TextView startDatetime = findViewById(R.id.tv_start_datetime);
        TextView endDatetime = findViewById(R.id.tv_end_datetime);
        TextView eventName = findViewById(R.id.tv_event_name);
        startDatetime.setText(EventProvider.getInstance().getStartTimeFormatted());
        endDatetime.setText(EventProvider.getInstance().getEndTimeFormatted());
        eventName.setText(EventProvider.getInstance().getName());

        TextView ticketIssued = findViewById(R.id.tv_ticket_issued);
        TextView scanIn = findViewById(R.id.tv_scanned_in);
        TextView ticketRevenue = findViewById(R.id.tv_ticket_revenue);
        TextView attendance = findViewById(R.id.tv_attendance);
        TextView eventCapacity = findViewById(R.id.tv_event_capacity);
        // The views and the provider are captured in locals before the worker starts. The
        // background task only reads them and writes back through runOnUiThread.
        EventProvider eventModel = EventProvider.getInstance();
        TableLayout tableLayout = findViewById(R.id.tbl_report);
        // The table is made visible before the data arrives, so it first shows whatever text the
        // layout holds.
        tableLayout.setVisibility(View.VISIBLE);
        // The summary is awaited on a worker thread, so the screen shows at once; the texts are set
        // on the UI thread.
        Executors.newCachedThreadPool().execute(() -> {
            try {
                // get() blocks this thread until the summary is ready. On failure the trace is
                // printed and the fields keep their layout text.
                EventSummary summary = eventModel.getSummary().get();
                // Grouped digits with exactly two decimals. Example: a net_revenue of 1234567.5
                // becomes "$1,234,567.50", and 0 becomes "$0.00".
                DecimalFormat df = new DecimalFormat("###,###,##0.00");

                String form  = "$" +df.format(summary.net_revenue);

                runOnUiThread(() -> {
                    ticketIssued.setText(String.valueOf(summary.tickets_issued));
                    scanIn.setText(String.valueOf(summary.scanned_in));
                    ticketRevenue.setText(form );
                    // Attendance is shown as given, with "%" appended, so 85 shows as "85%"; no
                    // scaling is done here.
                    attendance.setText(summary.attendance + "%");
                    eventCapacity.setText(String.valueOf(summary.event_capacity));
                });
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

}
