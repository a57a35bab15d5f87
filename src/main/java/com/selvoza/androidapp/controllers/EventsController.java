/*
 * Loads the event list on a background thread. It reads the cached events from the database,
 * replaces them with the provider's result and stores that result back, then filters it for the
 * current user and groups it by grouping date for the view. The filtered list is also given to
 * EventProvider, and COMPLETE is posted after success and after the caught failures.
 */
package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.Database;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class EventsController extends Controller<Controller.ViewEvent, Controller.ViewState> {
    public Map<Date, List<Event>> map = new HashMap<>();
    public List<Event> events = new ArrayList<>();
    public TicketSyncerUtil.Status syncStatus;
    public String uuid;

    public EventProvider provider = EventProvider.getInstance();

    @Override
    public void add(ViewEvent event) {
        switch (event) {
            case LOAD -> _load();
            case UPDATE -> _update();
        }
    }

    private void _load() {
        // setValue requires LOAD to be added from the main thread.
        _state.setValue(ViewState.LOADING);

        var executors = Executors.newCachedThreadPool();
        executors.execute(() -> {
            try {
                // get cached
                events.clear();
                // If the provider call below fails, events keeps this cached list, but map and the
                // provider's events are not rebuilt from it.
                events = Database.get().eventDao().getAll();

                // get events
                var future = provider.getAll();
                events.clear();
                events = future.get();

                // store events
                Database.get().eventDao().insert(events);

                // remove past events
                var user = Application.getInstance().getUser_2();
                if (user.permissionLevel < 4 && !Application.getInstance().isPOSEnabled()) {
                    // Users below permission level 4 without POS enabled see only upcoming events
                    // whose eventType is 0 or 1; an event of type 2, for example, is removed.
                    events.removeIf(event -> event.eventType > 1 || !event.eventIsUpcoming());
                }

                events.removeIf(Event::eventHasExpired);

                // grouping
                map.clear();
                // The HashMap keeps no date order, so the view has to order the groups itself.
                map = events.stream().collect(Collectors.groupingBy(Event::getEventGroupingDate, HashMap::new, Collectors.toList()));

                provider.setEvents(events);

                // view state
                _state.postValue(ViewState.COMPLETE);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();

                _state.postValue(ViewState.COMPLETE);
            }
        });
    }

    private void _update() {
        _state.postValue(ViewState.UPDATED);
    }
}
