/*
 * Runs a point-of-sale screen that embeds a web sales terminal in a WebView and mirrors its order
 * data in native summary and payment views. The page talks to this activity through
 * JavaScript-interface callbacks, which parse the order JSON into the shared SellController and
 * post events to it. The controller answers through its observed state: INITIALIZED loads the page
 * with session cookies, UPDATED redraws the native views, and COMPLETED shows the completion
 * dialog. Card payments run in a separate activity whose result either creates the order or resets
 * the terminal. Cash tender comes from an on-screen keypad that builds a BigDecimal, and receipts
 * are printed on whichever supported printer is connected.
 */
package com.selvoza.androidapp.ui.activities;

import static com.selvoza.androidapp.controllers.SellController.POSEvent.CLEAR;
import static com.selvoza.androidapp.controllers.SellController.POSEvent.ORDER_CREATED;
import static com.selvoza.androidapp.controllers.SellController.POSEvent.UPDATE;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static java.math.BigDecimal.TEN;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.SellController;
import com.selvoza.androidapp.models.CardReader;
import com.selvoza.androidapp.models.POSOrder;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.shared.PrinterConnection;
import com.selvoza.androidapp.shared.starmicronics.Communication;
import com.selvoza.androidapp.ui.dialogs.CardReaderDialogFragment;
import com.selvoza.androidapp.ui.dialogs.OrderCompleteDialogFragment;
import com.selvoza.androidapp.ui.sell.SendReceiptDialogFragment;
import com.selvoza.androidapp.ui.dialogs.SettingsDialogFragment;
import com.selvoza.androidapp.utils.BocaUtil;
import com.selvoza.androidapp.utils.CardReaderUtil;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.PermissionUtil;
import com.selvoza.androidapp.utils.StarUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the order-complete, send-receipt and card-reader listener interfaces, so those
 * dialogs and the reader utility report back into this activity.
 */
public class POSActivity extends AppCompatActivity implements
    OrderCompleteDialogFragment.OrderDialogListener,
    SendReceiptDialogFragment.SendReceiptDialogListener,
    CardReaderUtil.CardReaderListener {
  /* local variables */
  private static final int SALES_TERMINAL = 1;
  /**
   * Request code for the card-reader permission request; the menu handler passes the literal 2,
   * which matches this value, so the grant is handled in the location branch of
   * onRequestPermissionsResult.
   */
  public static final int REQUEST_ACCESS_LOCATION = 2;
  /**
   * Request code for the Bluetooth request made from the printer menu item; when it is granted,
   * the printer menu action is run again.
   */
  private static final int REQUEST_BLUETOOTH_PRINTER = 3;
  /**
   * Action strings compared against the action passed to onFinishOrderDialog to open the receipt
   * input dialog in text or email mode.
   */
  private static final String SEND_VIA_EMAIL = "email";
  private static final String SEND_VIA_TEXT = "text";
  /* data controller */
  private final SellController _controller = Controller.get(SellController.class);
  /**
   * Shared parser for order JSON from the page and for the card receipt returned by the payment
   * activity.
   */
  private final Gson gson = new Gson();
  /**
   * Card receipt from the last successful card payment; cleared when cash is chosen and passed to
   * both printer generators.
   */
  private POSOrder.CardDetails cardDetails;
  /**
   * Captured in onCreateOptionsMenu and null until the menu exists; the Bluetooth permission
   * handler checks it before reusing the printer item, and it is passed to PrinterConnection.
   */
  private Menu menu;
  /* layout related variables */
  private View _vOrder;
  private View _vProcessOrder;
  private WebView _wvOrder;
  private LinearLayout _llDollarButtons;
  private LinearLayout _llKeypad;
  private LinearLayout _llPOS;
  private TableLayout _tl;
  private Button _btnProcessOrder;
  private Button _btnTotal;
  private Button _btnCash;
  private Button _btnCard;
  private ImageView _imgTotalInfo;
  private TextView _tvTotal;
  private TextView _tvPayments;
  private TextView _tvPaymentDisplay;
  private TextView _tvPaymentVal;
  private TextView _tvChange;
  private TableRow _trChange;
  /* Client-side logic Variables */
  private TextView _tvOrderTotal;
  private TextView _tvSubtotal;
  private TextView _tvSubtotalAmount;

  /* printer status callback */
  private final Communication.SendCallback mCallback = new Communication.SendCallback() {
    // Called with the outcome of a Star print job; it always logs the result but only shows a
    // toast on success. _showToast posts to the UI thread, so the callback's thread does not
    // matter.
    @Override public void onStatus(Communication.CommunicationResult result) {
      Log.d("PrintCallback", Communication.getCommunicationResultMessage(result));
      if (result.getResult() == Communication.Result.Success) {
        _showToast(getString(R.string.msg_printing_complete));
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pos);

    // The activity's root content view; its child views are looked up from it in _init.
    final View view = findViewById(android.R.id.content);
    // Views and listeners must be bound before observing, because the state handlers below write
    // to fields assigned in _init.
    _init(view, _controller);
    // The observer is tied to this activity's lifecycle, so controller states are delivered only
    // while the activity is active.
    _controller.getState().observe(this, e -> {
      switch (e) {
        case LOADING:
          _loading(true);
          break;
        case INITIALIZED:
          _initialized();
          break;
        case UPDATED:
          _updateOrder(view);
          break;
        case ERROR:
          _error();
          break;
        case COMPLETED:
          _showDialog();
          break;
      }
    });
    // The activity registers as the reader listener before LOAD is posted, so status changes
    // raised during loading reach onStatusChange.
    _controller.cardReaderUtil.setListener(this);
    // Starts loading; the controller is expected to move through LOADING to INITIALIZED, which
    // then loads the web page.
    _controller.add(SellController.POSEvent.LOAD);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Any result other than RESULT_OK counts as a cancel, including the back button in the payment
    // activity.
    if (resultCode == RESULT_OK) {
      // The payment activity returns its receipt as JSON in the "RECEIPT" extra; it is kept for
      // printing before the order is created.
      cardDetails = gson.fromJson(data.getStringExtra("RECEIPT"), POSOrder.CardDetails.class);
      _controller.add(ORDER_CREATED);
    } else {
      // Cancel path: the page's quantities are reset, the page is reloaded, the controller is
      // cleared, and isProcessing is released so the next form submit can start a new card
      // payment.
      _callJS(_controller.jsBuilder("resetQty"));
      _wvOrder.reload();
      _controller.add(CLEAR);
      _controller.isProcessing = false;
      Toast.makeText(POSActivity.this, "Transaction canceled", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the first result is checked, which belongs to fine location because it comes first in
    // both request arrays.
    if (requestCode == REQUEST_ACCESS_LOCATION && grantResults.length > 0) {
      //if permission is denied
      if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        Toast.makeText(POSActivity.this, "Location services are required in order to connect to a reader.", Toast.LENGTH_SHORT)
                .show();
      } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // A grant alone is not enough: location services must also be on and Bluetooth access held
        // before the reader is initialized; otherwise the user is sent to the location settings
        // prompt.
        if (PermissionUtil.hasLocationServicesEnabled(POSActivity.this) && PermissionUtil.hasBluetoothAccess(POSActivity.this)) {
          _controller.cardReaderUtil.initialize(POSActivity.this);
        } else {
          _showLocationDialog();
        }
      }
    } else if (requestCode == REQUEST_BLUETOOTH_PRINTER && PermissionUtil.hasBluetoothAccess(this) && menu != null) {
      // Runs the printer menu action again now that Bluetooth access is held, so the connection
      // popup opens without a second tap.
      onOptionsItemSelected(menu.findItem(R.id.mnu_show_printer_settings));
    }
  }

  /* toolbar */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu to add items
    this.menu = menu;
    getMenuInflater().inflate(R.menu.activity_terminal, menu);
    return true;
  }

  /**
   * Swaps in the connected icons for the card reader and printer; the default icons come from the
   * inflated menu resource, which invalidateOptionsMenu re-inflates, so icons return to default
   * after a disconnect.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem mnuPrinter = menu.findItem(R.id.mnu_show_printer_settings);
    MenuItem mnuCard = menu.findItem(R.id.mnu_show_card_settings);
    if (_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
      mnuCard.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_creditcard_on));
    }
    if (Application.getInstance().isStarPrinterConnected() || Application.getInstance().isBocaPrinterConnected()) {
      mnuPrinter.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_printer_on));
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public void invalidateOptionsMenu() {
    super.invalidateOptionsMenu();
  }

  /**
   * Every item uses heightWindow, the space below the status and action bars: for example a 2000
   * px display, a 150 px action bar and a 80 px visible-frame top give 2000 - 150 - 80 = 1770.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Height available below the action bar and status bar
    ActionBar actionBar = getSupportActionBar();
    // The printer menu item's view serves as the popup anchor.
    View menuButtonView = findViewById(R.id.mnu_show_printer_settings);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    Window win = getWindow();
    Rect rect = new Rect();
    View decorView = win.getDecorView();
    decorView.getWindowVisibleDisplayFrame(rect);
    int heightWindow = displayMetrics.heightPixels - actionBar.getHeight() - rect.top;

    switch (item.getItemId()) {
      case R.id.mnu_show_printer_settings:
        if (!PermissionUtil.hasBluetoothAccess(this)) {
          // The results of this request arrive in onRequestPermissionsResult under
          // REQUEST_BLUETOOTH_PRINTER.
          ActivityCompat.requestPermissions(this,
              new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, }, REQUEST_BLUETOOTH_PRINTER);
        } else {
          PrinterConnection prConn = new PrinterConnection(this, menuButtonView, heightWindow, menu, _controller.brandingColor);
          prConn.showPopUp();
        }
        return true;
      case R.id.mnu_show_card_settings:
        // The reader needs both location and Bluetooth access; on Android S and later the
        // Bluetooth connect and scan permissions are runtime permissions, so they are requested
        // with location; older versions ask for location only.
        if (!PermissionUtil.hasLocationAccess(this) || !PermissionUtil.hasBluetoothAccess(this)) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, }, 2);
          } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
          }
        } else if (!PermissionUtil.hasLocationServicesEnabled(this)) {
          _showLocationDialog();
        } else {
          CardReaderDialogFragment dialogFragment = CardReaderDialogFragment.newInstance(actionBar.getHeight(), heightWindow);
          dialogFragment.setCancelable(true);
          dialogFragment.show(getSupportFragmentManager(), "");
          // After the reader dialog closes, the menu icon is refreshed and UPDATE is posted so the
          // card button is re-evaluated against the new reader status. This activity is also
          // registered again as the listener so reader callbacks come back here.
          dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
              invalidateOptionsMenu();
              _controller.add(UPDATE);
              CardReaderUtil.getInstance().setListener(POSActivity.this);
            }
          });
        }
        return true;
      case R.id.mnu_show_pos_settings:
        // The settings dialog is opened in SELL mode and sized with the same action-bar height and
        // window height as the reader dialog.
        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment(actionBar.getHeight(), heightWindow,
            SettingsDialogFragment.Settings.SELL);
        settingsDialogFragment.show(getSupportFragmentManager(), "");
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * These accessors read and write flags on the shared controller; autoCheckin and printReceipt
   * feed the completion dialog, and printReceipt and printLogo feed the printers.
   */
  @SuppressWarnings("unused") public void setAutoCheckin(boolean value) {
    _controller.autoCheckin = value;
  }

  @SuppressWarnings("unused") public boolean getAutoCheckin() {
    return _controller.autoCheckin;
  }

  @SuppressWarnings("unused") public void setPrintReceipt(boolean value) {
    _controller.printReceipt = value;
  }

  @SuppressWarnings("unused") public boolean getPrintReceipt() {
    return _controller.printReceipt;
  }

  @SuppressWarnings("unused") public void setPrintLogo(boolean value) {
    _controller.printLogo = value;
  }

  @SuppressWarnings("unused") public boolean getPrintLogo() {
    return _controller.printLogo;
  }

  /**
   * Called by the page with the order JSON. The order is always stored, but isProcessing allows
   * only one card payment activity at a time; the flag is released on cancel and in _showDialog.
   * JavaScript-interface methods run off the UI thread.
   */
  @SuppressWarnings("unused") @JavascriptInterface public void handleFormSubmitted(String jsonString) {
    _controller.order = gson.fromJson(jsonString, POSOrder.class);

    if (!_controller.isProcessing) {
      _controller.isProcessing = true;
      Intent intent = new Intent(POSActivity.this, CardPaymentActivity.class);
      intent.putExtra("order", jsonString);
      // The order JSON is handed on unchanged, and the result returns to onActivityResult;
      // overridePendingTransition(0, 0) suppresses the switch animation.
      startActivityForResult(intent, SALES_TERMINAL);
      overridePendingTransition(0, 0);
    }
  }

  /**
   * The page reports a finished order; ORDER_CREATED lets the controller complete it, and the
   * COMPLETED state then reaches _showDialog.
   */
  @SuppressWarnings("unused") @JavascriptInterface public void handleCompleteOrder(String jsonString) {
    _controller.order = gson.fromJson(jsonString, POSOrder.class);

    _controller.add(ORDER_CREATED);
  }

  /**
   * The page sends recalculated totals; UPDATE makes the controller emit UPDATED, which redraws
   * the native summary through _updateOrder.
   */
  @SuppressWarnings("unused") @JavascriptInterface public void handleCalculateOrder(String jsonString) {
    _controller.order = gson.fromJson(jsonString, POSOrder.class);

    _controller.add(UPDATE);
  }

  /**
   * Cash tender entry in cents, where each digit shifts the amount left: from 0.00, pressing 1
   * gives 0.01, then 2 gives 0.12, then 5 gives 1.25. Pressing 0 multiplies by ten (12.50) and 00
   * by a hundred. Backspace moves the point left and truncates to two places (12.50 to 1.25).
   * Dollar buttons add their value (1.25 + 20.00 = 21.25). Total copies the order total.
   */
  @SuppressWarnings("unused")
  public void keypadClicked(View view) {
    // Only digits 1 to 9 set value above zero; every other button leaves value at 0 and tender at
    // "0.00", so the final add leaves the amount from the switch unchanged.
    int value = 0;
    String tender = "0.00";

    switch (view.getId()) {
      case R.id.btn_d_5:
        tender = "5.00";
        break;
      case R.id.btn_d_10:
        tender = "10.00";
        break;
      case R.id.btn_d_20:
        tender = "20.00";
        break;
      case R.id.btn_d_50:
        tender = "50.00";
        break;
      case R.id.btn_d_1:
        tender = "1.00";
        break;
      case R.id.btn1:
        value = 1;
        break;
      case R.id.btn2:
        value = 2;
        break;
      case R.id.btn3:
        value = 3;
        break;
      case R.id.btn4:
        value = 4;
        break;
      case R.id.btn5:
        value = 5;
        break;
      case R.id.btn6:
        value = 6;
        break;
      case R.id.btn7:
        value = 7;
        break;
      case R.id.btn8:
        value = 8;
        break;
      case R.id.btn9:
        value = 9;
        break;
      case R.id.btn0:
        _controller.orderPayment = _controller.orderPayment.multiply(TEN);
        break;
      case R.id.btn00:
        _controller.orderPayment = _controller.orderPayment.multiply(TEN).multiply(TEN);
        break;
      case R.id.buttonBackspace:
        _controller.orderPayment = _controller.orderPayment.movePointLeft(1).setScale(2, RoundingMode.DOWN);
        break;
      case R.id.buttonClear:
      case R.id.buttonClearKeypad:
        _controller.orderPayment = new BigDecimal("0.00");
        break;
      case R.id.btn_d_total:
        _controller.orderPayment = _controller.orderTotal;
        break;
    }

    // A digit shifts the amount one place and adds the digit as cents (BigDecimal.valueOf(value,
    // 2) is value/100); otherwise the tender string is added, which is zero except for the dollar
    // buttons.
    _controller.orderPayment = (value > 0)
        ? _controller.orderPayment.movePointRight(1).add(BigDecimal.valueOf(value, 2))
        : _controller.orderPayment.add(new BigDecimal(tender));

    // The redraw triggered by UPDATE compares the new amount with the total to enable or disable
    // Process Order.
    _controller.add(UPDATE);
  }

  /**
   * Private Methods
   */

  private void _init(final View view, SellController controller) {
    //Set Controller Variables
    controller.embedURL = getIntent().getStringExtra("embedUrl");
    // The "product-pos" embed value switches the screen between product mode and ticket mode; the
    // mode drives the titles, the subtotal wording and the completion dialog.
    controller.isProductPOS = controller.embedURL.equals("product-pos");

    //Log Screen View
    String screenName = controller.isProductPOS ? "Sell Products" : "Sell Ticket";
    FirebaseUtil.logScreenView(screenName, getLocalClassName());

    User user = Application.getInstance().getUser_2();
    // The branding colour string must be in a format Color.parseColor accepts, or it throws.
    int color = Color.parseColor(user.getBrandingColor());
    ActionBar actionBar = getSupportActionBar();
    String posAppTitle = controller.isProductPOS ? "Sell Products" : "Sell Ticket";
    if (actionBar != null) {
      actionBar.setBackgroundDrawable(new ColorDrawable(color));
      actionBar.setTitle(posAppTitle);
      Window window = this.getWindow();
      // This flag is required for setStatusBarColor to take effect, so the status bar matches the
      // action bar's branding colour.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(Color.parseColor(user.getBrandingColor()));
    }
    //Set Layout variables
    Button returnButton = view.findViewById(R.id.buttonReturn);
    Button buttonKeypad = view.findViewById(R.id.buttonKeypad);
    TextView buttonCancel = view.findViewById(R.id.tv_button_cancel);
    _vOrder = findViewById(R.id.pos_order);
    _vProcessOrder = findViewById(R.id.pos_process_order);
    _llPOS = findViewById(R.id.ll_pos);
    //Order Screen
    _imgTotalInfo = view.findViewById(R.id.total_info);
    _tvSubtotal = view.findViewById(R.id.tv_summary_subtotal_title);
    _tvSubtotalAmount = view.findViewById(R.id.tv_summary_subtotal);
    _tvOrderTotal = view.findViewById(R.id.tv_summary_order_total);
    _btnCash = view.findViewById(R.id.button_pay_cash);
    _btnCard = view.findViewById(R.id.button_pay_card);
    _tl = view.findViewById(R.id.tlTable01);
    //Payments Screen
    _tvPayments = view.findViewById(R.id.tv_action_payments);
    _tvTotal = view.findViewById(R.id.tv_action_order_total);
    _tvPaymentDisplay = view.findViewById(R.id.tv_action_payments_display);
    _btnProcessOrder = view.findViewById(R.id.button_action_process);
    _btnTotal = view.findViewById(R.id.btn_d_total);
    _llDollarButtons = view.findViewById(R.id.layoutDollarButtons);
    _llKeypad = view.findViewById(R.id.layoutKeypad);
    _tvPaymentVal = view.findViewById(R.id.tv_action_payments_value);
    _trChange = view.findViewById(R.id.tr_change);
    _tvChange = view.findViewById(R.id.tv_action_change);

    /**
     * Event Listeners
     */
    _imgTotalInfo.setOnClickListener(l -> {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View popupView = inflater.inflate(R.layout.popup_tooltip, null);
      // The focusable popup closes when the user touches outside it; the soft input mode keeps the
      // layout from shifting.
      PopupWindow mpopup = new PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT, true);
      mpopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      mpopup.setElevation(20.0f);
      mpopup.showAsDropDown(_imgTotalInfo, -16, 0);
    });
    // Choosing cash discards any earlier card receipt, so prints carry no stale card details. The
    // page is told the method, and UPDATE redraws into the payment view because paymentMethod is
    // now set.
    _btnCash.setOnClickListener(l -> {
      controller.paymentMethod = "cash";
      cardDetails = null;
      _callJS(controller.jsBuilder("setPaymentInfo", controller.paymentMethod));
      controller.add(UPDATE);
    });
    // Card mode: the payment view shows the full total with no tender entry, and Process Order is
    // enabled only while the reader is connected.
    _btnCard.setOnClickListener(l -> {
      controller.paymentMethod = "pos_payworks";
      _callJS(controller.jsBuilder("setPaymentInfo", controller.paymentMethod));
      controller.add(UPDATE);
    });
    _btnProcessOrder.setOnClickListener(l -> {
      // The button is disabled and greyed right away to block a second tap while the page runs
      // executeOrder on the current order; the next redraw sets its state again.
      _btnProcessOrder.setEnabled(false);
      _btnProcessOrder.setBackgroundColor(getResources().getColor(R.color.darkSilver));
      _callJS(controller.jsBuilder("executeOrder", gson.toJson(_controller.order)));
    });
    buttonKeypad.setOnClickListener(v -> {
      _llDollarButtons.setVisibility(View.GONE);
      _llKeypad.setVisibility(View.VISIBLE);
      // The flag survives redraws, so _updateOrder does not switch back to the dollar buttons
      // while the keypad is open.
      controller.isKeypadEnabled = true;
    });
    // Leaving the payment view clears the method, tender, change and the disable flag, so the next
    // redraw stays on the order summary.
    buttonCancel.setOnClickListener(v -> {
      _vProcessOrder.setVisibility(View.GONE);
      _vOrder.setVisibility(View.VISIBLE);
      controller.paymentMethod = null;
      controller.disablePOS = false;
      controller.isKeypadEnabled = false;
      controller.orderPayment = new BigDecimal("0.00");
      controller.orderChange = new BigDecimal("0.00");
      controller.add(UPDATE);
    });
    returnButton.setOnClickListener(v -> {
      _llDollarButtons.setVisibility(View.VISIBLE);
      _llKeypad.setVisibility(View.GONE);
      controller.isKeypadEnabled = false;
    });
  }

  private void _loading(boolean state) {
    Log.d(POSActivity.this.toString(), "Loading " + state);
  }

  private void _error() {
    // Shows whatever message the controller last stored in errorMsg.
    Toast.makeText(POSActivity.this, _controller.errorMsg, Toast.LENGTH_SHORT).show();
  }

  /**
   * The reader is initialized here only when all three checks pass; otherwise it waits for the
   * card menu and permission flow.
   */
  private void _initialized() {
    //permission check if not already granted
    if (PermissionUtil.hasBluetoothAccess(this) && PermissionUtil.hasLocationAccess(this)
        && PermissionUtil.hasLocationServicesEnabled(this)) {
      _controller.cardReaderUtil.initialize(POSActivity.this);
    }
    // Load iFrame / Sales Terminal
    _wvOrder = findViewById(R.id.wvNewOrder);
    WebSettings webSettings = _wvOrder.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Remote debugging of page content is turned on only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    // The session cookie is set for both the client domain and the web URL and flushed before
    // loadUrl, so the first page request already carries the session.
    cookieManager.setCookie(_controller.clientDomain, "ezpzsess=" + _controller.vboSessionId);
    cookieManager.setCookie(_controller.webURL, "ezpzsess=" + _controller.vboSessionId);
    cookieManager.flush();
    //Transparent web view background; touches are consumed while the POS is disabled
    _wvOrder.setBackgroundColor(Color.TRANSPARENT);
    // Exposes this activity's @JavascriptInterface methods to the page under the given object
    // name.
    _wvOrder.addJavascriptInterface(POSActivity.this, "HomeTownTixApp");
    // Returning true consumes the touch, so the page ignores input while disablePOS is set.
    _wvOrder.setOnTouchListener((v, event) -> _controller.disablePOS);
    _wvOrder.loadUrl(_controller.webURL);
    //Disable web-view dark mode.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      _wvOrder.setForceDarkAllowed(false);
    }
  }

  /**
   * The order view is shown first and the payment view replaces it only when a payment method is
   * chosen, so every redraw starts from a known layout.
   */
  private void _updateOrder(final View view) {
    _vProcessOrder.setVisibility(View.GONE);
    _vOrder.setVisibility(View.VISIBLE);

    //Cleanup view from stale data
    _tl.removeAllViews();
    //Controller Order Object
    POSOrder order = _controller.order;

    //Products/Tickets
    ArrayList<POSOrder.OrderItem> items = order.order_items;
    if (items != null) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      for (int i = 0; i < items.size(); i++) {
        POSOrder.OrderItem orderItem = items.get(i);
        final TableRow tr = (TableRow) inflater.inflate(R.layout.element_row_line_item, null);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT));

        _tl.addView(tr, i);

        final TextView tvQty = tr.findViewById(R.id.cell1);
        final TextView tvTitle = tr.findViewById(R.id.cell2);
        final TextView tvTotal = tr.findViewById(R.id.cell3);
        final String itemType = orderItem.item_type;

        // Rows of other item types are still added to the table but left blank.
        if (itemType.equals("ticket") || itemType.equals("product")) {
          tvQty.setText(String.format("%d x", orderItem.qty));
          tvTitle.setText(orderItem.name);
          tvTotal.setText(orderItem.total_price_formatted);
        }
      }

      // amount_to_charge arrives as a string and is parsed here. Card needs at least 0.50 and a
      // connected reader: at 0.40 only cash is enabled and the info icon shows; at 12.00 with no
      // reader connected, card stays disabled.
      double amountToCharge = Double.parseDouble(order.amount_to_charge);
      if (items.size() != 0) {
        _btnCash.setEnabled(true);
        _btnCash.setBackgroundColor(getResources().getColor(R.color.green1));
        _btnCard.setEnabled(false);
        _btnCard.setBackgroundColor(getResources().getColor(R.color.darkSilver));
        if (amountToCharge >= 0.50) {
          if (_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
            _imgTotalInfo.setVisibility(View.GONE);
            _btnCard.setEnabled(true);
            _btnCard.setBackgroundColor(getResources().getColor(R.color.green1));
          }
        } else {
          _imgTotalInfo.setVisibility(View.VISIBLE);
        }
      } else {
        _btnCash.setEnabled(false);
        _btnCash.setBackgroundColor(getResources().getColor(R.color.darkSilver));
        _btnCard.setEnabled(false);
        _btnCard.setBackgroundColor(getResources().getColor(R.color.darkSilver));
      }
    }
    //Summary Table
    String subTotalTitle;
    String subTotalAmount;
    int totalProducts;
    // The count sets the plural: 1 product gives "Subtotal (1 item)", 3 tickets give "Subtotal (3
    // tickets)".
    if (_controller.embedURL.equals("product-pos")) {
      totalProducts = order.total_products;
      subTotalTitle = "Subtotal (" + totalProducts + " item" + (totalProducts != 1 ? "s" : "") + ")";
      subTotalAmount = order.amount_products;
    } else {
      totalProducts = order.total_tickets;
      subTotalTitle = "Subtotal (" + totalProducts + " ticket" + (totalProducts != 1 ? "s" : "") + ")";
      subTotalAmount = order.amount_tickets;
    }

    // An empty fee or tax string hides its row instead of showing a bare "$".
    if (!order.getFee().isEmpty()) {
      TableRow tr = findViewById(R.id.tbl_fees);
      TextView feesTV = findViewById(R.id.tv_fees);
      feesTV.setText("$" + order.getFee());
      tr.setVisibility(View.VISIBLE);
    } else {
      TableRow tr = findViewById(R.id.tbl_fees);
      tr.setVisibility(View.GONE);
    }

    if(!order.getTax().isEmpty()) {
      TableRow tr = findViewById(R.id.tbl_taxes);
      TextView taxesTV = findViewById(R.id.tv_taxes);
      taxesTV.setText("$" + order.getTax());
      tr.setVisibility(View.VISIBLE);
    } else {
      TableRow tr = findViewById(R.id.tbl_taxes);
      tr.setVisibility(View.GONE);
    }

    _tvSubtotal.setText(subTotalTitle);
    _tvSubtotalAmount.setText(("$" + subTotalAmount));
    _tvOrderTotal.setText("$" + order.amount_to_charge);
    //Active Payment Screen
    if (_controller.paymentMethod != null) {
      //Display correct Card
      _vOrder.setVisibility(View.GONE);
      _vProcessOrder.setVisibility(View.VISIBLE);

      String btnProcessOrderTxt = ("Process Order") + (_controller.paymentMethod.equals("cash") ? " - "
          + "Cash" : " - "
          + "Card");
      _btnProcessOrder.setText(btnProcessOrderTxt);
      // Process Order starts disabled and is enabled below only when cash covers the total or a
      // reader is connected for card.
      _btnProcessOrder.setEnabled(false);
      _btnProcessOrder.setBackgroundColor(getResources().getColor(R.color.darkSilver));
      _btnTotal.setText(String.format("$%s", _controller.orderTotal));
      _tvPayments.setText(_controller.paymentMethod.equals("cash") ? "Payments" : "Payments (Pending)");

      //Table Info
      _tvTotal.setText(String.format("$%s", _controller.orderTotal));

      if (!order.getFee().isEmpty()) {
        TableRow tr = findViewById(R.id.tr_fees2);
        TextView feesTV = findViewById(R.id.tv_fees2);
        feesTV.setText("$" + _controller.order.getFee());

        tr.setVisibility(View.VISIBLE);
      } else {
        TableRow tr = findViewById(R.id.tr_fees2);
        tr.setVisibility(View.GONE);
      }

      if (!order.getTax().isEmpty()) {
        TableRow tr = findViewById(R.id.tr_taxes2);
        TextView taxesTV = findViewById(R.id.tv_taxes2);
        taxesTV.setText("$" + _controller.order.getTax());

        tr.setVisibility(View.VISIBLE);
      } else {
        TableRow tr = findViewById(R.id.tr_taxes2);
        tr.setVisibility(View.GONE);
      }

      if (_controller.paymentMethod.equals("cash")) {
        _tvPaymentDisplay.setVisibility(View.VISIBLE);
        _trChange.setVisibility(View.VISIBLE);

        _tvPaymentVal.setText(("$" + _controller.orderPayment.toPlainString()));
        // compareTo ignores scale, so 20.0 and 20.00 compare equal. With a 12.50 total, 10.00
        // turns the payment red and keeps Process Order disabled, while 20.00 turns it green and
        // enables it.
        if (_controller.orderPayment.compareTo(_controller.orderTotal) >= 0) {
          _tvPayments.setTextColor(Color.parseColor("#00AA00"));
          _tvPaymentVal.setTextColor(Color.parseColor("#00AA00"));
          _btnProcessOrder.setEnabled(true);
          _btnProcessOrder.setBackgroundColor(getResources().getColor(R.color.green1));

        } else {
          _tvPayments.setTextColor(Color.parseColor("#AA0000"));
          _tvPaymentVal.setTextColor(Color.parseColor("#AA0000"));
          _btnProcessOrder.setEnabled(false);
          _btnProcessOrder.setBackgroundColor(getResources().getColor(R.color.darkSilver));
        }

        if (!_controller.isKeypadEnabled) {
          _llDollarButtons.setVisibility(View.VISIBLE);
          _llKeypad.setVisibility(View.GONE);
        }
      } else {
        // Card mode hides tender entry and change and shows the full total as the payment.
        _llDollarButtons.setVisibility(View.GONE);
        _llKeypad.setVisibility(View.GONE);
        _tvPaymentDisplay.setVisibility(View.GONE);
        _trChange.setVisibility(View.GONE);

        _tvPaymentVal.setText(String.format("$%s", _controller.orderTotal));
        _tvPaymentVal.setTextColor(Color.parseColor("#00AA00"));
        _tvPayments.setTextColor(Color.parseColor("#00AA00"));

        if (_controller.cardReaderUtil.getStatus().equals(CardReaderUtil.Status.CONNECTED)) {
          _btnProcessOrder.setEnabled(true);
          _btnProcessOrder.setBackgroundColor(getResources().getColor(R.color.green1));
        }
      }
      _tvPaymentDisplay.setText(("$" + _controller.orderPayment.toPlainString()));
      _tvChange.setText(("$" + _controller.orderChange.toPlainString()));
    }
  }

  private void _callJS(String cmd) {
    // The script's return value is ignored. WebView calls must run on the UI thread.
    _wvOrder.evaluateJavascript(cmd, s -> {
    });
  }

  private void _showInputDialog(String type, String msg) {
    FragmentManager fm = getSupportFragmentManager();
    SendReceiptDialogFragment sendReceiptDialogFragment = SendReceiptDialogFragment.newInstance(type, msg);
    // Not cancelable, so the dialog closes only through its own actions, which report to
    // onFinishOrderDialog's sibling onFinishSendReceiptDialog.
    sendReceiptDialogFragment.setCancelable(false);
    sendReceiptDialogFragment.show(fm, "");
  }

  /**
   * Routes the completion dialog's choice: text and email open the receipt input dialog, print
   * prints or asks the user to connect a printer, and any other action resets the terminal for the
   * next sale.
   */
  @Override public void onFinishOrderDialog(String msg, String action) {
    switch (action) {
      case SEND_VIA_TEXT:
        _showInputDialog("text", msg);
        break;
      case SEND_VIA_EMAIL:
        _showInputDialog("email", msg);
        break;
      case "print":
        if (Application.getInstance().isBocaPrinterConnected() || Application.getInstance().isStarPrinterConnected()) {
          _printTicket(_controller.order);
        } else {
          View menuButtonView = findViewById(R.id.mnu_show_printer_settings);
          // A height of 0 is passed because this is shown as a dialog rather than the menu popup.
          PrinterConnection printConnection = new PrinterConnection(this, menuButtonView, 0, menu, _controller.brandingColor);
          printConnection.showDialog();
          printConnection.setListener(new PrinterConnection.PrinterDialogListener() {
            @Override public void onConnectionSuccess(boolean connected) {
              _showToast("Connected");
            }
          });
        }
        break;
      default:
        // The reset clears the page quantities, reloads the page, clears the controller and
        // refreshes the menu icons.
        _callJS(_controller.jsBuilder("resetQty"));
        _wvOrder.reload();
        _controller.add(CLEAR);
        _wvOrder.reload();
        invalidateOptionsMenu();
        break;
    }
  }

  @Override public void onFinishSendReceiptDialog(int msg, String input) {
    String message;

    // A result of 0 is treated as success and anything else as failure. The toast is posted to the
    // UI thread because the callback may arrive off it.
    if (msg == 0) {
      message = getString(R.string.msg_ticket_sent);
    } else {
      message = getString(R.string.msg_checkin_failure);
    }
    runOnUiThread(new Runnable() {
      @Override public void run() {
        Toast.makeText(POSActivity.this, message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * A connected Star printer takes priority; otherwise the Boca printer is used, since the caller
   * prints only when one of the two is connected.
   */
  private void _printTicket(final POSOrder order) {
    if (Application.getInstance().isStarPrinterConnected()) {
      triggerPrint(order);
    } else {
      BocaUtil printerUtil = new BocaUtil(Application.getInstance().getBoca());
      printerUtil.generateTicket(order, cardDetails, _controller.printReceipt, true);
      // The Boca path reports completion right after generating the ticket, with no device
      // callback.
      _showToast(getString(R.string.msg_printing_complete));
    }
  }

  private void triggerPrint(POSOrder order) {
    // The Star ticket bytes are built from the order, the logo, card and receipt flags, then sent
    // on the stored port; the outcome arrives in mCallback.
    Communication.sendCommands(POSActivity.this,
        new StarUtil(POSActivity.this).generateTicket(order, _controller.printLogo, _controller.printLogo, cardDetails,
            _controller.printReceipt, true),
        Application.getInstance().getPort(), 30000, mCallback);
  }

  private void _showToast(final String msg) {
    // Posts to the UI thread, so it can be called from the printer callback and other background
    // threads.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        Toast.makeText(POSActivity.this, msg, Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void _showDialog() {
    // isProcessing is released first so a new sale can start a card payment, whether or not this
    // one failed.
    _controller.isProcessing = false;
    invalidateOptionsMenu();
    _llPOS.setVisibility(View.VISIBLE);

    // A negative resultCode from the controller means failure: the error is shown and the terminal
    // is reset as on cancel.
    if (_controller.resultCode < 0) {
      _error();
      _callJS(_controller.jsBuilder("resetQty"));
      _wvOrder.reload();
      _controller.add(CLEAR);
    } else {
      FragmentManager fm = getSupportFragmentManager();
      OrderCompleteDialogFragment orderCompleteDialogFragment = OrderCompleteDialogFragment.newInstance(_controller.order.orderId, null,
          _controller.autoCheckin, _controller.isProductPOS, _controller.printReceipt);
      // Not cancelable, so the user must choose an action, which is delivered to
      // onFinishOrderDialog.
      orderCompleteDialogFragment.setCancelable(false);
      orderCompleteDialogFragment.show(fm, "");
    }
  }

  /* card reader specific methods */
  @Override public void onError(String msg) {
  }

  @Override public void onSearch() {

  }

  @Override public void onDiscovery(List<CardReader> readers) {

  }

  @Override public void onUpdateAvailable() {

  }

  /**
   * Every status change refreshes the reader icon; on connect, discovery is stopped and the
   * reader's name and serial are toasted on the UI thread.
   */
  @Override public void onStatusChange(CardReaderUtil.Status status, CardReader reader) {
    invalidateOptionsMenu();
    if (status.equals(CardReaderUtil.Status.CONNECTED)) {
      _controller.cardReaderUtil.cancelDiscovery();
      runOnUiThread(() -> {
        Toast.makeText(POSActivity.this, "Connected to " + reader.name + " " + reader.serial, Toast.LENGTH_SHORT)
            .show();
      });
    }
  }

  /**
   * Shows reader messages in a dialog whose Confirm button only closes it.
   */
  @Override public void onMessage(String message) {
    runOnUiThread(() -> {
      final AlertDialog.Builder builder = new AlertDialog.Builder(POSActivity.this, R.style.AlertDialogStyle);
      builder.setMessage(message).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {

        }
      });
      builder.create().show();
    });
  }

  /**
   * Opens the system location settings; Cancel just closes the dialog.
   */
  private void _showLocationDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(POSActivity.this, R.style.AlertDialogStyle);
    builder.setTitle("Location Services Disabled").setMessage("Enable Location Services in the settings to use Stripe.").setPositiveButton(
        "Settings", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          }
        }).setNegativeButton("Cancel", null).show();
  }

}
