/*
 * Covers the ticket syncer in three tests. The first validates scans offline against the tickets
 * held in memory and checks which of them are saved as local changes. The second has the server
 * refuse a check-in of an unknown pass, then runs two pushes back to back: nothing is left pending
 * and the known pass loses exactly one remaining scan on the server. The third formats the
 * last-sync stamp before any pull, in a fixed time zone.
 */
package com.selvoza.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.daos.TicketDao;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Database;
import com.selvoza.androidapp.shared.NewProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TicketSyncerUtilTest {

    @Test
    public void offlineScanChecksTheDownloadedTicketsAndStoresTheScan() throws Exception {
        NewProcess.start();
        User user = new User();
        user.username = "ann";
        user.instanceId = "12";
        Application.getInstance().setUser(user);

        TicketDao ticketDao = Database.get().ticketDao();
        // Through _ticket, the first ticket is unscanned with one scan left and the second is
        // already scanned with none left.
        ticketDao.insert(List.of(_ticket(1001, "Zoe", false), _ticket(1002, "Abe", true)));

        Event event = new Event();
        event.id = 7;
        TicketSyncerUtil syncer = TicketSyncerUtil.getInstance();
        syncer.setEvent(event);
        // what a pull leaves in memory: the event's tickets for this user, by name
        syncer.tickets = ticketDao.getAllByEvent(7L, "12");
        // The ticket inserted second comes first in the list.
        assertEquals("Abe", syncer.tickets.get(0).firstName);

        ScanResult valid = syncer.validateTicket("1001");
        ScanResult scanned = syncer.validateTicket("1002");
        ScanResult unknown = syncer.validateTicket("999");

        // An unscanned ticket returns 200, an already scanned one returns 1, and an id not in the
        // list returns 500.
        assertEquals(200, valid.result);
        assertEquals(1, scanned.result);
        assertEquals(500, unknown.result);

        // Only the accepted scan is saved as a local change. The repeat scan and the unknown id
        // leave nothing pending.
        List<Ticket> stored = ticketDao.getAllHasLocalChangeByEvent(7L);
        assertEquals(1, stored.size());
        assertEquals(1001, stored.get(0).id);
        assertTrue(stored.get(0).scanned);
        assertEquals("ann", stored.get(0).scanUser);
        assertEquals(1, syncer.getLocalScannedTotal());
    }

    /**
     * The server refuses a check-in of a pass it does not know: the pass no longer waits for a sync.
     * Two pushes at once (a tap on the events banner as the app stops) send a check-in once.
     */
    @Test
    public void aPassRefusedAtSyncIsNoLongerPendingAndTwoPushesSendACheckInOnce() throws Exception {
        Screens.logIn("scanner", "scan-pass-1");
        int remaining = _remainingScans(9900001);
        Ticket pass = _ticket(9900099, "Gone", false), flo = _ticket(9900001, "Flo", false);
        // Both tickets are flagged as flex passes under the same instance, so getAllFlexPasses
        // returns both.
        pass.isFlexPass = flo.isFlexPass = true;
        pass.instance = flo.instance = "selvoza";
        TicketDao ticketDao = Database.get().ticketDao();
        ticketDao.insert(List.of(pass, flo));
        Event event = new Event();
        event.id = 101;
        event.flexPassesAllowed = true;
        TicketSyncerUtil syncer = TicketSyncerUtil.getInstance();
        syncer.setEvent(event);
        syncer.tickets = ticketDao.getAllFlexPasses("selvoza");
        // Offline, both passes are accepted, including the one the server does not know.
        assertEquals(200, syncer.validateTicket("9900099").result);
        assertEquals(200, syncer.validateTicket("9900001").result);

        // An empty status listener is set before pushing.
        syncer.setStatusListener(status -> { });
        syncer.pushAllTickets();
        syncer.pushAllTickets();
        // The wait lasts until nothing is unsynced. The refused pass must therefore stop counting
        // as pending too.
        Screens.await(() -> syncer.checkForUnsyncedTickets() == 0);
        assertEquals(0, syncer.getLocalScannedTotal());
        // The known pass has exactly one fewer scan on the server, so the two pushes sent its
        // check-in once.
        assertEquals(remaining - 1, _remainingScans(9900001));
    }

    /** Before the first pull the stamp is the epoch: 31 December 1969 in New York. */
    @Test
    public void theSyncStampShowsTheCalendarYear() throws Exception {
        NewProcess.start();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped to a fixed one and restored in finally, so the change cannot
        // leak into other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The expected stamp starts with a space, time first and date after.
            assertEquals(" 07:00 PM 12/31/69", TicketSyncerUtil.getInstance().getLastSyncTimestamp());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static int _remainingScans(long passId) throws Exception {
        // findFirst().get() throws NoSuchElementException when the pass is not in the server's
        // list.
        return EventProvider.getInstance().getPasses(0).get().passes.stream().filter(t -> t.id == passId).findFirst().get().remainingScans;
    }

    /**
     * Scanned tickets get 0 remaining scans and unscanned ones get 1. The event id and instance
     * match those used in the first test.
     */
    private static Ticket _ticket(long id, String firstName, boolean scanned) {
        Ticket ticket = new Ticket();
        ticket.id = id;
        ticket.eventId = 7;
        ticket.instance = "12";
        ticket.firstName = firstName;
        ticket.remainingScans = scanned ? 0 : 1;
        ticket.scanned = scanned;
        return ticket;
    }
}
