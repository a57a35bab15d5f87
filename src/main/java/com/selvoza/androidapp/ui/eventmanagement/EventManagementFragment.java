/*
 * Builds the event management screen: a header with the organization's logo and the event's dates
 * and name, and a menu whose entries depend on the user's permission level and the event's state.
 * Tapping an entry navigates to its destination by comparing the tapped label with the same
 * constants used to fill the list. Each label therefore serves as both display text and switch
 * key.
 */
package com.selvoza.androidapp.ui.eventmanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EventManagementFragment extends Fragment {
    /**
     * Users at this level or above see the report and summary entries. Below it the menu is empty.
     */
    private static final int BOX_OFFICE_LEVEL = 4;
    private static final int DEPT_MANAGER = 8;
    /**
     * Changing one of these texts changes both what the menu shows and the matching case in the
     * click switch. The two stay in step because both read the constant.
     */
    private static final String EVENT_SUMMARY = "Event Summary";
    private static final String NOTIFY_GUESTS = "Notify Guests";
    private static final String USER_REPORT = "User Report";


    public EventManagementFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_event_management, container, false);

        init(root);

        return root;
    }

    /**
     * Set up the page by binding the logo from user's organization and the event details.
     * @param root The document object of the fragment
     */
    private void init(View root) {
        // Load the logo
        String logo_url = Application.getInstance().getUser_2().logo;
        // An empty URL skips the load and leaves the layout's own image in place.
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

        initializeList(root);
    }

    /**
     * Set up for the list of options based on permission level.
     * @param root The document object of the fragment
     */
    private void initializeList(View root) {
        ArrayList<String> options = new ArrayList<>();

        boolean eventHasTicket = EventProvider.getInstance().passesOrSeasonTickets();

        int level = Application.getInstance().getUser_2().permissionLevel;
        boolean isEventUpcoming = EventProvider.getInstance().getEventIsUpcoming();

        // Example: level 4 on an upcoming event without passes or season tickets gives User
        // Report, Event Summary and Notify Guests. Level 3 gives an empty list.
        if (level >= BOX_OFFICE_LEVEL) {
            options.add(USER_REPORT);
            options.add(EVENT_SUMMARY);
            if (!eventHasTicket && isEventUpcoming) {
                options.add(NOTIFY_GUESTS);
            }
        }

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.item_event_management, R.id.textView, options);
        ListView lv = root.findViewById(R.id.lv_event_menu);
        lv.setAdapter(adapter);

        // The empty header and footer shift every list position by one. That is why the click
        // handler looks items up through the adapter view instead of indexing options.
        lv.addHeaderView(new View(getContext()), null, true);
        lv.addFooterView(new View(getContext()), null, true);

        lv.setOnItemClickListener(eventClickListener);
    }

    /**
     * OnClickListener for the options list, that switch based on user's option choice.
     */
    AdapterView.OnItemClickListener eventClickListener = (adapterView, view, i, l) -> {
        Object item = adapterView.getItemAtPosition(i);
        String option = item != null ? item.toString() : null;

        // The header and footer carry null data, so taps on them end here.
        if (option == null || view == null) {
            return;
        }

        // A label with no matching case does nothing.
        switch (option) {
            case USER_REPORT:
                Navigation.findNavController(view).navigate(R.id.navigation_user_report);
                break;
            case EVENT_SUMMARY:
                Navigation.findNavController(view).navigate(R.id.navigation_event_summary);
                break;
            case NOTIFY_GUESTS:
                Navigation.findNavController(view).navigate(R.id.navigation_notify_guest);
                break;
        }

    };
}
