/*
 * Checks the events list's three tabs and its search box after logging in as boxoffice: which
 * events each tab shows, that search matches names regardless of case, and that the third tab
 * lists the newest first. _names reads the titles of the rows laid out in the RecyclerView, so it
 * sees only rows on screen.
 */
package com.selvoza.androidapp.ui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;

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
        Screens.logIn("boxoffice", "box-pass-1");

        try (var main = Robolectric.buildActivity(MainActivity.class).setup()) {
            RecyclerView list = main.get().findViewById(R.id.rv_profile);
            TabLayout tabs = main.get().findViewById(R.id.tl_filter);
            // Rows load in the background, so the assertions wait until the adapter holds at least
            // one.
            Screens.await(() -> list.getAdapter().getItemCount() > 0);

            assertEquals(3, tabs.getTabCount());
            assertTrue(_names(list).contains("Jazz Brunch"));

            tabs.getTabAt(1).select();
            Screens.await(() -> true);
            assertTrue(_names(list).contains("Season Pass 2027"));
            assertTrue(!_names(list).contains("Jazz Brunch"));

            tabs.getTabAt(0).select();
            EditText search = main.get().findViewById(R.id.edt_search);
            // The lower-case "jazz" still finds "Jazz Brunch".
            search.setText("jazz");
            Screens.await(() -> true);
            assertEquals(List.of("Jazz Brunch"), _names(list));

            // the Past tab lists the newest first, also when searched
            tabs.getTabAt(2).select();
            search.setText("a");
            Screens.await(() -> true);
            // Both results contain the letter a, and the order asserted is the expected order.
            assertEquals(List.of("Winter Gala", "Harvest Supper"), _names(list));
        }
    }

    /** The event names the list shows, in order (date headers left out). */
    private static List<String> _names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_title);
            // Rows without tv_title, such as date headers, are skipped.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }
}
