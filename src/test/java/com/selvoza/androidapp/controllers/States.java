package com.selvoza.androidapp.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvoza.androidapp.shared.Controller;

import java.util.Arrays;

/**
 * Waits, running the main looper, until a controller posts one of the given states.
 */
final class States {

    private States() { }

    @SafeVarargs
    static <S> S await(Controller<?, S> controller, S... states) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            S state = controller.getState().getValue();
            if (Arrays.asList(states).contains(state)) return state;
            Thread.sleep(50);
        }
        return controller.getState().getValue();
    }
}
