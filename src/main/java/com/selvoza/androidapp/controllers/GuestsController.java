/*
 * Fetches the guest list for the event currently selected in EventProvider on a pooled background
 * thread and keeps it in the public guests field. It reports LOADED on success and ERROR if the
 * future fails or the wait is interrupted.
 */
package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.Guest;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class GuestsController extends Controller<Controller.ViewEvent, Controller.ViewState> {

  public List<Guest> guests = new ArrayList<>();

  private final EventProvider _provider = EventProvider.getInstance();

  @Override
  public void add(ViewEvent event) {
    switch (event) {
      case LOAD:
        _load();
        break;
    }
  }

  private void _load() {
    Executors.newCachedThreadPool().execute(() -> {
      try {
        guests = _provider.getGuests(String.valueOf(EventProvider.getInstance().getId())).get();
        // Posted only after guests is replaced, so an observer reacting to LOADED reads the new
        // list.
        _state.postValue(ViewState.LOADED);
      }
      catch (ExecutionException | InterruptedException e) {
        e.printStackTrace();
        _state.postValue(ViewState.ERROR);
      }
    });
  }

}
