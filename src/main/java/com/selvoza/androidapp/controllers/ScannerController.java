package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.GuestCount;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.ScanProvider;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class ScannerController extends Controller<Controller.ViewEvent, Controller.ViewState> {

  public ScanResult scanResult;
  public ScanResult prevScanResult;
  public String ticketID;
  public boolean isScanOut;
  public boolean isQuickScan;
  public boolean isDuplicate;
  public int scannedIn;
  public int totalGuests;
  public int localScanned;

  public TicketSyncerUtil ticketSyncerUtil = TicketSyncerUtil.getInstance();

  private final ScanProvider _provider = ScanProvider.getInstance();

  @Override
  public void add(ViewEvent event) {
    switch (event) {
      case LOAD:
        _load();
        break;
      case SUBMIT:
        _submit();
        break;
      case SAVE:
        _save();
        break;
      case UPDATE:
        _update();
        break;
    }
  }

  /**
   * The event id is read on every request, so a controller built for one event follows the event
   * picked later.
   */
  private String _eventId() {
    return String.valueOf(EventProvider.getInstance().getId());
  }

  private void _load() {
    Executors.newCachedThreadPool().execute(() -> {
      try {
        localScanned = ticketSyncerUtil.getLocalScannedTotal();
        // Offline there is no count to fetch; only the local tally is refreshed.
        if (ticketSyncerUtil.isOffline()) {
          _state.postValue(ViewState.UPDATED);
          return;
        }
        GuestCount count = _provider.getGuestCount(_eventId()).get();
        // A null count ends the task silently. scannedIn and totalGuests keep their last values,
        // and no state is posted. Failures below are only logged, with no ERROR state.
        if (count == null) {
          return;
        }
        scannedIn = count.scanned;
        totalGuests = count.total;
        _state.postValue(ViewState.UPDATED);
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
      }
    });
  }

  private void _submit() {
    Executors.newCachedThreadPool().execute(() -> {
      try {
        isDuplicate = false;
        // Offline, the ticket is checked against the local list and stored there; a repeat of
        // the last accepted id comes back as 300.
        if (ticketSyncerUtil.isOffline()) {
          scanResult = ticketSyncerUtil.validateTicket(ticketID);
          isDuplicate = scanResult.getResult() == ScanResult.Result.REPEATED_SCAN;
          _state.postValue(ViewState.COMPLETE);
          return;
        }
        // ticketID, isScanOut and isQuickScan are read when the worker runs, so set them before
        // adding SUBMIT.
        scanResult = _provider.checkin(_eventId(), ticketID, isScanOut, isQuickScan).get();
        _state.postValue(ViewState.COMPLETE);
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
        _state.postValue(ViewState.ERROR);
      }
    });
  }

  /**
   * Always checks in as a quick scan, never a scan-out, and posts SUBMITTED once the server took
   * it. Offline there is nothing left to send: validateTicket has already stored the check-in.
   */
  private void _save() {
    if (ticketSyncerUtil.isOffline()) {
      return;
    }
    Executors.newCachedThreadPool().execute(() -> {
      try {
        scanResult = _provider.checkin(_eventId(), ticketID, false, true).get();
        _state.postValue(ViewState.SUBMITTED);
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
        _state.postValue(ViewState.ERROR);
      }
    });
  }

  /**
   * Pushes the offline check-ins. The outcome reaches the view through the TicketSyncerListener
   * it set on ticketSyncerUtil.
   */
  private void _update() {
    ticketSyncerUtil.pushTickets(false);
  }

}
