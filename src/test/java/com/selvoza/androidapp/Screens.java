package com.selvoza.androidapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.controllers.LoginController;
import com.selvoza.androidapp.models.Menu;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.NewProcess;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The way a user reaches a screen: a new process, a login through the app's LoginController, the
 * events list in MainActivity and a tap on an event. Tests that use it run with a tall screen
 * (for example {@code @Config(qualifiers = "h1000dp")}) so that the list lays out its rows.
 */
public final class Screens {

    private Screens() { }

    /** Starts the stand-in server and a new process, and logs in as the given user of client selvoza. */
    public static void logIn(String username, String password) throws Exception {
        StandInServer.start();
        NewProcess.start();
        LoginController login = Controller.get(LoginController.class);
        login.clientId = "selvoza";
        login.username = username;
        login.password = password;
        login.add(Controller.ViewEvent.SUBMIT);
        await(() -> login.getState().getValue() == Controller.ViewState.COMPLETE);
    }

    /** Opens MainActivity on the events list and taps the named event (the menu or the scanner opens). */
    public static ActivityController<MainActivity> openEvent(String eventName) throws InterruptedException {
        return openEvent(eventName, 0);
    }

    /** As openEvent, on the list's tab at the given position (1: passes and season tickets). */
    public static ActivityController<MainActivity> openEvent(String eventName, int tab) throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.rv_profile);
        await(() -> list.getAdapter().getItemCount() > 0);
        ((TabLayout) main.get().findViewById(R.id.tl_filter)).getTabAt(tab).select();
        tapEvent(main.get(), eventName);
        return main;
    }

    /** Taps the named event on the events list that the activity shows. */
    public static void tapEvent(MainActivity activity, String eventName) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rv_profile);
        View[] row = new View[1];
        await(() -> (row[0] = _row(list, eventName)) != null);
        row[0].performClick();
        await(() -> true);
    }

    /** Taps the event menu's item whose label starts with the given text (as "Sell Tickets"). */
    public static void tapMenu(MainActivity activity, String label) throws InterruptedException {
        GridView menu = activity.findViewById(R.id.gv_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((Menu) menu.getItemAtPosition(i)).name.startsWith(label)) {
                menu.performItemClick(null, i, i);
                await(() -> true);
                return;
            }
        }
        fail("No menu item " + label);
    }

    /** The fragment the navigation host shows. */
    public static Fragment shown(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Types the texts into the given text fields (TextInputLayout ids) and taps the button. */
    public static void submit(Activity activity, int button, int[] fields, String... texts) {
        for (int i = 0; i < fields.length; i++) {
            ((TextInputLayout) activity.findViewById(fields[i])).getEditText().setText(texts[i]);
        }
        activity.findViewById(button).performClick();
    }

    /** The intent of the next activity the given one starts; fails after 20 s. */
    public static Intent started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until done holds; fails after 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("Timed out waiting");
    }

    /**
     * As await, with the main looper's clock going on (the readers' SDKs post delayed work); fails
     * at once when the main thread never runs out of work.
     */
    public static void awaitWithClock(BooleanSupplier done) throws InterruptedException {
        var looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 400; i++) {
            for (int n = 0; !looper.isIdle(); n++) {
                assertTrue("The main thread never settles", n < 1000);
                looper.runOneTask();
            }
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        fail("Timed out waiting");
    }

    private static View _row(RecyclerView list, String eventName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_title);
            if (name != null && eventName.contentEquals(name.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
