/*
 * Lists the user's events across three tabs: upcoming, other (upcoming events with passes or
 * season tickets) and past, with a name search, a sync banner for unsynced tickets and a logout
 * menu. onCreateView builds the adapter and its tap handler, reads an optional "uuid" argument
 * into the controller and asks it to load; the controller's state then drives the spinner and, on
 * LOADED or COMPLETE, _complete sets up tabs, search and the sync banner. Each tab choice rebuilds
 * a date-keyed map from the controller's map, passes it to the adapter's init and reapplies the
 * current search text. Tapping an event stores it for the ticket syncer and the event provider,
 * resets scan settings, then opens the scanner or the menu depending on permission level and
 * enabled features.
 */
package com.selvoza.androidapp.ui.events;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.EventsController;
import com.selvoza.androidapp.databinding.FragmentEventsBinding;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.CardReaderUtil;
import com.selvoza.androidapp.utils.ColorsUtil;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EventsFragment extends Fragment implements MenuProvider {
    /**
     * These values are tab positions in tlFilter and are compared directly with tab indices in
     * setupFilters and updateFilterDisplay.
     */
    private static final int UPCOMING_EVENTS = 0;
    private static final int OTHER_EVENTS = 1;
    private static final int PAST_EVENTS = 2;
    /**
     * Permission level from which a user may reach the menu instead of going straight to the
     * scanner.
     */
    private static final int BOX_OFFICE_LEVEL = 4;
    private EventsController _controller = Controller.get(EventsController.class);
    private EventsAdapter _adapter;
    private FragmentEventsBinding _binding;
    private Application _app = Application.getInstance();
    private TicketSyncerUtil _ticketSyncerUtil = TicketSyncerUtil.getInstance();
    private Context context;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _binding = FragmentEventsBinding.inflate(inflater, container, false);

        /* Observe changes to state */
        _controller.getState().observe(getViewLifecycleOwner(), state -> {
            // Any other state is ignored by this screen.
            switch (state) {
                case LOADING:
                    _loading();
                    break;

                case LOADED:
                case COMPLETE:
                    _complete();
                    break;
            }
        });

        if (getActivity() != null) {
            // Tied to the view lifecycle, so the menu provider is removed when this view is
            // destroyed.
            getActivity().addMenuProvider(this, getViewLifecycleOwner());
        }

        context = getContext();
        EventProvider eventProvider = EventProvider.getInstance();
        // On a Stripe sales account any card reader connection is dropped when the event list is
        // shown.
        if (eventProvider.getPlatform().equals(Event.SalesAccount.Stripe)) {
            CardReaderUtil cardReaderUtil = CardReaderUtil.getInstance();
            cardReaderUtil.disconnect();
        }

        _adapter = new EventsAdapter(_controller, event -> {
            EventProvider eventProvider1 = EventProvider.getInstance();
            // The previous event id is read before the event is replaced, so the check further
            // down can tell whether a different event was picked.
            int previousId = eventProvider1.getId();
            eventProvider1.event = event;

            _ticketSyncerUtil.setEvent(eventProvider1.event);
            CardReaderUtil cardReaderUtil = CardReaderUtil.getInstance();
            // Each chosen event starts with fresh scan settings.
            Application.getInstance().scanSettings = new Application.ScanSettings();

            // Users below level 4, or any user when both POS and products are disabled, go
            // straight to the scanner; a level 3 user always does.
            if(_app.getUser_2().permissionLevel < BOX_OFFICE_LEVEL || (!_app.isPOSEnabled() && !_app.isProductEnabled())) {
                Navigation.findNavController(_binding.getRoot()).navigate(R.id.navigation_scan);
                // As the menu does, once the scanner has set itself as the pull's listener.
                _binding.getRoot().post(_ticketSyncerUtil::queuePullTickets);
            } else {
                // With a reader connected, picking a different event stores it and disconnects;
                // picking the same event disconnects only on a Stripe account, otherwise the
                // connection stays.
                if(eventProvider1.getEvent() != null && cardReaderUtil.getConnectedReader() != null) {
                    if (previousId != event.id) {
                        eventProvider1.setEvent(event);
                        cardReaderUtil.disconnect();
                    } else if (eventProvider1.getPlatform().equals(Event.SalesAccount.Stripe)) {
                        cardReaderUtil.disconnect();
                    }
                }
                Navigation.findNavController(_binding.getRoot()).navigate(R.id.navigation_menu);
            }
        });
        _binding.rvProfile.removeAllViewsInLayout();
        _binding.rvProfile.setLayoutManager(new LinearLayoutManager(getActivity()));
        _binding.rvProfile.setAdapter(_adapter);

        Bundle args = getArguments();
        // Missing arguments or a missing key both leave the controller's uuid null.
        _controller.uuid = (args != null) ? args.getString("uuid", null) : null;

        _binding.llSync.setOnClickListener(view -> {
            // The banner is hidden at once and all tickets are pushed.
            _binding.llSync.setVisibility(View.GONE);
            _ticketSyncerUtil.pushAllTickets();
        });
        MainActivity mainActivity = (MainActivity) requireActivity();
        // The activity can also hide the sync banner through this callback.
        mainActivity.setListener(() -> _binding.llSync.setVisibility(View.GONE));

        // Starts the load; results arrive through the state observer registered above.
        _controller.add(Controller.ViewEvent.LOAD);

        return _binding.getRoot();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Clearing first leaves only the logout item in the menu.
        menu.clear();
        menuInflater.inflate(R.menu.fragment_logout, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.mnu_logout) {
            this._app.showLogoutDialog();
        }
        // The item is reported as not consumed even after the logout dialog is shown.
        return false;
    }

    private void _loading() {
        _binding.pbLoading.setVisibility(View.VISIBLE);
    }

    private void _complete() {
        // After a login, tickets are pushed once and the flag is reset so later loads do not
        // repeat it.
        if (_app.fromLogin) {
            _ticketSyncerUtil.pushAllTickets();
            _app.fromLogin = false;
        }

        _binding.pbLoading.setVisibility(View.GONE);
        setupFilters();
        _binding.edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every text change re-runs the adapter's filter on the current tab's data.
                _adapter.filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The banner shows only while at least one ticket is unsynced.
        int count = _ticketSyncerUtil.checkForUnsyncedTickets();
        if(count > 0){
            _binding.llSync.setVisibility(View.VISIBLE);
        } else {
            _binding.llSync.setVisibility(View.GONE);
        }

    }

    private void setupFilters() {
        TabLayout filterTabs = _binding.tlFilter;

        //Select Upcoming Events on startup
        TabLayout.Tab firstTab = filterTabs.getTabAt(UPCOMING_EVENTS);
        if (firstTab != null) {
            firstTab.select();
            // The first tab is selected before the listener is added, so its data is loaded by
            // this direct call.
            updateEventsData(UPCOMING_EVENTS, _controller.map);
        }

        filterTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // A position of -1 means the tab has no position, and the upcoming filter is used
                // instead.
                if(position != -1) {
                    updateEventsData(position, _controller.map);
                }
                else {
                    updateEventsData(UPCOMING_EVENTS, _controller.map);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void updateEventsData(int filter, Map<Date, List<Event>> _tmp) {
        updateFilterDisplay(filter);

        // Past events are listed newest date first; the other tabs list oldest first.
        Comparator<Date> dateComparator = (filter == PAST_EVENTS) ? Comparator.reverseOrder() : Comparator.naturalOrder();
        Map<Date, List<Event>> filteredData = new TreeMap<>(dateComparator);
        int count = 0;

        for (Date date : _tmp.keySet()) {
            List<Event> filteredEvents = new ArrayList<>();
            for (Event event : _tmp.get(date)) {
                // An upcoming event goes to exactly one of the upcoming or other tabs depending on
                // passes or season tickets; an event that is not upcoming appears only under past.
                if (event.eventIsUpcoming()) {
                    boolean hasSeasonTickets = event.passesOrSeasonTickets();

                    if (filter == UPCOMING_EVENTS && !hasSeasonTickets) {
                        filteredEvents.add(event);
                        count++;
                    } else if (filter == OTHER_EVENTS && hasSeasonTickets) {
                        filteredEvents.add(event);
                        count++;
                    }
                } else if(filter == PAST_EVENTS){
                    filteredEvents.add(event);
                    count++;
                }
            }

            if (!filteredEvents.isEmpty()) {
                filteredData.put(date, filteredEvents);
            }

        }
        updateViewHeaderDisplay(filter, count);
        // init replaces the adapter's unfiltered data, then the current search text is applied
        // again so a typed query survives a tab change.
        _adapter.init(filteredData, count);
        _adapter.filter(_binding.edtSearch.getText().toString());
    }

    private void updateViewHeaderDisplay(int filter, int count) {
        int noEventsTextRes;
        switch (filter) {
            case OTHER_EVENTS:
                noEventsTextRes = R.string.event_blank_other;
                break;
            case PAST_EVENTS:
                noEventsTextRes = R.string.event_blank_past;
                break;
            default:
                noEventsTextRes = R.string.event_blank_upcoming;
                break;
        }
        _binding.tvNoEvents.setText(getString(noEventsTextRes));
        // The past-events note shows only with more than one past event; with exactly one it stays
        // hidden.
        _binding.tvPastInfo.setVisibility((filter == PAST_EVENTS && count > 1) ? View.VISIBLE : View.GONE);

        // With no events the search box is hidden and the tab's empty-list text is shown.
        if (count < 1) {
            _binding.cvSearch.setVisibility(View.GONE);
            _binding.tvNoEvents.setVisibility(View.VISIBLE);
        } else {
            _binding.cvSearch.setVisibility(View.VISIBLE);
            _binding.tvNoEvents.setVisibility(View.GONE);
        }
    }

    private void updateFilterDisplay(int filter) {
        // The user's branding colour string is parsed into the selected tab's fill.
        int brandColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());

        // A text colour that contrasts with the brand colour is used as the selected tab's stroke.
        int textColorOnBrand = ColorsUtil.getContrastingTextColor(brandColor);

        int backgroundColor = getResources().getColor(R.color.tabBackgroundUnselected, null);
        int strokeColor = getResources().getColor(R.color.tabStrokeUnselected, null);

        // The 6dp and 4dp insets and the 16dp corner radius are converted to pixels for the
        // current screen density.
        float verticalInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        float horizontalInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        // The tab views are read from the TabLayout's first child, which holds one child per tab
        // in position order.
        ViewGroup slidingTabs = (ViewGroup) _binding.tlFilter.getChildAt(0);

        for (int i = 0; i < slidingTabs.getChildCount(); i++) {
            View tabView = slidingTabs.getChildAt(i);
            if (tabView != null) {
                // The selector drawable is fetched for each tab and the layer for the selected or
                // unselected look is chosen by comparing the tab index with the filter.
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.tabs_selector);
                if (layerDrawable != null) {
                    GradientDrawable tabDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(i == filter ? R.id.selectedItem : R.id.unselectedItem);
                    if (tabDrawable != null) {
                        tabDrawable.setColor(i == filter ? brandColor : backgroundColor);
                        tabDrawable.setCornerRadius(cornerRadius);
                        // Stroke width 1 is in pixels, not density-scaled.
                        tabDrawable.setStroke(1, i == filter ? textColorOnBrand : strokeColor);
                        tabDrawable.setShape(GradientDrawable.RECTANGLE);
                    }

                    LayerDrawable drawable = new LayerDrawable(new Drawable[]{tabDrawable});

                    // Insetting the single layer by 4dp at the sides and 6dp above and below
                    // leaves a gap around each tab's rounded background.
                    drawable.setLayerInset(
                            0,
                            (int) horizontalInset,
                            (int) verticalInset,
                            (int) horizontalInset,
                            (int) verticalInset
                    );

                    tabView.setBackground(drawable);

                }
            }
        }
    }

}
