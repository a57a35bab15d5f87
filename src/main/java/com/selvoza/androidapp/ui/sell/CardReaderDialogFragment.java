/*
 * Shows a dialog where the user picks a card reader by connection type (Bluetooth, WiFi or USB)
 * and, for Bluetooth, by reader model, then connects to it or disconnects it. In onCreate the
 * fragment registers itself as the listener of the CardReaderUtil singleton. Each callback and
 * each button click stores values on the shared controller and posts an event to it. The
 * controller's state LiveData then drives _loading, _loaded and _complete. _complete rebuilds the
 * reader list, its adapter and the toolbar menu from the controller's current fields.
 */
package com.selvoza.androidapp.ui.sell;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.CardReaderController;
import com.selvoza.androidapp.databinding.DialogInputBinding;
import com.selvoza.androidapp.databinding.FragmentReaderSettingsBinding;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.POSProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.utils.CardReaderUtil;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.PermissionUtil;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The same instance serves two roles: it receives the reader utility's callbacks and it handles
 * clicks on the dialog toolbar's menu.
 */
public class CardReaderDialogFragment extends DialogFragment implements CardReaderUtil.CardReaderListener, Toolbar.OnMenuItemClickListener {

    /**
     * Created in onCreateView; all view access below goes through it.
     */
    private FragmentReaderSettingsBinding binding;

    /**
     * Holds the state that every method here shares: the reader lists, the connected reader,
     * commType, type, errorMsg and the pending reader in cr. It also turns posted events into the
     * state LiveData that the view observes.
     */
    private CardReaderController _controller;

    /**
     * Replaced with a new adapter on every COMPLETE and null until the first one, which is why
     * onSearch, _loading and the refresh handler check it for null.
     */
    private CardReaderAdapter _adapter;

    /**
     * Set by the caller and called only after the dialog's own dismiss handling has run.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public CardReaderDialogFragment() {
        // The controller is created here in the constructor, so its cardReaderUtil is ready before
        // onCreate uses it.
        _controller = new CardReaderController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, status, discovery, message, search and error callbacks from the reader
        // utility arrive at this fragment.
        CardReaderUtil.getInstance().setListener(this);
        // The utility is initialized only when Bluetooth and location permissions are granted and
        // location services are on. Otherwise onCreate leaves it uninitialized.
        if (PermissionUtil.hasBluetoothAccess(getContext())
                && PermissionUtil.hasLocationAccess(getContext())
                && PermissionUtil.hasLocationServicesEnabled(getContext())) {
            _controller.cardReaderUtil.initialize(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentReaderSettingsBinding.inflate(getLayoutInflater());
        View root = binding.getRoot();

        // Listeners are wired before the observer is attached, so the handlers already exist when
        // the first state arrives.
        _init();

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. Any
        // state other than these three leaves the view unchanged.
        _controller.getState().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                case LOADING:
                    _loading();
                    break;
                case LOADED:
                    _loaded();
                    break;
                case COMPLETE:
                    _complete();
                    break;
            }
        });

        // LOAD is posted after the observer is attached, so the states it produces reach the view.
        _controller.add(CardReaderController.CardReaderEvent.LOAD);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // On a 0-to-1 scale, 0.2 lightly dims the screen behind the dialog.
        windowParams.dimAmount = 0.2f;
        window.setAttributes(windowParams);

        // The transparent window background lets the layout's own background and shape show
        // through.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseUtil.logScreenView("Card Reader Settings", this.getClass().getSimpleName());
        // Positioning runs on every resume, when the activity's action bar has a measured height
        // that _setDialogPosition can read.
        _setDialogPosition();
        _controller.add(CardReaderController.CardReaderEvent.RELOAD);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Discovery is cancelled before the dialog goes away. The caller's listener is called
        // last.
        _controller.cardReaderUtil.cancelDiscovery();
        super.onDismiss(dialogInterface);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onStatusChange(CardReaderUtil.Status status, CardReader cardReader) {
        // Only CONNECTED keeps the reader. Any other status clears connectedReader, so the next
        // COMPLETE does not inflate the disconnect menu.
        if (status.equals(CardReaderUtil.Status.CONNECTED)) {
            _controller.connectedReader = cardReader;
        } else {
            _controller.connectedReader = null;
        }
        if (getActivity() != null) {
            // This refreshes the activity's options menu. The dialog toolbar's own menu is rebuilt
            // separately in _complete.
            getActivity().invalidateOptionsMenu();
        }
        _controller.add(CardReaderController.CardReaderEvent.UPDATE);
    }

    @Override
    public void onDiscovery(List<CardReader> discoveredReaders) {
        // The discovered list replaces the previous list reference as a whole; UPDATE then redraws
        // it.
        _controller.cardReaders = discoveredReaders;
        _controller.add(CardReaderController.CardReaderEvent.UPDATE);
    }

    @Override
    public void onMessage(String message) {
        // The alert's button only closes it. UPDATE is posted right away, without waiting for the
        // user to close the alert.
        new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialDialogStyle)
                .setMessage(message).setPositiveButton(android.R.string.yes, (dialog, which) -> {
        }).show();
        _controller.add(CardReaderController.CardReaderEvent.UPDATE);
    }

    @Override
    public void onUpdateAvailable() {
    }

    @Override
    public void onSearch() {
        // The spinner is shown and the list hidden for the duration of the search; a later
        // COMPLETE makes the list visible again.
        binding.swipe.setRefreshing(true);
        binding.rvReaders.setVisibility(View.INVISIBLE);
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(String message) {
        // The message is kept on the controller until _complete shows it through _error.
        _controller.errorMsg = message;
        _controller.add(CardReaderController.CardReaderEvent.UPDATE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the disconnect item is handled here. The menu is cleared and the list hidden until
        // the next COMPLETE rebuilds both.
        if (menuItem.getItemId() == R.id.mnu_disconnect) {
            binding.toolbar.getMenu().clear();
            binding.rvReaders.setVisibility(View.INVISIBLE);

            _controller.add(CardReaderController.CardReaderEvent.DISCONNECT);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        onDismissListener = dismissListener;
    }

    private void _init() {
        // Bluetooth is checked by default; _loaded or _complete switch the toggle if a reader is
        // already connected another way.
        binding.btnBluetooth.setChecked(true);
        // For Bluefin and Payfactory, the reader-type chooser is shown from the start.
        if (EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Bluefin) ||
                EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Payfactory)) {
            binding.tgType.setVisibility(View.VISIBLE);
            binding.tvChooseReader.setVisibility(View.VISIBLE);
        }

        // Color.parseColor throws IllegalArgumentException if the user's color string cannot be
        // parsed.
        binding.toolbar.setBackgroundColor(Color.parseColor(Application.getInstance().getUser_2().color));
        binding.toolbar.setNavigationIcon(R.drawable.ic_close_24);
        binding.toolbar.setNavigationOnClickListener(view -> {
            // close the dialog
            _controller.cardReaderUtil.cancelDiscovery();
            dismiss();
        });
        binding.toolbar.setOnMenuItemClickListener(this);

        Event.SalesAccount sa = EventProvider.getInstance().getPlatform();
        binding.tvAdd
                .setText(sa.equals(Event.SalesAccount.Bluefin) || sa.equals(Event.SalesAccount.Payfactory)
                        ? "ADD WIFI READER" : "REGISTER NEW WIFI READER");
        // The Bluetooth and USB handlers differ only in the commType they set. Both show the
        // reader-type chooser for every platform except Stripe, hide the add-WiFi link and hide
        // the list until UPDATE leads to a new COMPLETE.
        binding.btnBluetooth.setOnClickListener(view -> {
            if (!EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe)) {
                binding.tvChooseReader.setVisibility(View.VISIBLE);
                binding.tgType.setVisibility(View.VISIBLE);
            }
            binding.tvAdd.setVisibility(View.GONE);
            binding.rvReaders.setVisibility(View.INVISIBLE);

            _controller.commType = CardReader.ConnectionType.BT;

            _controller.add(CardReaderController.CardReaderEvent.UPDATE);
        });
        // WiFi always hides the reader-type chooser and shows the add link. The list then comes
        // from filteredList, because _complete only switches to the PAX or BBPOS lists for
        // Bluetooth.
        binding.btnWifi.setOnClickListener(view -> {
            binding.tvChooseReader.setVisibility(View.GONE);
            binding.tgType.setVisibility(View.GONE);
            binding.tvAdd.setVisibility(View.VISIBLE);
            binding.rvReaders.setVisibility(View.INVISIBLE);

            _controller.commType = CardReader.ConnectionType.TCP;

            _controller.add(CardReaderController.CardReaderEvent.UPDATE);
        });
        binding.btnUsb.setOnClickListener(view -> {
            if (!EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe)) {
                binding.tvChooseReader.setVisibility(View.VISIBLE);
                binding.tgType.setVisibility(View.VISIBLE);
            }
            binding.tvAdd.setVisibility(View.GONE);
            binding.rvReaders.setVisibility(View.INVISIBLE);

            _controller.commType = CardReader.ConnectionType.USB;

            _controller.add(CardReaderController.CardReaderEvent.UPDATE);
        });
        // If the utility already holds PAX readers, UPDATE just redraws from them; with none yet,
        // DISCOVER starts a scan. The BBPOS handler below follows the same rule with its own list.
        binding.btnPax.setOnClickListener(view -> {
            binding.rvReaders.setVisibility(View.INVISIBLE);

            _controller.type = CardReader.ReaderType.PAX;

            if (_controller.cardReaderUtil.paxReader.size() > 0) {
                _controller.add(CardReaderController.CardReaderEvent.UPDATE);
            } else _controller.add(CardReaderController.CardReaderEvent.DISCOVER);
        });
        binding.btnBbpos.setOnClickListener(view -> {
            binding.rvReaders.setVisibility(View.INVISIBLE);

            _controller.type = CardReader.ReaderType.BBPOS;

            if (_controller.cardReaderUtil.bbposReader.size() > 0) {
                _controller.add(CardReaderController.CardReaderEvent.UPDATE);
            } else _controller.add(CardReaderController.CardReaderEvent.DISCOVER);

        });
        binding.tvAdd.setOnClickListener(view -> {
            _showAddReaderDialog();
        });
        // While a reader is connected, pulling to refresh only stops the spinner; otherwise it
        // posts LOAD.
        binding.swipe.setOnRefreshListener(() -> {
            if (_controller.connectedReader != null) {
                binding.swipe.setRefreshing(false);
            } else {
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }

                _controller.add(CardReaderController.CardReaderEvent.LOAD);
            }
        });
    }

    private void _loading() {
        binding.swipe.setRefreshing(true);
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * The alert is modal and its button only closes it. errorMsg is cleared right after showing
     * it, so a later COMPLETE does not show the same error again.
     */
    private void _error() {
        new MaterialAlertDialogBuilder(getContext())
                .setMessage(_controller.errorMsg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }).show();
        _controller.errorMsg = null;
    }

    /*
    Initializes the dialog before displaying data.
     */
    private void _complete() {
        // Every COMPLETE stops the spinner and clears the toolbar menu; the menu is inflated again
        // below only while a reader is still connected.
        binding.swipe.setRefreshing(false);
        binding.toolbar.getMenu().clear();

        if (_controller.errorMsg != null) {
            _error();
        }

        // With no reader list yet, the method returns after any error is shown. The list
        // visibility and adapter then stay as they were.
        if (_controller.cardReaders == null) {
            return;
        }

        if ((_controller.connectedReader != null) &&
                _controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
            binding.toolbar.inflateMenu(R.menu.fragment_card_reader);
        }

        // The list is chosen from commType and type. For example, BT with PAX uses the utility's
        // paxReader list, BT with BBPOS uses bbposReader, and USB or TCP with any type uses the
        // controller's filteredList.
        List<CardReader> collection = _controller.filteredList;
        if (_controller.commType.equals(CardReader.ConnectionType.BT)) {
            if (_controller.type.equals(CardReader.ReaderType.PAX)) {
                collection = _controller.cardReaderUtil.paxReader;
            }

            if (_controller.type.equals(CardReader.ReaderType.BBPOS)) {
                collection = _controller.cardReaderUtil.bbposReader;
            }
        }

        // A reader connected over TCP forces the WiFi toggle and commType to TCP, whatever the
        // user last picked, and a list without it is loaded again.
        if (_controller.connectedReader != null &&
                _controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED) &&
                _controller.connectedReader.connectionType.equals(CardReader.ConnectionType.TCP)) {
            binding.tvAdd.setVisibility(View.VISIBLE);
            binding.btnWifi.setChecked(true);
            _controller.commType = CardReader.ConnectionType.TCP;

            if (!EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe) && !collection.contains(_controller.connectedReader)) {
                _controller.add(CardReaderController.CardReaderEvent.LOAD);
            }
        }

        // Syncs the model toggle with the controller's type, including after it was restored from
        // a connected reader.
        if (_controller.type.equals(CardReader.ReaderType.PAX)) binding.btnPax.setChecked(true);
        if (_controller.type.equals(CardReader.ReaderType.BBPOS)) binding.btnBbpos.setChecked(true);

        binding.rvReaders.setVisibility(View.VISIBLE);
        // Tapping a row stores that reader in cr and posts CONNECT. The adapter also receives the
        // connected reader.
        _adapter = new CardReaderAdapter(
                collection,
                _controller.connectedReader,
                cr -> {
                    _controller.cr = cr;
                    _controller.add(CardReaderController.CardReaderEvent.CONNECT);
                });
        binding.rvReaders.setAdapter(_adapter);
    }

    /**
     * Only a connected reader changes anything here: its connection type selects the matching
     * toggle and commType. WIFI and TCP both map to TCP and show the add link. With no connected
     * reader, the user's current selection stays.
     */
    private void _loaded() {
        if (_controller.connectedReader != null) {
            switch (_controller.connectedReader.connectionType) {
                case USB:
                    binding.tvAdd.setVisibility(View.GONE);
                    binding.btnUsb.setChecked(true);
                    _controller.commType = CardReader.ConnectionType.USB;
                    return;
                case BT:
                    binding.tvAdd.setVisibility(View.GONE);
                    binding.btnBluetooth.setChecked(true);
                    _controller.commType = CardReader.ConnectionType.BT;
                    return;
                case WIFI:
                case TCP:
                    binding.tvAdd.setVisibility(View.VISIBLE);
                    binding.btnWifi.setChecked(true);
                    _controller.commType = CardReader.ConnectionType.TCP;
                    return;
            }
        }
    }

    private void _showAddReaderDialog() {
        // This local binding is the input dialog's layout, separate from the fragment's binding
        // field that it shadows inside this method.
        final DialogInputBinding binding = DialogInputBinding.inflate(getLayoutInflater());
        LinearLayout linearLayout = binding.getRoot();

        // The wording here follows the controller's salesAccount, while the tvAdd label in _init
        // follows the EventProvider platform.
        String message = _controller.salesAccount.equals(Event.SalesAccount.Stripe) ? "Code" : "IP Address";
        binding.til.setHint(message);

        // Stripe readers are registered with a code shown on the device; other accounts connect by
        // entering an IP address.
        binding.tv.setText(_controller.salesAccount.equals(Event.SalesAccount.Stripe) ? "Enter the code displayed on credit card reader." : "IP address can be found in the credit card reader's settings.");
        binding.tv.setVisibility(View.VISIBLE);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle);
        builder.setTitle(_controller.salesAccount.equals(Event.SalesAccount.Stripe) ? "Register New WiFi Reader" : "Add WiFi Reader")
                .setView(linearLayout)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton("CONNECT", (dialog, which) -> {
                    // For Stripe, get() blocks a background thread until registration finishes,
                    // and LOAD is then posted to the main thread. On failure, a toast shows the
                    // exception message. The context and a main-thread handler are captured before
                    // the thread starts.
                    if (_controller.salesAccount.equals(Event.SalesAccount.Stripe)) {
                        final String code = binding.et.getText().toString();
                        final Context context = getContext();
                        final Handler mainHandler = new Handler(Looper.getMainLooper());
                        new Thread(() -> {
                            try {
                                // Waits for the registration to finish before reloading the reader list
                                POSProvider.getInstance().registerDevice(code).get();
                                mainHandler.post(() -> _controller.add(CardReaderController.CardReaderEvent.LOAD));
                            } catch (ExecutionException | InterruptedException e) {
                                e.printStackTrace();
                                mainHandler.post(() -> Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
                            }
                        }).start();
                    } else {
                        // For other accounts, empty input is silently ignored. Otherwise a PAX
                        // reader over TCP is built from the typed address and the fixed values
                        // shown, appended to the controller's reader list, stored in cr and
                        // connected through CONNECT.
                        if (!binding.et.getText().toString().equals("")) {
                            CardReader cr = new CardReader(_controller.salesAccount,
                                    CardReader.ReaderType.PAX,
                                    "Bluefin PAX",
                                    binding.et.getText().toString(),
                                    "10009",
                                    "",
                                    CardReader.ConnectionType.TCP,
                                    null,
                                    0);
                            _controller.cardReaders.add(cr);
                            _controller.cr = cr;
                            _controller.add(CardReaderController.CardReaderEvent.CONNECT);
                        }
                    }

                }).show();
    }

    private void _setDialogPosition() {
        // Adjusts dialog location based on phone or tablet setup
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Getting the status bar height using Rect
        Window window = getActivity().getWindow();
        Rect rectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        int actionbarHeight = actionBar.getHeight();
        int rectangleTop = rectangle.top;

        // Compute dialog height
        int displayHeight = (displayMetrics.heightPixels - actionbarHeight) - rectangleTop;

        // On tablets the dialog is pinned to the top-right, shifted down by the action bar height,
        // 1000 px wide and as tall as computed above. On phones, -1 is MATCH_PARENT for both
        // sides, so the dialog fills the window.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            Window tabletWindow = getDialog().getWindow();
            tabletWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
            WindowManager.LayoutParams params = tabletWindow.getAttributes();
            params.y = actionBar.getHeight();
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tabletWindow.setAttributes(params);
            getDialog().getWindow().setLayout(1000, displayHeight);
        } else {
            getDialog().getWindow().setLayout(-1, -1);
        }
    }
}
