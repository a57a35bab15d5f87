package com.selvoza.androidapp.ui.eventmanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.EventSummary;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Shows the event header and the ticket summary for the current event.
 */
public class EventSummaryFragment extends Fragment {

    public EventSummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_event_summary, container, false);

        init(root);

        return root;
    }

    /**
     * Set up the page by binding the logo from user's organization, and the ticket summary.
     * @param root The document object of the fragment
     */
    private void init(View root) {
        String logo_url = Application.getInstance().getUser_2().logo;
        if (!logo_url.isEmpty()) {
            ImageView ivLogo = root.findViewById(R.id.iv_logo);
            Picasso.get().load(logo_url)
                    .fit()
                    .centerInside()
                    .into(ivLogo);
        }

        // Setup header
        TextView tvStartDate = root.findViewById(R.id.tv_start_date);
        TextView tvEndDate = root.findViewById(R.id.tv_end_date);
        TextView tvEventName = root.findViewById(R.id.tv_event_name);

        tvStartDate.setText(EventProvider.getInstance().getStartTimeFormatted());
        tvEndDate.setText(EventProvider.getInstance().getEndTimeFormatted());
        tvEventName.setText(EventProvider.getInstance().getName());

        // Setup ticket summary
        TextView tvTicketIssued = root.findViewById(R.id.tv_ticket_issued);
        TextView tvScannedIn = root.findViewById(R.id.tv_scanned_in);
        TextView tvTicketRevenue = root.findViewById(R.id.tv_ticket_revenue);
        TextView tvAttendance = root.findViewById(R.id.tv_attendance);
        TextView tvEventCapacity = root.findViewById(R.id.tv_event_capacity);

        EventProvider provider = EventProvider.getInstance();

        // Show summary section
        TableLayout report = root.findViewById(R.id.tbl_report);
        report.setVisibility(View.VISIBLE);

        // Wait for the summary data on a worker thread, so the screen shows at once. The texts are
        // set on the UI thread.
        Executors.newCachedThreadPool().execute(() -> {
            try {
                // get() blocks this thread until the summary arrives. On failure the table stays
                // visible with the layout's default texts.
                EventSummary summary = provider.getSummary().get();

                // Format content
                final DecimalFormat df = new DecimalFormat("###,###,##0.00");
                String rev = "$" + df.format(summary.net_revenue);

                // Set text for summary
                root.post(() -> {
                    tvTicketIssued.setText(String.valueOf(summary.tickets_issued));
                    tvScannedIn.setText(String.valueOf(summary.scanned_in));
                    tvTicketRevenue.setText(rev);
                    // attendance is printed as is, followed by "%", so it must already be a percentage.
                    tvAttendance.setText(summary.attendance+"%");
                    // Uses the default locale, e.g. 2500 shows as "2,500" in a US locale.
                    tvEventCapacity.setText(NumberFormat.getNumberInstance().format(summary.event_capacity));
                });


            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });

    }
}
