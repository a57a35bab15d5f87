/*
 * Logs in through LoginController against the StandInServer, loads an EventsController and
 * compares its map of events, grouped by start day, with what each user should see. A box-office
 * user gets past and future days but not an expired event; a scanner user gets only today and
 * later days. Each test starts the server and a new process first. The expected keys are local
 * midnights, so they must match the controller's day keys to the millisecond.
 */
package com.selvoza.androidapp.controllers;

import static org.junit.Assert.assertEquals;

import com.selvoza.androidapp.StandInServer;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.shared.Controller.ViewEvent;
import com.selvoza.androidapp.shared.Controller.ViewState;
import com.selvoza.androidapp.shared.Database;
import com.selvoza.androidapp.shared.NewProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EventsControllerTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        NewProcess.start();
    }

    @Test
    public void boxOfficeSeesEveryEventButExpiredOnesGroupedByStartDay() throws Exception {
        EventsController events = _load("boxoffice", "box-pass-1");

        // all eight are cached; the one that ended 45 days ago is not shown
        assertEquals(8, Database.get().eventDao().getAll().size());
        // Map equality ignores the map type, so Map.of can be compared with the TreeMap from _ids.
        // Within a day the ids keep the controller's order, as 101 then 102 today.
        assertEquals(Map.of(_day(-10), List.of(104), _day(-8), List.of(108), _day(-3), List.of(106), _day(0), List.of(101, 102),
                _day(2), List.of(103), _day(5), List.of(105)), _ids(events.map));
    }

    @Test
    public void scannerSeesOnlyUpcomingTicketedEvents() throws Exception {
        EventsController events = _load("scanner", "scan-pass-1");

        assertEquals(Map.of(_day(0), List.of(101, 102), _day(2), List.of(103)), _ids(events.map));
    }

    private static EventsController _load(String username, String password) throws Exception {
        LoginController login = new LoginController();
        login.clientId = "selvoza";
        login.username = username;
        login.password = password;
        login.add(ViewEvent.SUBMIT);
        // Waits for COMPLETE or ERROR, whichever comes first, so a refused login ends the wait and
        // fails the assert here.
        assertEquals(ViewState.COMPLETE, States.await(login, ViewState.COMPLETE, ViewState.ERROR));

        EventsController events = new EventsController();
        events.add(ViewEvent.LOAD);
        // LOAD only completes after login has stored a user, which is why _load logs in first.
        assertEquals(ViewState.COMPLETE, States.await(events, ViewState.COMPLETE));
        return events;
    }

    private static Map<Date, List<Integer>> _ids(Map<Date, List<Event>> map) {
        // The merge function is never called, since the source map's keys are unique. This toMap
        // overload still needs one in order to accept TreeMap::new, which sorts the days.
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(event -> event.id).collect(Collectors.toList()), (a, b) -> a, TreeMap::new));
    }

    /** Local midnight, days from today, as the stand-in server's data dates its events. */
    private static Date _day(int days) {
        // For example, _day(-3) is midnight three days before today. Adding days after zeroing the
        // time rolls across month ends, and zeroed milliseconds let the keys compare equal.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }
}
