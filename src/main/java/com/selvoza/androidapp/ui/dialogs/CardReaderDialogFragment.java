/*
 * Shows a card-reader settings dialog where the user picks a connection mode and reader family,
 * discovers or adds readers, connects, disconnects and deletes saved Wi-Fi readers. Every user
 * action and every reader callback is turned into an event added to the controller, and the UI
 * changes only through the controller's state observer: LOADING shows the refresh spinner and
 * COMPLETE rebuilds the reader list. The fragment registers itself as the card-reader utility's
 * listener in onCreate, and its callbacks write connectedReader, cardReaders or errorMsg on the
 * controller before adding UPDATE. The window's top offset and height come from the constructor
 * and are kept across recreation through the saved-instance bundle.
 */
package com.selvoza.androidapp.ui.dialogs;

import static com.selvoza.androidapp.controllers.CardReaderController.CardReaderEvent.CONNECT;
import static com.selvoza.androidapp.controllers.CardReaderController.CardReaderEvent.DISCONNECT;
import static com.selvoza.androidapp.controllers.CardReaderController.CardReaderEvent.DISCOVER;
import static com.selvoza.androidapp.controllers.CardReaderController.CardReaderEvent.LOAD;
import static com.selvoza.androidapp.controllers.CardReaderController.CardReaderEvent.SAVE;
import static com.selvoza.androidapp.controllers.CardReaderController.CardReaderEvent.UPDATE;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.CardReaderController;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.providers.POSProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.CardReaderUtil;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Acts both as the dialog UI and as the CardReaderUtil listener, so reader status, discovery
 * results, messages and errors arrive here and are sent on to the controller.
 */
public class CardReaderDialogFragment extends DialogFragment implements CardReaderUtil.CardReaderListener {
    /**
     * Window height given to setLayout in _setDialogPosition; it is zero after a framework
     * recreation until onCreate restores it from the bundle.
     */
    private int _height;
    /**
     * Vertical offset of the window from the top of the screen, applied as the window's y position
     * so the dialog sits below the action bar.
     */
    private int _actionBar;
    /**
     * All the state that _complete reads (list choice, connected reader, error, connection mode,
     * reader family) lives on this controller, so listeners set controller fields first and then
     * add an event.
     */
    private CardReaderController _controller = Controller.get(CardReaderController.class);
    /**
     * Null until the first COMPLETE, and replaced with a new adapter on each COMPLETE, which is
     * why _loading, onSearch and the refresh listener check it for null.
     */
    private ArrayAdapter<CardReader> adapter;
    private TextView _tvDisconnect;
    private ListView _lvReaders;
    private MaterialButton btnWifi;
    private MaterialButton btnPAX;
    private MaterialButton btnBBPOS;
    /**
     * Assigned near the end of _init, so _loading and onSearch can only run once onCreateView has
     * set up the view.
     */
    private SwipeRefreshLayout swipeLayout;

    /**
     * Optional extra listener; onDismiss calls it only after the fragment's own dismiss handling
     * has finished.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    /**
     * A no-argument constructor is required for the framework to recreate the fragment. After
     * recreation, _height and _actionBar are restored from the saved state.
     */
    public CardReaderDialogFragment() {
    }

    /**
     * The framework cannot call this constructor when it recreates the fragment, so both values
     * are also written to the saved-instance bundle and read back in onCreate.
     */
    public CardReaderDialogFragment(int actionBar, int height) {
        _height = height;
        _actionBar = actionBar;
    }

    /**
     * Passes the values straight to the constructor and not through an arguments bundle, so
     * onSaveInstanceState is what carries them through recreation.
     */
    public static CardReaderDialogFragment newInstance(int actionBar, int height) {
        return new CardReaderDialogFragment(actionBar, height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both reads fall back to the current field value when a key is missing, so a bundle
        // without these keys leaves the constructor values in place.
        if (savedInstanceState != null) {
            _height = savedInstanceState.getInt("height", _height);
            _actionBar = savedInstanceState.getInt("actionBar", _actionBar);
        }
        // From this point the reader utility's callbacks come to this fragment.
        CardReaderUtil.getInstance().setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart the dialog exists, so getDialog() returns it here. The dim of 0.1 only
        // slightly darkens what lies behind, and the transparent background lets the layout's own
        // background show.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.dimAmount = 0.1f;
        window.setAttributes(wlp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        FirebaseUtil.logScreenView("Card Reader Settings", this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reader_settings, container, false);
        _init(v);

        // The observer is bound to the view's lifecycle, so it stops when the view is destroyed.
        // States other than LOADING and COMPLETE are ignored.
        _controller.getState().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                case LOADING:
                    _loading();
                    break;
                case COMPLETE:
                    // The root view is passed on because _complete looks up the add entry (tv_add)
                    // from it.
                    _complete(v);
                    break;
            }
        });
        // LOAD is added after the observer is attached, so the state changes it causes reach the
        // UI.
        _controller.add(LOAD);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position and size are applied again on each resume, so they hold after the dialog
        // returns from the background.
        _setDialogPosition();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs whenever the dialog is dismissed, so any reader discovery in progress stops along
        // with it.
        _controller.cardReaderUtil.cancelDiscovery();
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("height", _height);
        outState.putInt("actionBar", _actionBar);
    }

    @Override
    public void onStatusChange(CardReaderUtil.Status status, CardReader cr) {
        // Any status other than CONNECTED clears the connected reader. For example, a CONNECTING
        // status sets it to null, and the next COMPLETE then hides the Disconnect entry.
        if (status.equals(CardReaderUtil.Status.CONNECTED)) {
            _controller.connectedReader = cr;
        } else {
            _controller.connectedReader = null;
        }
        // The screen is redrawn only through the controller's state observer, so each callback
        // ends by adding UPDATE.
        _controller.add(UPDATE);
    }

    @Override
    public void onDiscovery(List<CardReader> readers) {
        // The controller's list reference is replaced with the discovered list, not merged into
        // it.
        _controller.cardReaders = readers;
        _controller.add(UPDATE);
    }

    @Override
    public void onUpdateAvailable() {}

    @Override
    public void onMessage(String message) {
        // The alert is built and shown on the UI thread, because this callback can arrive from
        // another thread.
        getActivity().runOnUiThread(()->{
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
            builder.setMessage(message)
                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        });
        // UPDATE is added right away and does not wait for the user to close the alert.
        _controller.add(UPDATE);
    }

    @Override
    public void onSearch() {
        // Shows the same visual state as _loading: the spinner is running and the list is hidden.
        swipeLayout.setRefreshing(true);
        _lvReaders.setVisibility(View.INVISIBLE);
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(String error) {
        // Only stored here; the next COMPLETE shows it in a toast through _error and then clears
        // it, so each error appears once.
        _controller.errorMsg = error;
        _controller.add(UPDATE);
    }

    // region PRIVATE METHODS
    private void _init(View v) {
        // Finds the views, sets their first visibility and text according to the sales platform,
        // and connects every control to a controller event.
        LinearLayout topLayout = v.findViewById(R.id.ll_toolbar);

        TextView tvDone = v.findViewById(R.id.tv_done);
        ImageView btnAddPrinter = v.findViewById(R.id.btn_add_printer);
        TextView tvAdd = v.findViewById(R.id.tv_add);
        TextView tvChooseReader = v.findViewById(R.id.tv_choose_reader);
        MaterialButtonToggleGroup tg_type = v.findViewById(R.id.tg_type);
        MaterialButton btnBluetooth = v.findViewById(R.id.btn_bluetooth);
        btnWifi = v.findViewById(R.id.btn_wifi);
        btnPAX = v.findViewById(R.id.btn_pax);
        btnBBPOS = v.findViewById(R.id.btn_bbpos);
        // Bluetooth starts as the checked mode; the Bluetooth listener runs only when the user
        // taps the button.
        btnBluetooth.setChecked(true);

        // The reader-family toggle and its prompt are shown only for Bluefin or Payfactory. On
        // other platforms they keep the visibility set in the layout.
        if (EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Bluefin)
                || EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Payfactory)) {
            tg_type.setVisibility(View.VISIBLE);
            tvChooseReader.setVisibility(View.VISIBLE);
        }

        // The toolbar takes the user's colour string; Color.parseColor throws
        // IllegalArgumentException if the string is not in a colour format it accepts.
        topLayout.setBackgroundColor(Color.parseColor(Application.getInstance().getUser_2().color));
        btnAddPrinter.setVisibility(View.GONE);
        if (EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Bluefin)
                || EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Payfactory)) {
            tvAdd.setText("ADD WIFI READER");
        } else {
            tvAdd.setText("REGISTER NEW WIFI READER");
        }

        // The tv_test view is reused as the Disconnect action. It stays hidden until _complete
        // finds a connected reader.
        _tvDisconnect = v.findViewById(R.id.tv_test);
        _tvDisconnect.setText(R.string.btn_disconnect);
        _tvDisconnect.setVisibility(View.INVISIBLE);

        _lvReaders = v.findViewById(R.id.lv_printers);
        _lvReaders.setVisibility(View.INVISIBLE);

        // Listeners
        _tvDisconnect.setOnClickListener((View listener) -> {
                _controller.add(DISCONNECT);
        });

        // Stops discovery before closing. onDismiss then cancels discovery a second time, since it
        // runs for every dismissal.
        tvDone.setOnClickListener((View listener) -> {
            _controller.cardReaderUtil.cancelDiscovery();
            dismiss();
        });
        // Switching to Bluetooth shows the reader-family choice on every platform except Stripe,
        // hides the add-Wi-Fi entry, and redraws with BT as the connection mode.
        btnBluetooth.setOnClickListener(listener -> {
            if (!EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe)) {
                tvChooseReader.setVisibility(View.VISIBLE);
                tg_type.setVisibility(View.VISIBLE);
            }
            tvAdd.setVisibility(View.GONE);
            _controller.commType = CardReader.ConnectionType.BT;
            _controller.add(UPDATE);
        });
        // Switching to Wi-Fi hides the family choice, shows the add entry, and sets the mode to
        // TCP, so _complete then shows the controller's filtered list.
        btnWifi.setOnClickListener(onWifiListener-> {
            tvChooseReader.setVisibility(View.GONE);
            tg_type.setVisibility(View.GONE);
            tvAdd.setVisibility(View.VISIBLE);
            _controller.commType = CardReader.ConnectionType.TCP;
            _controller.add(UPDATE);
        });
        // Uses the utility's cached PAX list when it holds entries. For example, with 2 cached PAX
        // readers only a redraw happens; with none, a DISCOVER scan is started.
        btnPAX.setOnClickListener(listener -> {
            _controller.type = CardReader.ReaderType.PAX;
            if(_controller.cardReaderUtil.paxReader.size() > 0) {
                _controller.add(UPDATE);
            } else {
                _controller.add(DISCOVER);
            }
        });
        // Works the same way as the PAX button, but with the cached BBPOS list.
        btnBBPOS.setOnClickListener(listener -> {
            _controller.type = CardReader.ReaderType.BBPOS;
            if(_controller.cardReaderUtil.bbposReader.size()>0) {
                _controller.add(UPDATE);
            } else {
                _controller.add(DISCOVER);
            }
        });
        // Opens a custom input dialog. For Stripe accounts the title, message and hint ask for a
        // registration code; for every other account they ask for an IP address.
        tvAdd.setOnClickListener(listener-> {
            // Inflate Dialog View
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_reader, null);
            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setView(dialogView);

            TextView titleTv = dialogView.findViewById(R.id.tv_title);
            titleTv.setText(_controller.salesAccount.equals(Event.SalesAccount.Stripe)?
                    "Register New WiFi Reader":"Add WiFi Reader");
            TextView messageTv = dialogView.findViewById(R.id.tv_message);
            messageTv.setText(_controller.salesAccount.equals(Event.SalesAccount.Stripe)?
                    "Enter the code displayed on credit card reader.":"IP address can be found in the credit card reader's settings.");
            TextInputEditText editText = dialogView.findViewById(R.id.edt);
            editText.setHint(_controller.salesAccount.equals(Event.SalesAccount.Stripe)?
                    "Code" : "IP Address");
            dialogView.findViewById(R.id.cancel).setOnClickListener(c-> {
                alertDialog.dismiss();
            });
            dialogView.findViewById(R.id.connect).setOnClickListener(c-> {
                // Stripe readers are registered by the code shown on the reader. The result is
                // awaited on a background thread. On failure the error is toasted and the input
                // dialog stays open.
                if (_controller.salesAccount.equals(Event.SalesAccount.Stripe)) {
                    // The code is read on the UI thread before the worker thread starts, so the
                    // worker never touches the EditText.
                    final String code = editText.getText().toString();
                    new Thread(() -> {
                        try {
                            // get() blocks only the worker thread until registration finishes. On
                            // success, LOAD and the dismissal are posted back to the view's
                            // thread.
                            JSONObject  reader = (JSONObject) POSProvider.getInstance().registerDevice(code).get();
                            c.post(() -> {
                                _controller.add(LOAD);
                                alertDialog.dismiss();
                            });
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            // On failure the exception message is shown in a toast and the input
                            // dialog stays open, so the user can correct the code.
                            c.post(() -> Toast.makeText(c.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
                        }
                    }).start();
                } else {
                    // Empty input does nothing and leaves the dialog open. Any other text is used,
                    // as entered, for the reader's address.
                    if (!editText.getText().toString().equals("")) {
                        // Builds a PAX reader with TCP connection type from the entered address,
                        // adds it to the controller's list, makes it the connect target, and adds
                        // CONNECT.
                        CardReader reader = new CardReader(_controller.salesAccount,
                                CardReader.ReaderType.PAX,
                                "Bluefin PAX",
                                editText.getText().toString(),
                                "10009",
                                "",
                                CardReader.ConnectionType.TCP,
                                null,
                                0);
                        _controller.cardReaders.add(reader);
                        _controller.cr = reader;
                        _controller.add(CONNECT);
                        alertDialog.dismiss();
                    }
                }
            });
            alertDialog.show();
        });

        // Pull for refresh
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
        // Pull-to-refresh hides the list, lets the adapter know its data changed if an adapter
        // exists, and asks the controller to LOAD again.
        swipeLayout.setOnRefreshListener(() -> {
            _lvReaders.setVisibility(View.INVISIBLE);
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
            _controller.add(LOAD);
        });
    }

    private void _loading() {
        swipeLayout.setRefreshing(true);
        _lvReaders.setVisibility(View.INVISIBLE);
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the spinner, shows any pending error, chooses which list to show, syncs the toggle
     * buttons with the controller, and builds a new adapter for the list.
     */
    private void _complete(View v) {
        swipeLayout.setRefreshing(false);

        if(_controller.errorMsg!=null) {
            _error();
        }
        _tvDisconnect.setVisibility(_controller.connectedReader == null ? View.INVISIBLE : View.VISIBLE);

        // The filtered list is used unless the mode is Bluetooth. In that case the utility's cache
        // for the chosen family is used instead: for example, BT with BBPOS shows bbposReader,
        // while TCP shows filteredList whatever the family is.
        List<CardReader> rs = _controller.filteredList;

        if(_controller.commType.equals(CardReader.ConnectionType.BT)) {
            if(_controller.type.equals(CardReader.ReaderType.PAX)) {
                rs = _controller.cardReaderUtil.paxReader;
            }
            if(_controller.type.equals(CardReader.ReaderType.BBPOS)) {
                rs = _controller.cardReaderUtil.bbposReader;
            }
        }

        // A connected reader using TCP switches the screen to the Wi-Fi mode and shows the add
        // entry.
        if(_controller.connectedReader!=null && _controller.connectedReader.connectionType.equals(CardReader.ConnectionType.TCP)) {
             ((TextView)v.findViewById(R.id.tv_add)).setVisibility(View.VISIBLE);
            btnWifi.setChecked(true);
        }

        if(_controller.type.equals(CardReader.ReaderType.PAX)) {
            btnPAX.setChecked(true);
        }

        if(_controller.type.equals(CardReader.ReaderType.BBPOS)) {
            btnBBPOS.setChecked(true);
        }

        // A final alias to the same list that the adapter holds, so row positions in getView and
        // the click listener index the same elements.
        List<CardReader> cardReaders = rs;
        adapter = new ArrayAdapter<CardReader>(getContext(), R.layout.item_reader, R.id.tv_device_name, rs) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // super.getView fills tv_device_name with the item's toString; the branches below
                // then replace that text.
                View v = super.getView(position, convertView, parent);
                ImageView imgType = v.findViewById(R.id.iv_connection_type);
                TextView tvPrinterName = v.findViewById(R.id.tv_device_name);
                TextView tvPrinterBattery = v.findViewById(R.id.tv_battery_2);
                TextView tvFirmware = v.findViewById(R.id.tv_firmware_2);
                TextView tvIp = v.findViewById(R.id.tv_ip);
                ImageView imgConnected = v.findViewById(R.id.img_connected);
                ImageView imgDelete = v.findViewById(R.id.img_delete);
                ProgressBar pbConnecting = v.findViewById(R.id.pb_printer_connecting);

                // Stripe rows show the device type in upper case with the serial, BBPOS rows show
                // the name with the serial, and every other row shows the name with the IP
                // address.
                if(cardReaders.get(position).type.equals(CardReader.ReaderType.Stripe)) {
                    tvPrinterName.setText(cardReaders.get(position).stripeReader.getDeviceType().name().toUpperCase());
                    tvIp.setText(String.format("Serial: %s", cardReaders.get(position).serial));
                } else if(cardReaders.get(position).type.equals(CardReader.ReaderType.BBPOS)) {
                        tvPrinterName.setText(cardReaders.get(position).name);
                        tvIp.setText(String.format("Serial: %s", cardReaders.get(position).serial));
                } else {
                    tvPrinterName.setText(cardReaders.get(position).name);
                    tvIp.setText(String.format("IP: %s", cardReaders.get(position).ipAddress));
                }

                // Battery, firmware and delete views are hidden on each call, because recycled
                // rows may still show them from an earlier reader.
                tvPrinterBattery.setVisibility(View.GONE);
                tvFirmware.setVisibility(View.GONE);

                imgDelete.setVisibility(View.GONE);
                // The icon is set only when the connection type is known, and the delete icon
                // appears only on TCP rows.
                if(cardReaders.get(position).connectionType!=null) {
                    imgType.setImageResource(_getDeviceDrawable(cardReaders.get(position).connectionType));
                    if(cardReaders.get(position).connectionType.equals(CardReader.ConnectionType.TCP)) imgDelete.setVisibility(View.VISIBLE);
                    else imgDelete.setVisibility(View.GONE);
                }

                pbConnecting.setVisibility(View.GONE);
                // The spinner appears on every row while the utility is in the CONNECTING state,
                // not only on the reader being connected.
                if (_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTING)) {
                    pbConnecting.setVisibility(View.VISIBLE);
                }

                // How a row is matched to the connected reader depends on its type: Stripe readers
                // by equals, BBPOS readers by serial and only while the terminal reports a device,
                // and all others by IP address.
                if (_controller.connectedReader != null) {
                    if(_controller.connectedReader.type.equals(CardReader.ReaderType.Stripe)) {
                        if (cardReaders.get(position).equals(_controller.connectedReader)) {
                            imgConnected.setVisibility(View.VISIBLE);
                            tvPrinterBattery.setVisibility(View.VISIBLE);
                            tvFirmware.setVisibility(View.VISIBLE);
                            // The battery level is scaled by 100, so a level of 0.75 is shown as
                            // 75.0%. A null level is shown as UNKNOWN.
                            tvPrinterBattery.setText(String.format("Battery: %s",
                                    (_controller.connectedReader.stripeReader.getBatteryLevel()!=null ?
                                            (_controller.connectedReader.stripeReader.getBatteryLevel()*100f+"%") : "UNKNOWN")));
                            tvFirmware.setText(String.format("Firmware: %s", _controller.connectedReader.stripeReader.getSoftwareVersion()));
                        }
                    } else if(_controller.connectedReader.type.equals(CardReader.ReaderType.BBPOS)) {
                        if (cardReaders.get(position).serial.equals(_controller.connectedReader.serial)
                                && !AndroidTerminal.getInstance().getDevice().equals(DeviceEnum.NODEVICE)) {
                            imgConnected.setVisibility(View.VISIBLE);
                            tvPrinterBattery.setVisibility(View.VISIBLE);
                            tvFirmware.setVisibility(View.VISIBLE);
                            tvPrinterBattery.setText(String.format("Battery: %s",
                                    _controller.connectedReader.bbposReader.get("batteryPercentage")+"%"));
                            tvFirmware.setText(String.format("Firmware: %s", _controller.connectedReader.bbposReader.get("firmwareVersion")));
                        }
                    }
                    else {
                        // The connected IP reader gets the connected mark and loses its delete
                        // icon, so a reader cannot be deleted while it is connected.
                        if (cardReaders.get(position).ipAddress.equals(_controller.connectedReader.ipAddress)) {
                            imgDelete.setVisibility(View.GONE);
                            imgConnected.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Removes the reader from both the saved list and the current list, then adds SAVE
                // so the change is stored.
                imgDelete.setOnClickListener(c-> {
                    _controller.savedReader.remove(cardReaders.get(position));
                    _controller.cardReaders.remove(cardReaders.get(position));
                    _controller.add(SAVE);
                });
                return v;
            }
        };
        _lvReaders.setVisibility(View.VISIBLE);
        _lvReaders.setAdapter(adapter);
        _lvReaders.setOnItemClickListener((adapterView, v1, position, id) -> {
            // Compares references, so a tap on the connected reader's own object is ignored; taps
            // are also ignored while a connection is in progress.
            if ((_controller.connectedReader != cardReaders.get(position) &&
                    !_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTING))) {
                ImageView imgdelete = v1.findViewById(R.id.img_delete);
                ProgressBar pb = v1.findViewById(R.id.pb_printer_connecting);
                imgdelete.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                // Posting CONNECT lets the row's spinner appear before the connect request is
                // handled.
                pb.post(() -> {
                    _controller.cr = cardReaders.get(position);
                    _controller.add(CONNECT);
                });
            }
        });

    }

    /**
     * Places the window at the top right, with the action-bar offset as its y position, content
     * width and the stored height.
     */
    private void _setDialogPosition() { // set up windows
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        wlp.y = _actionBar;
        window.setAttributes(wlp);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, _height);
    }

    private void _showAddReaderDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle("Add Wi-Fi Card Reader");

        // Set up the input
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(25,0,25, 10);
        final EditText input = new EditText(getContext());
        input.setHint("IP Address");
        TextInputLayout textInputLayout = new TextInputLayout(getContext(), null, R.style.HometownMaterial);
        textInputLayout.setHint("IP Address");
        textInputLayout.setBoxCornerRadii(5,5,5,5);
        final TextInputEditText textInputEditText = new TextInputEditText(textInputLayout.getContext());
        textInputLayout.addView(textInputEditText);
        layout.addView(textInputLayout);


        // Set up the buttons
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            if(!input.getText().toString().equals("")) {
                CardReader reader = new CardReader(_controller.salesAccount,
                        CardReader.ReaderType.PAX,
                        "Bluefin PAX",
                        input.getText().toString(),
                        "10009",
                        "",
                        CardReader.ConnectionType.TCP,
                        null,
                        0);
                _controller.cardReaders.add(reader);
                _controller.cr = reader;
                _controller.add(CONNECT);
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setView(layout);
        builder.show();
    }

    /**
     * WIFI and TCP share the Wi-Fi icon. Any other type, including ones added later, falls back to
     * the printer icon.
     */
    private int _getDeviceDrawable(CardReader.ConnectionType type) {
        int iconRes;
        switch (type) {
            case WIFI:
                iconRes = R.drawable.ic_wifi;
                break;
            case USB:
                iconRes = R.drawable.ic_usb;
                break;
            case BT:
                iconRes = R.drawable.ic_bluetooth;
                break;
            case TCP:
                iconRes = R.drawable.ic_wifi;
                break;
            default:
                iconRes = R.drawable.ic_printer_on;
                break;
        }
        return iconRes;
    }

    /**
     * Shows the stored message in a long toast, then clears it so the next COMPLETE does not show
     * it again.
     */
    private void _error() {
        Toast.makeText(getContext(), _controller.errorMsg, Toast.LENGTH_LONG).show();
        _controller.errorMsg = null;
    }

    // endregion
}
