/*
 * Holds the login form and signs the user in. LOAD restores a stored user whose token has not
 * expired, and SUBMIT logs in on a background thread, stores the returned user in Application and
 * posts COMPLETE, or ERROR with a message in error.
 */
package com.selvoza.androidapp.controllers;

import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.UserProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class LoginController extends Controller<Controller.ViewEvent, Controller.ViewState> {
    private final UserProvider _provider = UserProvider.getInstance();

    public boolean isFlex;

    public User user;

    public String clientId;
    public String username;
    public String password;
    public boolean rememberUser;

    public String error;

    @Override
    public void add(ViewEvent event) {
        switch (event) {
            case LOAD -> {
                _initialize();
            }
            case SUBMIT -> {
                _submit();
            }
        }
    }

    private void _initialize() {
        user = Application.getInstance().getUser_2();

        // expires is in epoch seconds; with now at 1000, an expires value of 1000 already counts
        // as expired. If the user is not valid, no state is posted and the view stays on the form.
        if (user != null && user.token != null && user.expires > (System.currentTimeMillis() / 1000L)) {
            _state.postValue(ViewState.COMPLETE);
        }
    }

    private void _submit() {
        _state.setValue(ViewState.LOADING);

        var executorService = Executors.newCachedThreadPool();
        executorService.execute(() -> {
            try {
                // Flex logins send an empty client id in place of clientId.
                var user = _provider.login(isFlex ? "" : clientId, username, password).get();
                user.rememberUser = rememberUser;

                Application.getInstance().setUser(user);

                _state.postValue(ViewState.COMPLETE);
            } catch (ExecutionException | InterruptedException e) {
                // The message comes from the exception's cause, which for an ExecutionException is
                // the provider's failure.
                error = e.getCause().getMessage();

                _state.postValue(ViewState.ERROR);
            }
        });
    }
}
