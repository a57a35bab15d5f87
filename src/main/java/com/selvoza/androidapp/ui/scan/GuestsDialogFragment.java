/*
 * Shows the guest list in a small dialog pinned to the top right below the action bar, with a
 * search box that filters it. Once the guests controller reports LOADED, the list gets an adapter
 * over the controller's guests. Taps on unscanned guests go back through onCheckin to the
 * ScanFragment given in the constructor, and closing the dialog calls its onDismiss. Without that
 * fragment the dialog only inflates its layout and loads nothing.
 */
package com.selvoza.androidapp.ui.scan;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.GuestsController;
import com.selvoza.androidapp.models.Guest;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.FirebaseUtil;

/**
 * Dialog listing the guests of the current event, with a search field,
 * that forwards check-ins to the owning {@link ScanFragment}.
 */
public class GuestsDialogFragment extends DialogFragment implements GuestAdapter.OnListFragmentInteractionListener {
    private final GuestsController _controller = Controller.get(GuestsController.class);
    /**
     * Null when the dialog is built with the no-argument constructor, as the framework does when
     * it recreates a fragment; then onCreateView loads nothing.
     */
    private ScanFragment listener;
    private GuestAdapter.ViewHolder viewHolder;

    public GuestsDialogFragment() { }
    public GuestsDialogFragment(ScanFragment fragment) { this.listener = fragment; }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Tells the scan screen that the dialog has closed.
        if (listener != null) listener.onDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guests, container, false);
        if (listener == null) {
            return view;
        }

        // The observer is registered before LOAD is sent, so it sees the LOADED state that
        // follows, and it stops with the view's lifecycle. Other states are ignored, and each
        // LOADED builds a new adapter.
        _controller.getState().observe(getViewLifecycleOwner(), (_state) -> {
            switch (_state) {
                case LOADED: _loaded(view, _controller); break;
            }
        });
        _controller.add(Controller.ViewEvent.LOAD);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Dims the screen behind to 20 percent and makes the window background transparent, so
        // only the inflated layout is drawn.
        windowParams.dimAmount = 0.20f;

        window.setAttributes((WindowManager.LayoutParams) windowParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();

// display height in pixels
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
// measure the window
        Window window = getActivity().getWindow();
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        int height = metrics.heightPixels;
        int actionBarHeight = actionBar.getHeight();
        int statusBarHeight = rect.top; // statusBarHeight

        // Pin the dialog to the top right, just below the action bar
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        // The y offset is the action bar's height in pixels, read on each resume.
        params.y = actionBar.getHeight();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(params);
        // Logged on every resume, not only the first time the dialog shows.
        FirebaseUtil.logScreenView("Guest List", getClass().getSimpleName());
    }

    private void _loaded(View view, GuestsController controller) {
        SearchView searchView = (SearchView) view.findViewById(R.id.sv_guest_list_search);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_guest_list);
        // The adapter wraps the controller's guest list object directly, with no copy.
        GuestAdapter guestAdapter = new GuestAdapter(getContext(), controller.guests, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(guestAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; the list was
                // already filtered as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; matching runs off the UI thread and the results are
                // published back on it.
                guestAdapter.getFilter().filter(newText);
                return true;
            }
        });

        searchView.setOnCloseListener(() -> {
            // Closing the search shows the full list again; returning false keeps SearchView's
            // default close behavior.
            guestAdapter.getFilter().filter("");
            return false;
        });
    }

    @Override
    public void onListFragmentInteraction(GuestAdapter.ViewHolder holder, Guest guest) {
        // Only reached through an adapter, and the adapter is only built when listener is set, so
        // listener is not null here.
        listener.onCheckin(holder, guest);
    }

    /**
     * Callbacks matching the two ScanFragment methods this dialog calls: a check-in request for a
     * row, and the dialog closing.
     */
    public interface GuestCheckInListener {
        public void onCheckin(GuestAdapter.ViewHolder holder, Guest guest);
        public void onDismiss();
    }
}
