/*
 * Runs the point-of-sale screen. A WebView page builds the order and sends order JSON back through
 * JavaScript-interface methods, and this code draws the summary and payment panels natively. All
 * order, payment and reader state lives in the SellController. The fragment posts POSEvents to it
 * and reacts to its observed state: loading, page set-up, redraw, error or the order-complete
 * dialog. Cash is entered on a keypad that edits controller.orderPayment. Card payment opens a
 * CardPaymentFragment, and isProcessing stops a second payment from starting. The code also
 * handles card reader permissions, USB reader auto-connect and printing to Star or Boca printers.
 */
package com.selvoza.androidapp.ui.sell;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.SellController;
import com.selvoza.androidapp.databinding.FragmentSellBinding;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.PrinterConnection;
import com.selvoza.androidapp.shared.starmicronics.Communication;
import com.selvoza.androidapp.ui.settings.SettingsDialogFragment;
import com.selvoza.androidapp.utils.BocaUtil;
import com.selvoza.androidapp.utils.CardReaderUtil;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.PermissionUtil;
import com.selvoza.androidapp.utils.StarUtil;
import com.starmicronics.stario.StarIOPortException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the sell screen, as the menu provider for the printer, card reader and settings items,
 * and as the card reader listener, so reader status changes refresh the menu icons.
 */
public class SellFragment extends Fragment implements MenuProvider, CardReaderUtil.CardReaderListener {
    /**
     * Passed as the request code when the printer menu item asks for Bluetooth connect and scan
     * permissions.
     */
    public static final int REQUEST_ACCESS_LOCATION = 2;
    /**
     * Instance IDs, compared in lower case, whose users get no cash button.
     */
    private static final List<String> CLIENTS_NO_CASH_OPTION = List.of("njsiaa");
    /**
     * Read from the "isProducts" argument. It picks the "product-pos" or "order-pos" page and the
     * item or ticket wording of the subtotal.
     */
    protected boolean isProducts = false;
    /**
     * Holds the order, payment amounts, payment method and reader for this screen. Every handler
     * below reads and writes its fields rather than keeping copies.
     */
    private final SellController _controller = Controller.get(SellController.class);
    /**
     * Parses order JSON sent by the page and turns the current order back into JSON for the page's
     * executeOrder call.
     */
    private final Gson gson = new Gson();
    private FragmentSellBinding _binding;
    private Menu optionsMenu;
    private boolean _isActive = true;
    /**
     * Edits the cash payment entered in the process-order panel. Dollar buttons add a whole
     * amount. Digit keys shift the entry one place left in cents and append the digit. 0 and 00
     * multiply by 10 and 100, and backspace drops the last cent digit. Each press ends with an
     * UPDATE event, so _updated redraws the amounts and the process button's state.
     */
    View.OnClickListener keypadListener = view -> {
        // Stays "0.00" for every key that is not a dollar button, so the final add leaves the
        // payment unchanged for those keys.
        String amount = "0.00";
        // Zero means the key was not a 1 to 9 digit. The 0 key is handled by multiplying instead,
        // because appending zero is the same as a shift.
        int valueToAdd = 0;

        if (view.getId() == R.id.btn_1) {
            amount = "1.00";
        } else if (view.getId() == R.id.btn_5) {
            amount = "5.00";
        } else if (view.getId() == R.id.btn_10) {
            amount = "10.00";
        } else if (view.getId() == R.id.btn_20) {
            amount = "20.00";
        } else if (view.getId() == R.id.btn_50) {
            amount = "50.00";
        } else if (view.getId() == R.id.btn1b) {
            valueToAdd = 1;
        } else if (view.getId() == R.id.btn2) {
            valueToAdd = 2;
        } else if (view.getId() == R.id.btn3) {
            valueToAdd = 3;
        } else if (view.getId() == R.id.btn4) {
            valueToAdd = 4;
        } else if (view.getId() == R.id.btn5b) {
            valueToAdd = 5;
        } else if (view.getId() == R.id.btn6) {
            valueToAdd = 6;
        } else if (view.getId() == R.id.btn7) {
            valueToAdd = 7;
        } else if (view.getId() == R.id.btn8) {
            valueToAdd = 8;
        } else if (view.getId() == R.id.btn9) {
            valueToAdd = 9;
        } else if (view.getId() == R.id.btn0) {
            _controller.orderPayment = _controller.orderPayment.multiply(BigDecimal.TEN);
        } else if (view.getId() == R.id.btn00) {
            // Two zero digits at once: for example, 1.23 becomes 123.00.
            _controller.orderPayment = _controller.orderPayment.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
        } else if (view.getId() == R.id.btnClear) {
            // Both clear buttons reset the entry to zero, with two-place scale.
            _controller.orderPayment = new BigDecimal("0.00");
        } else if (view.getId() == R.id.buttonClearKeypad) {
            _controller.orderPayment = new BigDecimal("0.00");
        } else if (view.getId() == R.id.btn_total) {
            // Fills in the exact amount due, so the payment covers the total and the process
            // button turns on.
            _controller.orderPayment = _controller.orderTotal;
        } else if (view.getId() == R.id.btnBackspace) {
            // Drops the last digit: 12.34 moves to 1.234 and is truncated, not rounded, to 1.23.
            _controller.orderPayment = _controller.orderPayment.movePointLeft(1).setScale(2, RoundingMode.DOWN);
        }

        if (valueToAdd > 0) {
            // Example: the payment is 1.23 and 4 is pressed. movePointRight gives 12.3, and adding
            // 0.04 (valueOf(4, 2)) gives 12.34.
            _controller.orderPayment = _controller.orderPayment.movePointRight(1).add(BigDecimal.valueOf(valueToAdd, 2));
        } else {
            _controller.orderPayment = _controller.orderPayment.add(new BigDecimal(amount));
        }

        _controller.add(SellController.POSEvent.UPDATE);
    };
    /**
     * Used by the card-reader menu flow to request the missing location and Bluetooth permissions.
     * It is registered in onCreate because activity-result launchers must be registered before the
     * fragment starts.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    /**
     * App-wide object holding the printer connections, the auto check-in flag and the
     * receipt-printing flag shared with other screens.
     */
    private Application _app = Application.getInstance();
    /**
     * Receives the result of a Star print job. Every result is logged, but only a successful
     * result shows the "Printing complete" toast.
     */
    private final Communication.SendCallback mCallback =  new Communication.SendCallback() {
        @Override
        public void onStatus(Communication.CommunicationResult communicationResult) {
            Log.d("PrintCallback", Communication.getCommunicationResultMessage(communicationResult));

            if (communicationResult.getResult() == Communication.Result.Success) {
                _showToast("Printing complete");
            }
        }
    };
    /**
     * Kept so the send-receipt callback can update the completion dialog. It is null until the
     * first order completes, and that callback then does nothing.
     */
    private OrderCompleteDialogFragment _orderCompleteDialogFragment;
    /**
     * True while a USB reader discovery is running. It stops repeated USB broadcasts from starting
     * overlapping discoveries, and it is cleared when discovery succeeds or fails.
     */
    private boolean _usbConnecting = false;
    /**
     * Registered in onResume and removed in onPause, so it only reacts while the screen is in
     * front. It acts only on the USB state broadcast and only when the event's platform is
     * Event.SalesAccount.Stripe. If at least one USB device is attached, it waits for the reader
     * to finish initializing before trying to connect.
     */
    private final BroadcastReceiver _usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (EventProvider.getInstance().getPlatform().equals(Event.SalesAccount.Stripe) && "android.hardware.usb.action.USB_STATE".equals(intent.getAction())) {
                Activity activity = getActivity();
                if (activity == null) {
                    Log.e("HT GATE", "USB auto-discovery error : no activity");
                    return;
                }
                int deviceCount = ((UsbManager)activity.getSystemService(Context.USB_SERVICE)).getDeviceList().size();
                Log.d("HT GATE", String.format("USB auto-discovery info : Found %d devices", deviceCount));
                if (deviceCount > 0) {
                    _controller.cardReaderUtil.awaitInitialization(activity)
                            .thenAccept(initialized -> {
                        if (initialized) {
                            // The future may complete on a background thread, and
                            // _connectUsbReader shows a Toast and touches reader state. The
                            // connect is therefore posted to the main looper.
                            new Handler(activity.getMainLooper()).post(() -> _connectUsbReader(activity));
                        }
                    }).exceptionally(e -> {
                        Log.e("HT GATE", "USB auto-discovery error : " + e.getMessage());
                        return null;
                    });
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no argument bundle, isProducts stays false and the screen sells tickets.
        if (getArguments() != null) {
            isProducts = getArguments().getBoolean("isProducts");
        }

        // Continues the card-reader menu flow after the system permission prompt. The reader is
        // initialized and its settings dialog opened only when every requested permission was
        // granted and location services are on. Any denial ends the flow silently.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                isGranted -> {
                    List<String> blockedPermissions = new ArrayList<>();
                    for (Map.Entry<String, Boolean> e : isGranted.entrySet()) {
                        if (!e.getValue()) blockedPermissions.add(e.getKey());
                    }
                    if (blockedPermissions.isEmpty()) {
                        if (verifyGpsEnabled()) {
                            _controller.cardReaderUtil.initialize(getContext());
                            _showCardReaderSettings();
                        }
                    }
                }
        );

        // Set on every create so _initialized can show the auto check-in prompt once for this
        // screen. _initialized clears it again.
        _app.autoCheckinDialog = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the screen to landscape while selling. onDestroy releases the lock.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        _binding = FragmentSellBinding.inflate(getLayoutInflater());
        View root = _binding.getRoot();

        // Runs before the state observer is attached, so the buttons and embed URL are ready when
        // the first state arrives.
        _init(root, _controller);

        // Maps each controller state to a screen action. INITIALIZED loads the page, UPDATED
        // redraws the native panels, and COMPLETED opens the order-complete dialog.
        _controller.getState().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                case LOADING:
                    _loading(true);
                    break;
                case INITIALIZED:
                    _initialized();
                    break;
                case UPDATED:
                    _updated();
                    break;
                case ERROR:
                    _error();
                    break;
                case COMPLETED:
                    _showDialog();
                    break;
            }
        });

        // Makes this fragment receive reader status, message and discovery callbacks.
        _controller.cardReaderUtil.setListener(this);

        _controller.isProductPOS = isProducts;

        // A screen made again from saved state has no payment running: its payment dialog, made
        // again too, cancels the payment and closes.
        if (savedInstanceState != null) _controller.isProcessing = false;
        // Only loads when no card payment is running, so a view rebuilt during a payment does not
        // reset the order the payment is working on.
        if (!_controller.isProcessing) {
            _controller.add(SellController.POSEvent.LOAD);
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering the MenuProvider
        if (getActivity() != null)
            getActivity().addMenuProvider(this, getViewLifecycleOwner());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the landscape lock from onCreateView so later screens can rotate freely.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Cleared first because invalidateOptionsMenu rebuilds the menu, and items would otherwise
        // pile up.
        menu.clear();
        menuInflater.inflate(R.menu.fragment_pos, menu);
        // Kept for PrinterConnection, which receives it to update the printer item later.
        this.optionsMenu = menu;

        MenuItem printerItem = menu.findItem(R.id.mnu_printer_settings);
        MenuItem cardItem = menu.findItem(R.id.mnu_card_settings);

        // The card and printer items switch to their connected icons only while a reader or
        // printer is connected. Otherwise they keep the layout's default icons.
        if (_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
            cardItem.setIcon(R.drawable.ic_credit_card_24);
        }

        if (_app.isBocaPrinterConnected() || _app.isStarConnected) {
            printerItem.setIcon(R.drawable.ic_print_24);
        }
    }

    // Handling menu item selection
    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        // Returns false while detached, leaving the item to other handlers.
        if (getActivity() == null || !isAdded()) return false;

        if (item.getItemId() == R.id.mnu_settings_sell) {
            // Handle the settings
            SettingsDialogFragment settings = new SettingsDialogFragment(SettingsDialogFragment.Settings.SELL);
            settings.show(getChildFragmentManager(), "");
            return true;
        } else if (item.getItemId() == R.id.mnu_card_settings) {
            // Bluetooth is switched on only when BLUETOOTH_CONNECT is already granted. Without it,
            // a warning is logged and the permission flow below still runs.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.enable();
            } else {
                Log.w(getClass().getSimpleName(), "Failed to acquire Bluetooth permission");
            }
            // Leads either to the permission prompt or, when everything is granted, to the
            // location check and the reader settings dialog.
            requestPermissionsIfNecessary();
            return true;
        } else if (item.getItemId() == R.id.mnu_printer_settings) {
            if (PermissionUtil.hasBluetoothAccess(getContext())) {
                View menuItemView = getActivity().findViewById(R.id.mnu_printer_settings);

                ActionBar myActivityActionBar = ((MainActivity) requireActivity()).getSupportActionBar();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                Window window = getActivity().getWindow();
                final Rect rect = new Rect();
                final View view = window.getDecorView();

                view.getWindowVisibleDisplayFrame(rect);

                // The popup fills the screen below the action bar and status area. Example: a
                // 1080-pixel display, a 112-pixel action bar and a frame top of 48 give 920
                // pixels.
                int popupHeight = displayMetrics.heightPixels - myActivityActionBar.getHeight() - rect.top;

                new PrinterConnection(getActivity(), menuItemView, popupHeight, optionsMenu, _controller.brandingColor).showPopUp();
                FirebaseUtil.logScreenView("Printer Settings", getClass().getSimpleName());
            } else {
                // Only asks for the permissions. The printer popup is not shown on this tap, so
                // the user opens the menu again after granting.
                ActivityCompat.requestPermissions(
                        requireActivity(),
                        new String[]{
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_SCAN
                        },
                        REQUEST_ACCESS_LOCATION);
            }
            return true;
        }
        return false;
    }

    /**
     * Expose the app-wide auto check-in and receipt flags and the controller's logo flag. The
     * completion dialog and the print paths read these values.
     */
    public boolean getAutoCheckIn() {
        return _app.autoCheckin;
    }

    public void setAutoCheckIn(boolean check) {
        _app.autoCheckin = check;
    }

    public boolean getPrintLogo() {
        return _controller.printLogo;
    }

    public void setPrintLogo(boolean check) {
        _controller.printLogo = check;
    }

    public boolean getPrintReceipt() {
        return _app.printReceipt;
    }

    public void setPrintReceipt(boolean check) {
        _app.printReceipt = check;
    }

    /**
     * Both navigation helpers find the nav controller from this fragment's view, so call them only
     * while the view exists.
     */
    public void navigateToOrders() {
        Navigation.findNavController(this.getView()).navigate(R.id.navigation_orders);
    }

    public void navigateToScan() {
        Navigation.findNavController(this.getView()).navigate(R.id.navigation_scan);
    }

    /**
     * Opens the non-cancelable send-tickets dialog for an order. A result of 0 means the tickets
     * were sent to the given address. For passes or season tickets, the completion dialog's Done
     * and Print actions appear only after a successful send.
     */
    public void showInputDialog(String inputMode, String orderId) {
        SendReceiptDialogFragment sendReceiptDialogFragment = new SendReceiptDialogFragment((result, email) -> {
            String msg;
            if (result == 0) {
                msg = "Tickets have been sent to " + email + ".";
            } else {
                msg = "Could not verify ticket online. Check data connection.";
            }
            // The dialog's callback may arrive off the main thread, so the completion dialog is
            // updated on the UI thread.
            getActivity().runOnUiThread(() -> {
                if (_orderCompleteDialogFragment == null)
                    return;
                // Done (and Print) show for passes only once the tickets are sent.
                _orderCompleteDialogFragment.updateUI(msg, result == 0 && _controller.passesOrSeasonTickets);
            });
        }, inputMode, orderId);
        sendReceiptDialogFragment.setCancelable(false);
        sendReceiptDialogFragment.show(getParentFragmentManager(), "");
    }

    /**
     * Star printers print on a worker thread through triggerPrint, which reports completion
     * through mCallback. Otherwise a Boca ticket is generated directly from the controller's
     * current order and card details, and the toast follows right after.
     */
    public void printTicket(POSOrder order) {
        if (_app.isStarConnected) {
            triggerPrint(order);
        } else {
            BocaUtil bocaUtil = new BocaUtil(_app.getBoca());
            bocaUtil.generateTicket(_controller.order, _controller.cardDetails, _app.printReceipt, true);
            _showToast("Printing complete");
        }
    }

    /**
     * Called by the page when the order form is submitted. JavaScript-interface methods run on a
     * WebView thread, so results are handed to the UI thread. The parsed order replaces the
     * controller's order, and a card payment dialog starts unless one is already running.
     */
    @SuppressWarnings({"unused", "deprecation"})
    @android.webkit.JavascriptInterface
    public void handleFormSubmitted(String result) {
        POSOrder posOrder = gson.fromJson(result, POSOrder.class);
        _controller.order = posOrder;
        // Keeps the static reader order ID in step with the newest order from the page.
        CardReaderUtil.orderId = posOrder.orderId;
        if (!_controller.isProcessing) {
            // Set before the dialog opens, so a second submission from the page is ignored until
            // the payment completes, fails or is canceled.
            _controller.isProcessing = true;
            CardPaymentFragment cardPaymentFragment = new CardPaymentFragment((r, details) ->
                    getActivity().runOnUiThread(() -> {
                        // COMPLETE stores the card details and moves on to order creation. ERROR
                        // clears the order and leaves for the menu. Any other result counts as a
                        // cancel: the process button is turned back on and a "Transaction
                        // canceled" dialog is shown.
                        if (r.equals(CardPaymentFragment.Result.COMPLETE)) {
                            _controller.cardDetails = details;
                            _controller.add(SellController.POSEvent.ORDER_CREATED);
                        } else if (r.equals(CardPaymentFragment.Result.ERROR)) {
                            _controller.isProcessing = false;
                            _controller.add(SellController.POSEvent.CLEAR);
                            // Pops back to the events screen first, so the menu opens on top of it
                            // rather than on top of this screen.
                            Navigation.findNavController(this.getView()).popBackStack(R.id.navigation_events, false);
                            Navigation.findNavController(this.getView()).navigate(R.id.navigation_menu);
                        } else {
                            _binding.processOrders.btnProcessOrder.setEnabled(true);
                            _controller.isProcessing = false;
                            _controller.errorMsg = "Transaction canceled";
                            _error();
                        }
                    }), _controller.order);
            cardPaymentFragment.setCancelable(false);
            cardPaymentFragment.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Called by the page for an order that needs no card step. The parsed order goes straight to
     * ORDER_CREATED, with no isProcessing check.
     */
    @SuppressWarnings({"unused", "deprecation"})
    @android.webkit.JavascriptInterface
    public void handleCompleteOrder(String result) {
        POSOrder posOrder = gson.fromJson(result, POSOrder.class);
        _controller.order = posOrder;
        CardReaderUtil.orderId = posOrder.orderId;

        _controller.add(SellController.POSEvent.ORDER_CREATED);
    }

    @SuppressWarnings({"unused", "deprecation"})
    @android.webkit.JavascriptInterface
    public void handleCalculateOrder(String result) {
        // Ignores recalculated orders while a card payment runs, so the order being charged is not
        // replaced.
        if (_controller.isProcessing) return;
        POSOrder posOrder = gson.fromJson(result, POSOrder.class);
        _controller.order = posOrder;
        CardReaderUtil.orderId = posOrder.orderId;

        _controller.add(SellController.POSEvent.UPDATE);
    }

    @Override
    public void onStatusChange(CardReaderUtil.Status status, CardReader currentReader) {
        if (getActivity() != null) {
            // Invalidate the options menu to reflect the new card reader status
            getActivity().invalidateOptionsMenu();
            if (status.equals(CardReaderUtil.Status.CONNECTED)) {
                _controller.cardReaderUtil.cancelDiscovery();
                getActivity().runOnUiThread(() ->
                        new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                                .setMessage("Connected to " + currentReader.name + " " + currentReader.serial)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                })
                                .show()
                );
            }
        }
    }

    /**
     * Search, discovery, update and error events from the reader need no screen action here. Only
     * status changes and messages are shown.
     */
    @Override
    public void onSearch() {
    }

    @Override
    public void onDiscovery(List<CardReader> cardReaderList) {
    }

    @Override
    public void onMessage(String message) {
        // Shows the reader's message in a dialog whose Confirm button only closes it.
        new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                .setMessage(message)
                .setPositiveButton("Confirm", (dialog, which) -> {
                })
                .create()
                .show();
    }

    @Override
    public void onUpdateAvailable() {
    }

    @Override
    public void onError(String error) {
    }

    /**
     * Removes the USB receiver registered in onResume. The two calls must stay paired, because
     * unregistering a receiver that was never registered throws.
     */
    @Override
    public void onPause() {
        super.onPause();
        _isActive = false;
        // _isActive tracks whether the screen is resumed and is printed on each change.
        System.out.println(_isActive);
        requireActivity().unregisterReceiver(_usbReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        _isActive = true;
        System.out.println(_isActive);
        Activity activity = requireActivity();
        IntentFilter usbFilter = new IntentFilter();
        // The USB state broadcast action, the same string the receiver checks for.
        usbFilter.addAction("android.hardware.usb.action.USB_STATE");
        activity.registerReceiver(_usbReceiver, usbFilter);
    }

    /**
     * Sets the page embed type and wires the summary and process-order panel buttons. Most buttons
     * change controller fields and post UPDATE, letting _updated decide what is visible.
     */
    private void _init(final View root, final SellController controller) {
        controller.embedURL = isProducts ? "product-pos" : "order-pos";

        _binding.orderItems.ivTotalInfo.setOnClickListener((view) -> {
            View popupView = getLayoutInflater().inflate(R.layout.popup_tooltip, null);
            // Focusable, so the tooltip takes touches and closes when the user taps outside it.
            PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            popupWindow.setElevation(20);
            popupWindow.showAsDropDown(_binding.orderItems.ivTotalInfo, -16, 0);
        });

        // With no second user, the instance ID is null and the cash button is shown.
        @Nullable String instanceId = Application.getInstance().getUser_2() != null ? Application.getInstance().getUser_2().instanceId : null;
        // Compared in lower case with Locale.US, so the device's language cannot change the match.
        if (instanceId != null && CLIENTS_NO_CASH_OPTION.contains(instanceId.toLowerCase(Locale.US))) {
            _binding.orderItems.btnCash.setVisibility(View.GONE);
        } else {
            _binding.orderItems.btnCash.setVisibility(View.VISIBLE);
            _binding.orderItems.btnCash.setOnClickListener(v -> {
                // Passes and season tickets need a single acknowledgment of the invoice note
                // before cash is chosen. Once acknowledged, later taps go straight to _updateCash.
                if (_controller.passesOrSeasonTickets && !_controller.isInvoiceAcknowledged) {
                    String message = _controller.isSeasonTickets ? getString(R.string.pos_cash_invoice_season_tickets) : getString(R.string.pos_cash_invoice_passes);
                    new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                            .setTitle("Note")
                            .setMessage(message)
                            .setPositiveButton("Continue", (dialog, which) -> {
                                dialog.dismiss();
                                _controller.isInvoiceAcknowledged = true;
                                _updateCash();
                            })
                            .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                            .show();
                }else{
                    _updateCash();
                }
            });
        }
        _binding.orderItems.btnCard.setOnClickListener(v -> {
            // Tells the page the payment method, then redraws. A non-null method makes _updated
            // show the process-order panel.
            controller.paymentMethod = "pos_payworks";
            _callJS(controller.jsBuilder("setPaymentInfo", controller.paymentMethod));
            controller.add(SellController.POSEvent.UPDATE);
        });
        _binding.processOrders.btnProcessOrder.setOnClickListener(v -> {
            // Disabled at once so a double tap cannot submit twice. The cancel path of the card
            // dialog and the next redraw decide when it turns back on.
            _binding.processOrders.btnProcessOrder.setEnabled(false);
            // The page answers through handleFormSubmitted or handleCompleteOrder.
            _callJS(controller.jsBuilder("executeOrder", gson.toJson(_controller.order)));
        });

        _binding.processOrders.btnKeypad.setOnClickListener(v -> {
            _binding.processOrders.llDollarBtns.setVisibility(View.GONE);
            _binding.processOrders.llKeypads.setVisibility(View.VISIBLE);
            controller.isKeypadEnabled = true;
        });

        // Leaves the process panel and resets the method, the keypad mode, the payment and the
        // change, so a later payment starts from zero.
        _binding.processOrders.ivClose.setOnClickListener(v -> {
            _binding.processOrders.getRoot().setVisibility(View.GONE);
            _binding.orderItems.getRoot().setVisibility(View.VISIBLE);
            controller.paymentMethod = null;
            controller.disablePOS = false;
            controller.isKeypadEnabled = false;
            controller.orderPayment = new BigDecimal("0.00");
            controller.orderChange = new BigDecimal("0.00");
            controller.add(SellController.POSEvent.UPDATE);
        });

        // Switches back to the dollar buttons and records it, so redraws keep that choice.
        _binding.processOrders.btnReturn.setOnClickListener(v1 -> {
            _binding.processOrders.llDollarBtns.setVisibility(View.VISIBLE);
            _binding.processOrders.llKeypads.setVisibility(View.GONE);
            controller.isKeypadEnabled = false;
        });
    }

    private void _loading(boolean isLoading) {
        Log.d(toString(), "Loading " + isLoading);
    }

    private void _error() {
        // Shows whatever message the controller last stored in errorMsg.
        new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                .setMessage(_controller.errorMsg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Loads or reloads the order page from scratch. It runs on INITIALIZED, on reset, and after
     * the completion dialog closes, so each new order starts on a fresh page with the session
     * cookie set.
     */
    private void _initialized() {
        final WebSettings settings = _binding.wv.getSettings();
        settings.setJavaScriptEnabled(true);
        // Remote debugging of the page is allowed only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Sets the session cookie for both the client domain and the page URL, and flushes before
        // loadUrl so the page request can send it.
        cookieManager.setCookie(_controller.clientDomain, "ezpzsess=" + _controller.vboSessionId);
        cookieManager.setCookie(_controller.webURL, "ezpzsess=" + _controller.vboSessionId);
        cookieManager.flush();

        // Covers the page until onPageFinished hides the overlay.
        _binding.vLoading.setVisibility(View.VISIBLE);

        _binding.wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView wv, String call) {
                _binding.vLoading.setVisibility(View.GONE);
            }
        });

        _binding.wv.setBackgroundColor(Color.TRANSPARENT);
        // Exposes this fragment's JavaScript-interface methods to the page under the name
        // "HomeTownTixApp".
        _binding.wv.addJavascriptInterface(this, "HomeTownTixApp");
        // Returning disablePOS consumes touches while it is true, which blocks input to the page.
        _binding.wv.setOnTouchListener((v1, event) -> _controller.disablePOS);
        _binding.wv.loadUrl(_controller.webURL);

        // setForceDarkAllowed exists only from Android 10 (API 29), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            _binding.wv.setForceDarkAllowed(false);
        }

        // The reader is initialized here only if every permission is already held and location is
        // on. Otherwise the card-reader menu flow asks first.
        if (PermissionUtil.hasBluetoothAccess(getContext()) && PermissionUtil.hasLocationAccess(getContext()) && PermissionUtil.hasLocationServicesEnabled(getContext())) {
            _controller.cardReaderUtil.initialize(getContext());
        }

        // The prompt appears at most once per create, and only for ticket sales that are not
        // passes or season tickets. The flag is cleared in both branches.
        if (_app.autoCheckin && _app.autoCheckinDialog && !isProducts && !_controller.passesOrSeasonTickets) {
            _app.autoCheckinDialog = false;
            new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                    .setTitle("Auto Check-in Enabled")
                    .setMessage("Would you like to keep automatic check-in enabled?")
                    .setPositiveButton("Yes", (dialog, which) -> _app.autoCheckin = true)
                    .setNegativeButton("No", (dialog, which) -> _app.autoCheckin = false)
                    .show();
        } else
            _app.autoCheckinDialog = false;
    }

    /**
     * Shared by the cash button, with or without the invoice note. It tells the page the method is
     * cash and redraws into the cash process panel.
     */
    private void _updateCash() {
        _controller.paymentMethod = "cash";
        _callJS(_controller.jsBuilder("setPaymentInfo", _controller.paymentMethod));
        _controller.add(SellController.POSEvent.UPDATE);
    }

    /**
     * Rebuilds both panels from controller.order on every update. It draws the item rows, enables
     * the cash and card buttons, and sets the subtotal, fee, tax and total labels. When a payment
     * method is chosen, it switches to the process panel.
     */
    private void _updated() {
        // Registers this fragment as the reader listener again on every redraw.
        _controller.cardReaderUtil.setListener(this);
        _binding.processOrders.getRoot().setVisibility(View.GONE);
        _binding.orderItems.getRoot().setVisibility(View.VISIBLE);
        _binding.orderItems.ivTotalInfo.setVisibility(View.GONE);
        // Old rows are removed first, so every redraw shows only the current items.
        _binding.orderItems.tl.removeAllViews();

        // Reset reloads the page and clears the order in the controller.
        _binding.orderItems.ivReset.setOnClickListener(v1 -> {
            _initialized();
            _controller.add(SellController.POSEvent.CLEAR);
        });

        int rowCount = 0;
        POSOrder order = _controller.order;

        ArrayList<POSOrder.OrderItem> order_items = order.order_items;

        if (order_items != null) {
            // rowCount advances with i, so each row is inserted at its item's position.
            for (int i = 0; i < order_items.size(); ++i, ++rowCount) {
                POSOrder.OrderItem orderItem = order_items.get(i);
                TableRow tr = (TableRow) getLayoutInflater().inflate(R.layout.item_order_items, null);
                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT));
                _binding.orderItems.tl.addView(tr, rowCount);

                TextView cell1tv = tr.findViewById(R.id.cell1);
                TextView cell2tv = tr.findViewById(R.id.cell2);
                TextView cell3tv = tr.findViewById(R.id.cell3);

                String itemType = orderItem.item_type;

                // Item types other than ticket or product still get a row, but with empty cells.
                if (itemType.equals("ticket") || itemType.equals("product")) {
                    cell1tv.setText(String.format("%d x", orderItem.qty));
                    cell2tv.setText(orderItem.name);
                    cell3tv.setText(String.format("%.2f", orderItem.price));
                }
            }

            // Uses the formatted amount when it is present and falls back to the raw amount.
            double amountToCharge = order.amount_to_charge_formatted.isEmpty() ? Double.parseDouble(order.amount_to_charge) : Double.parseDouble(order.amount_to_charge_formatted);

            if (order_items.size() != 0) {
                _binding.orderItems.btnCash.setEnabled(true);
                _binding.orderItems.btnCard.setEnabled(false);
                // Card stays disabled unless the charge is at least 0.50 and a reader is
                // connected. Example: a 0.40 charge keeps card off and shows the info icon that
                // explains the minimum.
                if (amountToCharge >= 0.5) {
                    if (_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
                        _binding.orderItems.ivTotalInfo.setVisibility(View.GONE);
                        _binding.orderItems.btnCard.setEnabled(true);
                    }
                } else {
                    _binding.orderItems.ivTotalInfo.setVisibility(View.VISIBLE);
                }
            } else {
                // An order with no items turns off both payment buttons.
                _binding.orderItems.btnCash.setEnabled(false);
                _binding.orderItems.btnCard.setEnabled(false);
            }
        }

        int total;
        String subTotalLabel;
        String amount;

        if (isProducts) {
            total = order.total_products;
            // The label is pluralized from the count: 1 gives "Subtotal (1 item)", and 3 tickets
            // give "Subtotal (3 tickets)".
            subTotalLabel = "Subtotal (" + total + " item" + (total != 1 ? "s" : "") + ")";
            amount = order.amount_products;
        } else {
            total = order.total_tickets;
            subTotalLabel = "Subtotal (" + total + " ticket" + (total != 1 ? "s" : "") + ")";
            amount = order.amount_tickets;
        }

        // An empty fee or tax string hides that row completely instead of showing "$".
        if (!order.getFee().isEmpty()) {
            _binding.orderItems.tvFees.setText("$" + order.getFee());
            _binding.orderItems.tblFees.setVisibility(View.VISIBLE);
        } else {
            _binding.orderItems.tblFees.setVisibility(View.GONE);
        }

        if (!order.getTax().isEmpty()) {
            _binding.orderItems.tvTaxes.setText(String.format("$%s", order.getTax()));
            _binding.orderItems.tblTaxes.setVisibility(View.VISIBLE);
        } else {
            _binding.orderItems.tblTaxes.setVisibility(View.GONE);
        }

        _binding.orderItems.tvSubtotal.setText(subTotalLabel);
        _binding.orderItems.tvSubtotalValue.setText("$" + amount);

        String orderTotal = order.amount_to_charge_formatted.isEmpty() ? order.amount_to_charge : order.amount_to_charge_formatted;
        _binding.orderItems.tvSummaryOrderTotal.setText("$" + orderTotal);

        if (_controller.paymentMethod != null) {
            _binding.orderItems.getRoot().setVisibility(View.GONE);
            _binding.processOrders.getRoot().setVisibility(View.VISIBLE);

            String title = "Process Order" + (_controller.paymentMethod.equals("cash") ? " - Cash" : " - Card");
            _binding.processOrders.btnProcessOrder.setText(title);
            // Starts disabled. It turns on below only when the cash covers the total or, for card
            // payments, a reader is connected.
            _binding.processOrders.btnProcessOrder.setEnabled(false);
            _binding.processOrders.btnTotal.setText(String.format("$%s", _controller.orderTotal));
            title = !_controller.paymentMethod.equals("cash") ? "Payments (Pending)" : "Payments";
            _binding.processOrders.tvPayments.setText(title);
            _binding.processOrders.tvActionOrderTotal.setText(String.format("$%s", _controller.orderTotal));

            if (order.getFee().isEmpty()) {
                _binding.processOrders.trFees2.setVisibility(View.GONE);
            } else {
                _binding.processOrders.trFees2.setVisibility(View.VISIBLE);
                _binding.processOrders.tvFees2.setText(String.format("$%s", _controller.order.getFee()));
            }
            if (order.getTax().isEmpty()) {
                _binding.processOrders.trTaxes2.setVisibility(View.GONE);
            } else {
                _binding.processOrders.trTaxes2.setVisibility(View.VISIBLE);
                _binding.processOrders.tvTaxes2.setText(String.format("$%s", _controller.order.getTax()));
            }

            if (_controller.paymentMethod.equals("cash")) {
                _binding.processOrders.tvCashAmount.setVisibility(View.VISIBLE);
                _binding.processOrders.trChange.setVisibility(View.VISIBLE);
                _binding.processOrders.tvPaymentsAmount.setText(String.format("$%s", _controller.orderPayment.toPlainString()));

                // compareTo ignores scale, so 18.5 and 18.50 count as equal. Example: a payment of
                // 20.00 against 18.50 shows green and turns on processing, while 10.00 shows red
                // and keeps it off.
                if (_controller.orderPayment.compareTo(_controller.orderTotal) >= 0) {
                    _binding.processOrders.tvPayments.setTextColor(Color.parseColor("#00AA00"));
                    _binding.processOrders.tvPaymentsAmount.setTextColor(Color.parseColor("#00AA00"));
                    _binding.processOrders.btnProcessOrder.setEnabled(true);
                } else {
                    _binding.processOrders.tvPayments.setTextColor(Color.parseColor("#AA0000"));
                    _binding.processOrders.tvPaymentsAmount.setTextColor(Color.parseColor("#AA0000"));
                    _binding.processOrders.btnProcessOrder.setEnabled(false);
                }

                // When the user has opened the keypad, the redraw leaves the keypad showing
                // instead of switching back to the dollar buttons.
                if (!_controller.isKeypadEnabled) {
                    _binding.processOrders.llDollarBtns.setVisibility(View.VISIBLE);
                    _binding.processOrders.llKeypads.setVisibility(View.GONE);
                }

                // The same shared keypad listener is set again on every cash redraw.
                _binding.processOrders.btn1.setOnClickListener(keypadListener);
                _binding.processOrders.btn5.setOnClickListener(keypadListener);
                _binding.processOrders.btn10.setOnClickListener(keypadListener);
                _binding.processOrders.btn20.setOnClickListener(keypadListener);
                _binding.processOrders.btn50.setOnClickListener(keypadListener);

                _binding.processOrders.btn1b.setOnClickListener(keypadListener);
                _binding.processOrders.btn2.setOnClickListener(keypadListener);
                _binding.processOrders.btn3.setOnClickListener(keypadListener);
                _binding.processOrders.btn4.setOnClickListener(keypadListener);
                _binding.processOrders.btn5b.setOnClickListener(keypadListener);
                _binding.processOrders.btn6.setOnClickListener(keypadListener);
                _binding.processOrders.btn7.setOnClickListener(keypadListener);
                _binding.processOrders.btn8.setOnClickListener(keypadListener);
                _binding.processOrders.btn9.setOnClickListener(keypadListener);
                _binding.processOrders.btn0.setOnClickListener(keypadListener);
                _binding.processOrders.btn00.setOnClickListener(keypadListener);

                _binding.processOrders.btnClear.setOnClickListener(keypadListener);
                _binding.processOrders.buttonClearKeypad.setOnClickListener(keypadListener);
                _binding.processOrders.btnTotal.setOnClickListener(keypadListener);
                _binding.processOrders.btnBackspace.setOnClickListener(keypadListener);
            } else {
                // Card payments hide the cash entry and change rows and show the full total as the
                // pending payment.
                _binding.processOrders.llDollarBtns.setVisibility(View.GONE);
                _binding.processOrders.llKeypads.setVisibility(View.GONE);
                _binding.processOrders.tvCashAmount.setVisibility(View.GONE);
                _binding.processOrders.trChange.setVisibility(View.GONE);
                _binding.processOrders.tvPaymentsAmount.setText(String.format("$%s", _controller.orderTotal));
                _binding.processOrders.tvPaymentsAmount.setTextColor(Color.parseColor("#00AA00"));
                _binding.processOrders.tvPayments.setTextColor(Color.parseColor("#00AA00"));
                if (_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
                    _binding.processOrders.btnProcessOrder.setEnabled(true);
                }
            }

            // Change is read from the controller, and this method does not compute it.
            _binding.processOrders.tvCashAmount.setText(String.format("$%s", _controller.orderPayment.toPlainString()));
            _binding.processOrders.tvActionChange.setText(String.format("$%s", _controller.orderChange.toPlainString()));
        }
    }

    private void _callJS(String js) {
        // The script's return value is not used.
        _binding.wv.evaluateJavascript(js, s -> {
        });
    }

    private void _showCardReaderSettings() {
        CardReaderDialogFragment cardReaderDialogFragment = new CardReaderDialogFragment();
        cardReaderDialogFragment.show(getChildFragmentManager(), "");
        // Closing the reader dialog refreshes the menu icons and redraws, so the card button
        // follows the new reader status.
        cardReaderDialogFragment.setOnDismissListener(dialog -> {
            this.getActivity().invalidateOptionsMenu();
            _controller.add(SellController.POSEvent.UPDATE);
        });
    }


    private void _showDialog() {
        try {
            // Cleared first, so a new payment can start even if showing the dialog fails.
            _controller.isProcessing = false;
            // Auto check-in is passed only for orders that are not passes or season tickets.
            _orderCompleteDialogFragment = new OrderCompleteDialogFragment(_controller.order, null, !_controller.passesOrSeasonTickets && _app.autoCheckin, _controller.isProductPOS, _app.printReceipt);
            _orderCompleteDialogFragment.setCancelable(false);
            _orderCompleteDialogFragment.show(getChildFragmentManager(), "");
            // Closing the dialog reloads the page, clears the order and refreshes the menu icons
            // for the next sale.
            _orderCompleteDialogFragment.setOnDismissListener(dialog -> {
                _initialized();
                _controller.add(SellController.POSEvent.CLEAR);
                requireActivity().invalidateOptionsMenu();
            });
        } catch (Exception e) {
            // A failure to build or show the dialog is only printed.
            e.printStackTrace();
        }
    }

    private void triggerPrint(POSOrder order) {
        // Runs on a worker thread because the Star port calls block. The printer status is checked
        // first, and the commands get a 30000 ms timeout with mCallback for the result.
        new Thread(() -> {
            try {
                if (!_app.starIOPort.retreiveStatus().offline) {
                    Communication.sendCommands(this, new StarUtil(
                            this.getContext()).generateTicket(order, _controller.printLogo, _controller.isProductPOS, _controller.cardDetails, _app.printReceipt, true),
                            _app.getPort(), 30000, mCallback);
                } else
                    _printingError(false);
            } catch (StarIOPortException e) {
                _printingError(false);
            }
        }).start();
    }

    private void _printingError(boolean isConnected) {
        // Records the Star connection state and clears the stored printer, so the next print needs
        // a new connection.
        _app.isStarConnected = isConnected;
        _app.setPrinter(null, null, null);

        // Uses the app's current activity because this runs on the print thread and the fragment
        // may no longer be attached.
        final Activity activity = Application.getActivity();

        if (activity != null)
            activity.runOnUiThread(() -> Toast.makeText(activity, "Printer connection error", Toast.LENGTH_SHORT).show());
    }

    private void _showToast(String message) {
        // Callers on worker threads rely on this hop to the UI thread before showing the toast.
        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
    }

    private void requestPermissionsIfNecessary() {
        // From Android 12 (API 31), Bluetooth connect and scan are runtime permissions, so they
        // are requested along with fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionsIfNecessarySdk31();
        } else {
            requestPermissionsIfNecessarySdkBelow31();
        }
    }

    private void requestPermissionsIfNecessarySdkBelow31() {
        // Below API 31, only fine location is requested. With it already held, the reader is
        // initialized and its settings open once location is on.
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            if (!verifyGpsEnabled()) return;
            _controller.cardReaderUtil.initialize(getContext());
            _showCardReaderSettings();
        }
    }

    private void requestPermissionsIfNecessarySdk31() {
        // Requests only the missing permissions. When all are held, only location is checked
        // before the reader settings open.
        List<String> permissionsToRequest = new ArrayList<>();
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (!permissionsToRequest.isEmpty()) {
            requestPermissionLauncher.launch(permissionsToRequest.toArray(new String[permissionsToRequest.size()]));
        } else if (verifyGpsEnabled()) {
            _showCardReaderSettings();
        }
    }

    private boolean isGranted(String permission) {
        // Uses getContext, so call only while attached.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either the GPS or the network provider counts as enabled. An exception from the check counts
     * as disabled. When disabled, a non-cancelable dialog offers the location settings, and false
     * is returned.
     */
    private boolean verifyGpsEnabled() {
        final LocationManager mgr = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        boolean locationEnabledStatus = false;

        if (null != mgr) {
            try {
                locationEnabledStatus = (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!locationEnabledStatus) {
            new MaterialAlertDialogBuilder(getContext()).setMessage("Please enable location services").setCancelable(false).setPositiveButton("Open location settings", (dialog1, which) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }).create().show();
        }

        return locationEnabledStatus;
    }

    /**
     * Starts a USB reader discovery only if none is running, the reader is NOT_CONNECTED and no
     * reader is attached. The first discovered reader is connected only if it reports a USB
     * connection type.
     */
    private void _connectUsbReader(final Activity activity) {
        CardReaderUtil cardReaderUtil = _controller.cardReaderUtil;
        boolean isNotConnectedAndAvailable = (
                !_usbConnecting &&
                    cardReaderUtil.getStatus() == CardReaderUtil.Status.NOT_CONNECTED &&
                    cardReaderUtil.getConnectedReader() == null
        );
        if (isNotConnectedAndAvailable) {
            Toast.makeText(activity, "Connecting to USB Reader...", Toast.LENGTH_LONG).show();
            // Set before discovery starts, so broadcasts arriving during discovery take the
            // "already connecting" branch.
            _usbConnecting = true;
            cardReaderUtil.discoverStripeReadersByType(CardReader.ConnectionType.USB).thenAccept(readers -> {
                CardReader reader = !readers.isEmpty() ? readers.get(0) : null;
                if (reader != null && reader.connectionType == CardReader.ConnectionType.USB) {
                    cardReaderUtil.connect(readers.get(0));
                }
                _usbConnecting = false;
            }).exceptionally(e -> {
                Log.e("HT GATE", String.format("USB auto-discovery error : %s", e.getMessage()));
                _usbConnecting = false;
                return null;
            });
        } else {
            Log.i("HT GATE", "USB auto-discovery info : already connecting or connected");
        }
    }
}
