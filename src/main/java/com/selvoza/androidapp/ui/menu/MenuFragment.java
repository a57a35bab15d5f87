/*
 * Builds the event home menu: a header with the user's logo and the event's name and times, a grid
 * of actions, a guest-list sync line and an app-version row. onCreateView inflates the binding,
 * registers a settings toolbar menu tied to the view lifecycle, and calls init. init fills the
 * header and picks the grid's column count and tiles from the event's flags. It then maps taps by
 * tile name to navigation destinations, queues a ticket pull through the TicketSyncerUtil
 * singleton, and may show a one-time notice. onStop stops pending pulls; a new pull is queued only
 * when init runs again with the next view.
 */
package com.selvoza.androidapp.ui.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.databinding.FragmentMenuBinding;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.ui.settings.SettingsDialogFragment;
import com.selvoza.androidapp.utils.ScreenUtil;
import com.selvoza.androidapp.utils.TicketSyncerUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment {

    /**
     * Each label is both the tile's text and the key the click switch matches on; the newline in
     * EVENT_MANAGEMENT is part of both.
     */
    private static final String SCAN_TICKETS = "Scan Tickets";
    private static final String SELL_TICKETS = "Sell Tickets";
    private static final String SELL_PASSES = "Sell Passes";
    private static final String SELL_SEASON_TICKETS = "Sell Season Tickets";
    private static final String SELL_PRODUCTS = "Sell Products";
    private static final String EVENT_MANAGEMENT = "Event \nManagement";

    private FragmentMenuBinding binding;

    /**
     * Both are taken from their singletons when the fragment object is constructed, not per view.
     */
    private Application _app = Application.getInstance();

    private TicketSyncerUtil _ticketSyncer = TicketSyncerUtil.getInstance();

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = FragmentMenuBinding.inflate(getLayoutInflater());
        ConstraintLayout root = binding.getRoot();

        // Provide and handle the menu
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Clears any items already in the menu before inflating fragment_menu.
                menu.clear();
                menuInflater.inflate(R.menu.fragment_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Returns false when the fragment is detached, leaving the tap unhandled rather
                // than showing a dialog with no host.
                if (getActivity() == null || !isAdded()) { return false; }  // prevent fragment lifecycle crash
                else if (menuItem.getItemId() == R.id.mnu_settings) {
                    new SettingsDialogFragment(SettingsDialogFragment.Settings.EVENT_MENU)
                        .show(getChildFragmentManager(), "Menu");
                    return true;
                }

                return false;
            }
        };

        // Tying the provider to the view lifecycle removes it when the view is destroyed, so
        // rebuilt views do not stack extra settings items.
        getActivity().addMenuProvider(menuProvider, getViewLifecycleOwner());

        init();

        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @Override
    public void onStop() {
        // Pulls are restarted only from init, that is when the view is next created, not on a
        // plain onStart after this stop.
        super.onStop();

        // stop any pending callbacks
        _ticketSyncer.stopPullingTickets();
    }

    private void init() {
        // The logo is loaded only for a non-empty URL. fit() makes Picasso wait until the
        // ImageView has been measured before sizing the image.
        String url = _app.getUser_2().logo;
        if (!url.isEmpty()) {
            Picasso.get().load(url).fit().centerInside().into(binding.header.ivLogo);
        }

        binding.header.tvStartDate.setText(EventProvider.getInstance().getStartTimeFormatted());
        binding.header.tvEndDate.setText(EventProvider.getInstance().getEndTimeFormatted());
        binding.header.tvEventName.setText(EventProvider.getInstance().getName());

        // determine the number of columns for the grid
        int orientation = getResources().getConfiguration().orientation;
        // For example, portrait at 360 dp gives 2 columns and at 320 dp gives 1, since 320 is not
        // above 320. Landscape at 700 dp gives 3 and at 800 dp gives 4. Any other orientation
        // keeps 2.
        float widthDp = ScreenUtil.screenWidthDp();
        int numColumns = 2;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            numColumns = widthDp > 320 ? 2 : 1;
        }else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            numColumns = widthDp < 800 ? 3 : 4;
        }
        binding.gvMenu.setNumColumns(numColumns);

        boolean eventHasSoldPasses = EventProvider.getInstance().passesOrSeasonTickets();
        boolean passes = EventProvider.getInstance().isPasses();
        boolean seasonTickets = EventProvider.getInstance().isSeasonTickets();

        List<com.selvoza.androidapp.models.Menu> menuList = new ArrayList<>();

        // Events flagged by passesOrSeasonTickets hide the guest-list sync line and its spinner,
        // though a pull is still queued below.
        binding.tvSync.setVisibility(eventHasSoldPasses? View.GONE : View.VISIBLE);
        binding.guestTimestampProgressbar.setVisibility(eventHasSoldPasses? View.GONE : View.VISIBLE);

        boolean currEvent = EventProvider.getInstance().getEventIsUpcoming();

        // Overrides the width-based count. An event with passes or season tickets, or one that is
        // not upcoming, gets a single column and so the list-style row layout in MenuAdapter.
        int menuColumns = eventHasSoldPasses || !currEvent ? 1 : numColumns;
        binding.gvMenu.setNumColumns(menuColumns);

        // show event management and only show other menu options if it's the current event
        if (currEvent) {

            // When the event is not upcoming this block is skipped, and the grid holds only Event
            // Management.
            if (!eventHasSoldPasses) {
                menuList.add(new com.selvoza.androidapp.models.Menu(SCAN_TICKETS, R.drawable.ic_qr_24));
            }

            if (!eventHasSoldPasses && _app.isPOSEnabled())
                menuList.add(new com.selvoza.androidapp.models.Menu(SELL_TICKETS, R.drawable.ic_local_activity_24));

            if (!eventHasSoldPasses && _app.isProductEnabled())
                menuList.add(new com.selvoza.androidapp.models.Menu(SELL_PRODUCTS, R.drawable.ic_pos_24));

            if (passes)
                menuList.add(new com.selvoza.androidapp.models.Menu(SELL_PASSES, R.drawable.ic_assignment_ind_24));

            if (seasonTickets)
                menuList.add(new com.selvoza.androidapp.models.Menu(SELL_SEASON_TICKETS, R.drawable.ic_layers_24));
        }

        // Always added and always last, whatever the event flags.
        menuList.add(new com.selvoza.androidapp.models.Menu(EVENT_MANAGEMENT, R.drawable.ic_admin_panel_settings_24));

        // The cast holds because menuList was created as an ArrayList above.
        MenuAdapter menuAdapter = new MenuAdapter(getContext(), (ArrayList<com.selvoza.androidapp.models.Menu>) menuList, menuColumns);

        binding.gvMenu.setAdapter(menuAdapter);
        binding.gvMenu.setOnItemClickListener((adapterView, view, i, l) -> {
            // Dispatches on the tile's text; a name matching no case does nothing.
            String name = ((com.selvoza.androidapp.models.Menu)adapterView.getItemAtPosition(i)).name;

            switch (name){
                case SCAN_TICKETS:
                    goToScanTickets();
                    break;
                case SELL_TICKETS:
                    // The type code goes to navigation_sell under "type", with isProducts false;
                    // passes and season tickets use the same destination with their own codes.
                    goToSellTickets(0);
                    break;
                case SELL_PASSES:
                    goToSellTickets(4);
                    break;
                case SELL_SEASON_TICKETS:
                    goToSellTickets(6);
                    break;
                case SELL_PRODUCTS:
                    goToSellProducts();
                    break;
                case EVENT_MANAGEMENT:
                    goToEventManagement();
                    break;
            }
        });

        binding.appVersion.tvAppVersion.setText(String.format("Gate App v%s (%s)", "4.9.0", 452));
        // Reads the flag set by LoginActivity's update check, and only when this view is built.
        binding.appVersion.tvUpdate.setVisibility(_app.isUpdateAvailable? View.VISIBLE : View.GONE);
        // Tapping the link opens the store through the Application helper.
        binding.appVersion.tvUpdate.setOnClickListener(view -> _app.goToPlayStore(getContext()));

        // Handle the results of pulling tickets
        _ticketSyncer.setListener(new TicketSyncerUtil.TicketSyncerListener() {

            @Override
            public void onError(String messageString) {
            }

            @Override
            public void pushTicketsFailure(Boolean passivePush) {
            }

            @Override
            public void pushTicketsSuccess(int successCount, int failCount, Boolean passivePush) {
            }

            /**
             * Called when the tickets were pulled successfully
             */
            @Override
            public void onComplete(List<Ticket> ticketList) {

                // The pull can finish after the fragment is detached, when getActivity returns
                // null, so the update is dropped.
                if(getActivity() == null){ return; }

                getActivity().runOnUiThread(() -> {
                    // This is updating the text on the guest list page timestamp
                    binding.tvSync.setText("Guest List last updated " + _ticketSyncer.getLastSyncTimestamp());
                    // The spinner is hidden once a pull completes and the timestamp text has been
                    // set.
                    binding.guestTimestampProgressbar.setVisibility(View.GONE);
                });
            }
        });

        // Pull tickets every time the menu loads
        _ticketSyncer.queuePullTickets();

        // Runs after the grid and sync setup, so the notice appears over a fully built menu.
        _updateNotice();
    }

    private void goToSellTickets(int type){
        Bundle bundle = new Bundle();
        bundle.putBoolean("isProducts", false);
        bundle.putInt("type", type);
        // Both keys are read by the navigation_sell destination.
        Navigation.findNavController(getView()).navigate(R.id.navigation_sell, bundle);
    }

    private void goToSellProducts(){
        Bundle bundle = new Bundle();
        bundle.putBoolean("isProducts", true);
        // Only isProducts is put here; no type key is added.
        Navigation.findNavController(getView()).navigate(R.id.navigation_sell, bundle);
    }

    private void goToScanTickets(){
        Navigation.findNavController(getView()).navigate(R.id.navigation_scan);
    }

    private void goToEventManagement(){
        Navigation.findNavController(getView()).navigate(R.id.navigation_event_management);
    }

    static private class MenuAdapter extends ArrayAdapter<com.selvoza.androidapp.models.Menu> {
        /**
         * Column count fixed at construction; it selects the row layout, item_menu for more than
         * one column and item_menu2 for one.
         */
        private int col;

        public MenuAdapter(Context context, ArrayList<com.selvoza.androidapp.models.Menu> menulist, int col) {
            super(context, 0, menulist);
            this.col = col;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            com.selvoza.androidapp.models.Menu menu = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // The layout is chosen only when a row is first inflated. Recycled rows keep
                // theirs, which matches because col never changes within one adapter.
                convertView = LayoutInflater.from(getContext()).inflate(col > 1 ? R.layout.item_menu : R.layout.item_menu2, parent, false);
            }
            // Lookup view for data population

            TextView tvName = convertView.findViewById(R.id.tv_menu_name);
            ImageView imageView = convertView.findViewById(R.id.iv_menu);
            // Populate the data into the template view using the data object

            tvName.setText(menu.name);
            // menu.drawable is a drawable resource id, set from the R.drawable values used when
            // building the list.
            imageView.setImageResource(menu.drawable);
            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * show a dialog once to inform users of latest update features.
     */
    private void _updateNotice() {
        Context ctx = getContext();
        // getContext is null once the fragment is detached, and no dialog can be built then.
        if (ctx == null) { return; }

        // Once this key is true the notice is never shown again.
        String TAG = "updateNoticed_4_5_0";
        SharedPreferences preferences = Application.getPreferences();

        // A missing key reads as false, so the dialog shows until it has been dismissed once.
        if (!preferences.getBoolean(TAG, false)) {
            // Character.toChars turns the code point into the UTF-16 surrogate pair a String
            // needs.
            String title = new String(Character.toChars(0x1F389)).concat(" Say Goodbye to Bluetooth Hassles!");
            String html = "Introducing direct USB-C support for the Stripe M2 Card Reader! Enjoy faster, more reliable POS transactions with a stable connection every time.\n"
                    // 0x1F517 == "link" icon, 0x1F4B3 == "credit card" icon
                + "No dropped signals. No pairing issues. Just plug in and go. "
                + new String(Character.toChars(0x1F517))
                + new String(Character.toChars(0x1F4B3));

            new MaterialAlertDialogBuilder(ctx, R.style.MaterialDialogStyle)
                .setTitle(title)
                .setMessage(html)
                .setPositiveButton("Dismiss", null)
                .setOnDismissListener(dialog -> {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(TAG, true);
                    editor.apply();
                })
                .show();
        }
    }
}
