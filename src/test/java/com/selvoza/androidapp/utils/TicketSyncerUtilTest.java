package com.selvoza.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvoza.androidapp.daos.TicketDao;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Database;
import com.selvoza.androidapp.shared.NewProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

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
        ticketDao.insert(List.of(_ticket(1001, "Zoe", false), _ticket(1002, "Abe", true)));

        Event event = new Event();
        event.id = 7;
        TicketSyncerUtil syncer = TicketSyncerUtil.getInstance();
        syncer.setEvent(event);
        // what a pull leaves in memory: the event's tickets for this user, by name
        syncer.tickets = ticketDao.getAllByEvent(7L, "12");
        assertEquals("Abe", syncer.tickets.get(0).firstName);

        ScanResult valid = syncer.validateTicket("1001");
        ScanResult scanned = syncer.validateTicket("1002");
        ScanResult unknown = syncer.validateTicket("999");

        assertEquals(200, valid.result);
        assertEquals(1, scanned.result);
        assertEquals(500, unknown.result);

        List<Ticket> stored = ticketDao.getAllHasLocalChangeByEvent(7L);
        assertEquals(1, stored.size());
        assertEquals(1001, stored.get(0).id);
        assertTrue(stored.get(0).scanned);
        assertEquals("ann", stored.get(0).scanUser);
        assertEquals(1, syncer.getLocalScannedTotal());
    }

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
