package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.ScanProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Guest list of the current event: the tickets held by TicketSyncerUtil, and the validate and
 * check-in of one ticket picked from it.
 */
public class TicketsController extends Controller<Controller.ViewEvent, Controller.ViewState> {

  public List<Ticket> tickets = new ArrayList<>();
  public long ticketID;
  public ScanResult scanResult;

  public TicketSyncerUtil ticketSyncerUtil = TicketSyncerUtil.getInstance();

  private final ScanProvider _provider = ScanProvider.getInstance();

  @Override
  public void add(ViewEvent event) {
    switch (event) {
      case LOAD:
        _load();
        break;
      case RELOAD:
        _reload();
        break;
      case UPDATE:
        _update();
        break;
      case SAVE:
        _save();
        break;
    }
  }

  private String _eventId() {
    return String.valueOf(EventProvider.getInstance().getId());
  }

  private void _load() {
    tickets = ticketSyncerUtil.tickets;
    _state.postValue(ViewState.LOADED);
  }

  /**
   * Pulls the guest list changes. The syncer reports the end to its listener (onComplete or
   * onError), and the view loads again from there.
   */
  private void _reload() {
    Executors.newCachedThreadPool().execute(() -> ticketSyncerUtil.pullTickets());
  }

  /**
   * Validates ticketID. Offline, validateTicket also stores the check-in. Online, the scan-out and
   * quick-scan settings of the scan screen pick the request: a plain validate waits for SAVE.
   */
  private void _update() {
    Executors.newCachedThreadPool().execute(() -> {
      try {
        if (ticketSyncerUtil.isOffline()) {
          scanResult = ticketSyncerUtil.validateTicket(String.valueOf(ticketID));
        } else {
          Application.ScanSettings settings = Application.getInstance().scanSettings;
          scanResult = _provider.checkin(_eventId(), String.valueOf(ticketID), settings.scanOut, settings.quickScanMode).get();
        }
        _state.postValue(ViewState.UPDATED);
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
        _state.postValue(ViewState.ERROR);
      }
    });
  }

  /**
   * Offline, the check-in was stored by the validate (code 200), so SAVED is posted at once.
   * Online, only a valid "validate" result is confirmed, as the scanner does; any other result
   * was final already.
   */
  private void _save() {
    if (ticketSyncerUtil.isOffline()) {
      if (scanResult.getResult() == ScanResult.Result.OFFLINE_VALID) {
        _state.postValue(ViewState.SAVED);
      }
      return;
    }
    if (!scanResult.mode.equals("validate") || scanResult.result != 0) {
      return;
    }
    Executors.newCachedThreadPool().execute(() -> {
      try {
        scanResult = _provider.checkin(_eventId(), String.valueOf(ticketID), false, true).get();
        // A refused confirm is shown like any other result.
        _state.postValue(scanResult.result == 0 ? ViewState.SAVED : ViewState.UPDATED);
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
        _state.postValue(ViewState.ERROR);
      }
    });
  }

}
