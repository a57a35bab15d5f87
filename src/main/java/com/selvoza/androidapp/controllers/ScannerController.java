package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.GuestCount;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.ScanProvider;
import com.selvoza.androidapp.shared.Controller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class ScannerController extends Controller<Controller.ViewEvent, Controller.ViewState> {

  public ScanResult scanResult;
  public String ticketID;
  public boolean isScanOut;
  public boolean isQuickScan;
  public int scannedIn;
  public int totalGuests;

  private final ScanProvider _provider = ScanProvider.getInstance();
  /**
   * The event id is read once, when this controller is built. A later change of id in
   * EventProvider is not seen here.
   */
  private final String _eventId = String.valueOf(EventProvider.getInstance().getId());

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
    }
  }

  private void _load() {
    Executors.newCachedThreadPool().execute(() -> {
      try {
        GuestCount count = _provider.getGuestCount(_eventId).get();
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
        // ticketID, isScanOut and isQuickScan are read when the worker runs, so set them before
        // adding SUBMIT.
        scanResult = _provider.checkin(_eventId, ticketID, isScanOut, isQuickScan).get();
        _state.postValue(ViewState.COMPLETE);
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
        _state.postValue(ViewState.ERROR);
      }
    });
  }

  /**
   * Always checks in as a quick scan, never a scan-out. No state is posted on success or failure,
   * so observers are not told the outcome.
   */
  private void _save() {
    Executors.newCachedThreadPool().execute(() -> {
      try {
        scanResult = _provider.checkin(_eventId, ticketID, false, true).get();
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
      }
    });
  }

}
