/*
 * Scans a ticket twice in offline mode with no server. A ticket for event 7 with two remaining
 * scans goes into the local database, and the scanner's syncer is given that event and its
 * tickets. Each SUBMIT then checks ticketID locally. The first scan gives result 200 and LOAD then
 * counts one local scan; the repeat gives 300 and is marked duplicate.
 */
package com.selvoza.androidapp.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.Database;
import com.selvoza.androidapp.shared.NewProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerControllerTest {

    @Test
    public void offlineScanIsCheckedLocallyAndARepeatIsMarkedDuplicate() throws Exception {
        NewProcess.start();
        User user = new User();
        user.username = "ann";
        // The user's instance matches the ticket's instance "12", the same value getAllByEvent is
        // queried with below.
        user.instanceId = "12";
        Application.getInstance().setUser(user);

        Ticket ticket = new Ticket();
        ticket.id = 1001;
        ticket.eventId = 7;
        ticket.instance = "12";
        ticket.remainingScans = 2;
        Database.get().ticketDao().insert(List.of(ticket));

        ScannerController controller = new ScannerController();
        Event event = new Event();
        event.id = 7;
        controller.ticketSyncerUtil.setEvent(event);
        // The syncer's ticket list is filled straight from the database.
        controller.ticketSyncerUtil.tickets = Database.get().ticketDao().getAllByEvent(7L, "12");
        controller.ticketSyncerUtil.offlineToggle(true);

        // The id of the inserted ticket, given as a string.
        controller.ticketID = "1001";
        controller.add(Controller.ViewEvent.SUBMIT);
        assertEquals(Controller.ViewState.COMPLETE, States.await(controller, Controller.ViewState.COMPLETE));
        assertEquals(200, controller.scanResult.result);
        assertFalse(controller.isDuplicate);

        // LOAD refreshes the counts and ends in UPDATED rather than COMPLETE.
        controller.add(Controller.ViewEvent.LOAD);
        assertEquals(Controller.ViewState.UPDATED, States.await(controller, Controller.ViewState.UPDATED));
        assertEquals(1, controller.localScanned);

        // The same ticketID is submitted a second time.
        controller.add(Controller.ViewEvent.SUBMIT);
        assertEquals(Controller.ViewState.COMPLETE, States.await(controller, Controller.ViewState.COMPLETE));
        assertEquals(300, controller.scanResult.result);
        assertTrue(controller.isDuplicate);
    }
}
