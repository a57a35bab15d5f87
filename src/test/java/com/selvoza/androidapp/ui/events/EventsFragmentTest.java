package com.selvoza.androidapp.ui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.StandInServer;
import com.selvoza.androidapp.controllers.LoginController;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.NewProcess;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EventsFragmentTest {

    @Test
    public void tabsSplitTheEventsAndSearchNarrowsTheList() throws Exception {
        StandInServer.start();
        NewProcess.start();
        LoginController login = Controller.get(LoginController.class);
        login.clientId = "selvoza";
        login.username = "boxoffice";
        login.password = "box-pass-1";
        login.add(Controller.ViewEvent.SUBMIT);
        _await(() -> login.getState().getValue() == Controller.ViewState.COMPLETE);

        try (var main = Robolectric.buildActivity(MainActivity.class).setup()) {
            RecyclerView list = main.get().findViewById(R.id.rv_profile);
            TabLayout tabs = main.get().findViewById(R.id.tl_filter);
            _await(() -> list.getAdapter().getItemCount() > 0);

            assertEquals(3, tabs.getTabCount());
            assertTrue(_names(list).contains("Jazz Brunch"));

            tabs.getTabAt(1).select();
            _await(() -> true);
            assertTrue(_names(list).contains("Season Pass 2027"));
            assertTrue(!_names(list).contains("Jazz Brunch"));

            tabs.getTabAt(0).select();
            ((EditText) main.get().findViewById(R.id.edt_search)).setText("jazz");
            _await(() -> true);
            assertEquals(List.of("Jazz Brunch"), _names(list));
        }
    }

    /** The event names the list shows, in order (date headers left out). */
    private static List<String> _names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_title);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static void _await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
    }
}
