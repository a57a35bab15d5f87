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
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerControllerTest {

    @Test
    public void offlineScanIsCheckedLocallyAndARepeatIsMarkedDuplicate() throws Exception {
        NewProcess.start();
        User user = new User();
        user.username = "ann";
        user.instanceId = "12";
        Application.getInstance().setUser(user);

        Ticket ticket = new Ticket();
        ticket.id = 1001;
        ticket.eventId = 7;
        ticket.instance = "12";
        ticket.remainingScans = 2;
        Database.get().ticketDao().insert(List.of(ticket));

        ScannerController controller = Controller.get(ScannerController.class);
        Event event = new Event();
        event.id = 7;
        controller.ticketSyncerUtil.setEvent(event);
        controller.ticketSyncerUtil.tickets = Database.get().ticketDao().getAllByEvent(7L, "12");
        controller.ticketSyncerUtil.offlineToggle(true);

        controller.ticketID = "1001";
        controller.add(Controller.ViewEvent.SUBMIT);
        _await(controller, Controller.ViewState.COMPLETE);
        assertEquals(200, controller.scanResult.result);
        assertFalse(controller.isDuplicate);

        controller.add(Controller.ViewEvent.LOAD);
        _await(controller, Controller.ViewState.UPDATED);
        assertEquals(1, controller.localScanned);

        controller.add(Controller.ViewEvent.SUBMIT);
        _await(controller, Controller.ViewState.COMPLETE);
        assertEquals(300, controller.scanResult.result);
        assertTrue(controller.isDuplicate);
    }

    /**
     * The controller works on its own threads and posts its state to the main looper.
     */
    private static void _await(ScannerController controller, Controller.ViewState state) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (controller.getState().getValue() == state) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + state);
    }
}
