/*
 * Shows the ticket list for scanning and drives it through the shared TicketsController, whose
 * state LiveData tells the view what to do: LOADING shows the spinner, LOADED or COMPLETE builds
 * the list and search box, UPDATED shows the scan result, SAVED marks the row checked in, and
 * ERROR offers offline scanning. User actions (tapping a row, manual entry, the settings menu) set
 * controller fields such as ticketID and post a ViewEvent, and the controller answers with a new
 * state. The `viewHolder` field carries the tapped row from the UPDATE request to the later SAVED
 * state. Syncer callbacks and the settings dialog also come back here and reload the list or
 * change `Application.scanSettings`.
 */
package com.selvoza.androidapp.ui.scan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.TicketsController;
import com.selvoza.androidapp.databinding.FragmentTicketsBinding;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.ui.settings.SettingsDialogFragment;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.util.List;

public class TicketsFragment extends Fragment
        implements TicketsAdapter.OnListFragmentInteractionListener, ScanResultDialogFragment.Listener,
        MenuProvider, TicketSyncerUtil.TicketSyncerListener, SettingsDialogFragment.Listener {
    /**
     * The controller comes from Controller.get and is the only channel to the data layer; it also
     * holds the tickets, the current ticketID and scanResult, and the ticket syncer used below.
     */
    private TicketsController _controller = Controller.get(TicketsController.class);
    private FragmentTicketsBinding _binding;
    private TicketsAdapter _adapter;
    /**
     * Row whose check-in is in progress: set in validate, cleared by manual entry and after
     * _saved; null means no list row should be updated on save.
     */
    private TicketsAdapter.ViewHolder viewHolder;
    private final Application _app = Application.getInstance();
    private boolean connectionIssueDetected = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        _binding = FragmentTicketsBinding.inflate(inflater, container, false);

        // The menu provider is tied to the view lifecycle owner, so it goes away with this
        // fragment's view.
        if (getActivity() != null) {
            getActivity().addMenuProvider(this, getViewLifecycleOwner());
        }
        // Observing with the view lifecycle owner limits callbacks to while the view exists;
        // LOADED and COMPLETE both rebuild the list the same way.
        _controller.getState().observe(getViewLifecycleOwner(), (state) -> {
            switch (state) {
                case LOADING:
                    _loading();
                    break;
                case LOADED:
                case COMPLETE:
                    _complete();
                    break;
                case UPDATED:
                    _updated();
                    break;
                case SAVED:
                    _saved();
                    break;
                case ERROR:
                    _error();
                    break;
            }
        });
        // Each view creation requests a fresh load and points the syncer's callbacks at this
        // fragment.
        _controller.add(Controller.ViewEvent.LOAD);
        _controller.ticketSyncerUtil.setListener(this);

        return _binding.getRoot();
    }

    @Override
    public void validate(final TicketsAdapter.ViewHolder entryViewHolder, final Ticket item) {
        this.viewHolder = entryViewHolder;
        _controller.ticketID = item.id;
        _controller.add(Controller.ViewEvent.UPDATE);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Clearing first means only the scan menu's items are shown.
        menu.clear();
        menuInflater.inflate(R.menu.fragment_scan, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_show_checkin_settings) {
            if (getActivity() != null && isAdded()) {
                // The settings dialog reports its toggles back through onQuickScan, onScanout,
                // onOffline, onManualEntry and onNavigateToPOS below.
                SettingsDialogFragment f = new SettingsDialogFragment(SettingsDialogFragment.Settings.SCAN);
                f.show(getChildFragmentManager(), "");
                f.setListener(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public void confirm(ScanResult res) {
        _controller.add(Controller.ViewEvent.SAVE);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void ok() {
        _controller.add(Controller.ViewEvent.SAVE);
    }

    @Override
    public void onComplete(List<Ticket> tickets) {
        _controller.add(Controller.ViewEvent.LOAD);
    }

    @Override
    public void onError(String status) {
        _binding.refresh.setRefreshing(false);
    }

    @Override
    public void pushTicketsSuccess(int pushed, int failure, Boolean passivePush) {
        // Posted to the UI thread because it touches views and the popup; only a passive push
        // shows the popup and reloads, other pushes do nothing here.
        Application.getActivity().runOnUiThread(() -> {
            if (passivePush) {
                Application.getInstance().showSyncingPopUp(false, getView(), true);
                _controller.add(Controller.ViewEvent.LOAD);
            }
        });
    }

    @Override
    public void pushTicketsFailure(Boolean passivePush) {
    }

    @Override
    public void onQuickScan(boolean isChecked) {
        _app.scanSettings.quickScanMode = isChecked;
        if (isChecked) {
            _app.scanSettings.scanOut = false;
        }
    }

    @Override
    public void onScanout(boolean isChecked) {
        // Mirror of onQuickScan: scanOut true forces quickScanMode false.
        _app.scanSettings.scanOut = isChecked;
        if (isChecked) {
            _app.scanSettings.quickScanMode = false;
        }
    }

    @Override
    public void onOffline(boolean value) {
        // Switching offline mode in either direction first resets every scan setting to a new
        // ScanSettings object's defaults.
        _app.scanSettings = new Application.ScanSettings();
        _controller.ticketSyncerUtil.offlineToggle(value);
    }

    @Override
    public void onManualEntry() {
        // No parent is passed because the view is handed to the dialog builder.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input, null, false);
        TextInputLayout tilInput = v.findViewById(R.id.til);
        tilInput.setHint("Ticket Number");
        TextInputEditText etInput = v.findViewById(R.id.et);
        // Number-only keyboard, though pasted text can still fail the parse below.
        etInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                .setTitle("Enter ticket barcode number")
                .setView(v)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton("VALIDATE", (dialog, which) -> {
                    // Ignore empty or out-of-range input instead of crashing
                    try {
                        _controller.ticketID = Long.parseLong(etInput.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // A typed number has no list row, so the row is cleared and _saved will not
                    // change any item in the list.
                    viewHolder = null;
                    _controller.add(Controller.ViewEvent.UPDATE);
                })
                .show();
    }

    @Override
    public void onNavigateToPOS() {
        Bundle bundle = new Bundle();
        // Opens the sell destination with isProducts set to false.
        bundle.putBoolean("isProducts", false);
        NavController nav = Navigation.findNavController(getView());
        nav.navigate(R.id.navigation_sell, bundle);
    }

    private void _complete() {

        // With no tickets the loading indicators stop, the list is cleared and this returns early
        // before search is shown.
        if (_controller.tickets.size() < 1) {
            // Same teardown as the full path below, but the refresh listener is still set so an
            // empty list can be pulled to reload.
            _binding.pbLoading.setVisibility(View.GONE);
            _binding.rvTickets.setAdapter(null);
            _binding.refresh.setRefreshing(false);
            _binding.refresh.setOnRefreshListener(() -> _controller.add(Controller.ViewEvent.RELOAD));
            return;
        }

        _binding.pbLoading.setVisibility(View.GONE);
        _binding.cvSearch.setVisibility(View.VISIBLE);
        // A new adapter is built from the controller's current tickets on every call, so the
        // search filter always works on the latest list.
        _adapter = new TicketsAdapter(getContext(), _controller.tickets, this);

        // Old row views are dropped before the layout manager and adapter are replaced.
        _binding.rvTickets.removeAllViewsInLayout();
        _binding.rvTickets.setLayoutManager(new LinearLayoutManager(getActivity()));
        _binding.rvTickets.setAdapter(_adapter);

        _binding.edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each keystroke filters the adapter by the whole current search text.
                _adapter.getFilter().filter(cs.toString());

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // Shows when the guest list was last synced, from the syncer's stored timestamp.
        _binding.tvTs.setText(String.format("Guest List last updated %s",
                _controller.ticketSyncerUtil.getLastSyncTimestamp()));
        _binding.refresh.setRefreshing(false);
        // Pull-to-refresh asks the controller to reload, which leads back here through the LOADED
        // or COMPLETE state.
        _binding.refresh.setOnRefreshListener(()-> {
            _controller.add(Controller.ViewEvent.RELOAD);
        });

    }

    private void _loading() {
        _binding.pbLoading.setVisibility(View.VISIBLE);
    }

    private void _updated() {
        // The dialog shows the controller's latest scan result; online, saving waits for confirm
        // or ok to post SAVE.
        ScanResultDialogFragment dialog = ScanResultDialogFragment.newInstance(_controller.scanResult);
        dialog.show(getChildFragmentManager(), "");
        // When offline, the scan is saved as soon as the result dialog is closed
        dialog.setOnDismissListener((d) -> {
            // Offline, closing the dialog always posts SAVE, whatever button closed it.
            if(_controller.ticketSyncerUtil.isOffline()) {
                _controller.add(Controller.ViewEvent.SAVE);
            }
        });
    }

    private void _saved() {
        // Only the remembered row is updated in place: its ticket is marked scanned, the check-in
        // button is hidden and the checked-in label shown; with no row nothing changes.
        if (viewHolder != null) {
            viewHolder.ticket.scanned = true;
            viewHolder.view.findViewById(R.id.button_checkin).setVisibility(View.GONE);
            viewHolder.view.findViewById(R.id.tv_checked_in).setVisibility(View.VISIBLE);
            if (_controller.ticketSyncerUtil.isOffline()) {
                viewHolder.view.findViewById(R.id.iv_offline).setVisibility(View.VISIBLE);
            }
            viewHolder = null;
            // Offline, the list is also rebuilt from the controller's tickets after the row
            // update.
            if(_controller.ticketSyncerUtil.isOffline()) {
                _complete();
            }
        }
    }

    private void _oldError() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_offline_scan_warning);

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_msg);
        Button continueButton = dialog.findViewById(R.id.b_continue);
        Button cancelButton = dialog.findViewById(R.id.b_cancel);

        if (connectionIssueDetected) {
            tvTitle.setText("Offline Scanning Activated");
            tvMessage.setText("Connection attempt failed multiple times,  have switched you to offline scanning o continue to check in fans without issue.");
            continueButton.setText("OK");
            cancelButton.setVisibility(View.GONE);
        } else {
            connectionIssueDetected = true;
            tvTitle.setText("Connection Issue Detected");
            tvMessage.setText("You can continue to scan/check-in offline and sync once connection is restored.");
            continueButton.setText("Use Offline Scanning");
            cancelButton.setText("Stay Online");
        }

        continueButton.setOnClickListener(v -> {
            dialog.dismiss();
            _controller.ticketSyncerUtil.offlineToggle(true);
        });

        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    private void _error() {
        // Any error marks the connection as weak for the whole app.
        Application.getInstance().hasWeakConnection = true;
        // The offline dialog appears only once per Application instance; later errors show a
        // failed check-in result with code 9 instead.
        if (!Application.getInstance().hasPromptOfflineWarning) {
            Application.getInstance().hasPromptOfflineWarning = true;
            _showOfflineDialog(true);
        } else {
            ScanResult res = new ScanResult();
            res.result = 9;
            res.resultMsg = "Check-in failed.  Please try again.";
            ScanResultDialogFragment dialog = ScanResultDialogFragment.newInstance(res);
            dialog.show(getChildFragmentManager(), "");
            dialog.setOnDismissListener((d) -> {

            });
        }
    }

    private void _showOfflineDialog(boolean isFirstOfflineError) {
        final Context context = requireContext();
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_offline_scanning);

        // 16 dp is converted to pixels for the dialog corners; at a display density of 2.0 this
        // gives 32 px.
        float radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                context.getResources().getDisplayMetrics()
        );
        final TypedValue value = new TypedValue();
        // Resolves the theme's background color so the rounded shape matches the current theme.
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        int colorBackground = value.data;

        // Rounded dialog background in the theme's background color
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setShapeAppearanceModel(
                ShapeAppearanceModel.builder()
                        .setAllCornerSizes(radius)
                        .build()
        );
        shapeDrawable.setFillColor(ColorStateList.valueOf(colorBackground));
        // The drawable is applied when the dialog is shown, and only if it has a window.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(shapeDrawable);
            }
        });

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        Button continueButton = dialog.findViewById(R.id.b_continue);
        Button cancelButton = dialog.findViewById(R.id.b_cancel);

        // The last sync time is placed into the message so the user knows how old the offline data
        // is.
        String lastTimeSync = TicketSyncerUtil.getInstance().getLastSyncTimestamp();

        // isFirstOfflineError picks the _2 strings and puts the pre-message before the common
        // message, separated by a blank line; otherwise the _1 strings and the common message
        // alone are used.
        String title = getString(isFirstOfflineError ? R.string.scanner_offline_title_2 : R.string.scanner_offline_title_1);
        String otherMessage = getString(R.string.scanner_offline_message, lastTimeSync);
        String message = isFirstOfflineError ? String.format("%s\n\n%s", getString(R.string.scanner_offline_pre_message), otherMessage) : otherMessage;
        String buttonContinue = getString(isFirstOfflineError ? R.string.scanner_offline_continue_2 : R.string.scanner_offline_continue_1);
        String buttonCancel = getString(isFirstOfflineError ? R.string.scanner_offline_cancel_2 : R.string.scanner_offline_cancel_1);

        tvTitle.setText(title);
        tvMessage.setText(message);
        continueButton.setText(buttonContinue);
        cancelButton.setText(buttonCancel);

        // Continue switches the syncer to offline scanning; cancel only closes the dialog and
        // stays online.
        continueButton.setOnClickListener(v -> {
            dialog.dismiss();
            _controller.ticketSyncerUtil.offlineToggle(true);
        });

        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // The dialog cannot be dismissed by back or outside taps, so the user must pick one of the
        // two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
