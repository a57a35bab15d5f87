/*
 * Groups events under date headers for a list and supports a name search over that grouping. init
 * hands the full grouping and its event count to GroupAdapter.setData and keeps both, and filter
 * rebuilds a subset from that kept copy on every call, so successive queries never narrow an
 * already-filtered set. Headers show the date as weekday, month and day with an English ordinal
 * suffix; each item shows the event name, start time, type icon and type name, and a tap passes
 * the event to the Listener.
 */
package com.selvoza.androidapp.ui.events;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.EventsController;
import com.selvoza.androidapp.databinding.ItemEventBinding;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.GroupAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventsAdapter extends GroupAdapter<Date, Event, ItemEventBinding> {
    /**
     * Called with the tapped event by the click handler set in renderItem.
     */
    public Listener _listener;
    private EventsController controller;
    /**
     * Unfiltered grouping from init; filter always starts from this, not from what is shown.
     */
    private Map<Date, List<Event>> rawData;
    /**
     * Event total from init, kept alongside the unfiltered grouping.
     */
    private int rawCount;
    public EventsAdapter(int layout) {
        super(layout);
        controller = Controller.get(EventsController.class);
    }

    public EventsAdapter(EventsController controller, Listener listener) {
        super(R.layout.item_event);
        this.controller = Controller.get(EventsController.class);

        this.controller = controller;
        this._listener = listener;
    }

    public void init(Map<Date, List<Event>> data, int total) {
        setData(data, total);
        rawData = data;
        rawCount = total;
    }

    /**
     * Case-insensitive substring match on the event name; an empty query keeps every event.
     * Results keep the date order of the data given to init. This does nothing before init.
     */
    public void filter(String newText) {
        // count becomes the total passed to setData, the number of matching events across all
        // dates.
        Map<Date, List<Event>> filteredData = new LinkedHashMap<>();
        int count = 0;
        if(rawData == null) return;
        for (Date date : rawData.keySet()) {
            List<Event> filteredEvents = new ArrayList<>();
            for (Event event : rawData.get(date)) {
                if (event.eventName.toLowerCase().contains(newText.toLowerCase())) {
                    filteredEvents.add(event);
                    count++;
                }
            }
            // Dates with no matching events are dropped so no header appears without rows.
            if (!filteredEvents.isEmpty()) {
                filteredData.put(date, filteredEvents);
            }

        }
        setData(filteredData, count);
    }

    public interface Listener {
        void onItemClick(Event event);
    }

    @Override
    public void renderHeader(final View view, final Date data) {
        // The header view is cast to TextView and styled here at 18sp bold.
        final TextView tvDate = (TextView) view;
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvDate.setTypeface(null, Typeface.BOLD);
        tvDate.setText(_getHeader(data));
    }

    @Override
    public void renderItem(final ItemEventBinding binding, final Event data, final int section) {
        // Each row gets the top-border background.
        binding.getRoot().setBackgroundResource(R.drawable.bg_border_top);

        binding.tvTitle.setText(data.eventName);

        binding.tvSubtitle.setText(data.getFormattedStartTime());

        binding.ivType.setImageResource(data.getTypeDrawable());

        binding.tvType.setText(data.getTypeName());


        // The listener captures this row's event, so the tap reports the event that was bound.
        binding.getRoot().setOnClickListener(view -> {
            this._listener.onItemClick(data);
        });
    }

    @Override
    protected ItemEventBinding inflateBinding(View view) {
        return ItemEventBinding.bind(view);
    }

    private String _getHeader(Date date) {
        // Locale.US keeps English day and month names; for example March 1 on a Friday becomes
        // "Friday, March 1" plus "st", giving "Friday, March 1st".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.US);

        // Calendar and the formatter both use the device's default time zone, so the suffix
        // matches the printed day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        String dayNumberSuffix = _getDayNumberSuffix(dayOfMonth);

        return dateFormat.format(date) + dayNumberSuffix;
    }
    private String _getDayNumberSuffix(int day) {
        // 11, 12 and 13 take "th" despite their last digit, while 21, 22 and 23 give "21st",
        // "22nd" and "23rd".
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }
}
