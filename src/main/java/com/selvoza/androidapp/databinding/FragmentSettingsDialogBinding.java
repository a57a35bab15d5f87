/*
 * Gives typed access to the views of the fragment_settings_dialog layout under a ConstraintLayout
 * root: buttons, check boxes, a radio group and radio buttons, a scroll view, a toolbar and other
 * containers. The app_version and i_offline_warning includes are wrapped in their own bindings.
 * inflate creates the tree and hands its root to bind, which looks up each required child by ID in
 * a fixed order, null-checks it and passes them all to the private constructor. If any child is
 * absent, bind stops at the first gap and throws a NullPointerException naming that ID. getRoot
 * returns the root for the caller to display.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

/**
 * Only bind creates instances, since the constructor is private. The class reads no view state and
 * sets no listeners, so any wiring of the check boxes, radio group and buttons happens outside it.
 */
public final class FragmentSettingsDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A nested binding built from the app_version include. It is the first thing bind resolves, so a
   * missing include there is reported before any button.
   */
  @NonNull
  public final ItemAppVersionBinding appVersion;

  @NonNull
  public final Button btnAdmin;

  @NonNull
  public final Button btnManualEntry;

  @NonNull
  public final Button btnOrderHistory;

  @NonNull
  public final Button btnRefreshEventData;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnSell;

  @NonNull
  public final Button btnSupport;

  @NonNull
  public final Button btnTheme;

  @NonNull
  public final CheckBox cbAutoCheckin;

  @NonNull
  public final CheckBox cbFlashlight;

  @NonNull
  public final CheckBox cbOfflineScanning;

  @NonNull
  public final CheckBox cbPauseResume;

  @NonNull
  public final CheckBox cbPrintLogo;

  @NonNull
  public final CheckBox cbPrintOrderReceipts;

  @NonNull
  public final CheckBox cbQuickScan;

  @NonNull
  public final CheckBox cbScanOut;

  @NonNull
  public final FrameLayout flSupport;

  @NonNull
  public final PartOfflineWarningBinding iOfflineWarning;

  @NonNull
  public final LinearLayout llScan;

  @NonNull
  public final LinearLayout llSell;

  @NonNull
  public final RadioButton rbDark;

  @NonNull
  public final RadioButton rbLight;

  @NonNull
  public final RadioButton rbSystemDefault;

  /**
   * Bound as a field separate from rbDark, rbLight and rbSystemDefault. Each is looked up on its
   * own, so all four IDs must exist.
   */
  @NonNull
  public final RadioGroup rgThemes;

  @NonNull
  public final ScrollView svContent;

  /**
   * An androidx.appcompat Toolbar, not the platform one, so the view under R.id.toolbar must be of
   * that class.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvOfflineHelper;

  /**
   * Arguments come in bind's lookup order. Several share a type (eight Buttons, eight CheckBoxes),
   * so a swapped argument in bind's final call still compiles but binds the wrong view. Adding a
   * view means adding a field, a parameter, an assignment and a lookup together.
   */
  private FragmentSettingsDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemAppVersionBinding appVersion, @NonNull Button btnAdmin,
      @NonNull Button btnManualEntry, @NonNull Button btnOrderHistory,
      @NonNull Button btnRefreshEventData, @NonNull Button btnScan, @NonNull Button btnSell,
      @NonNull Button btnSupport, @NonNull Button btnTheme, @NonNull CheckBox cbAutoCheckin,
      @NonNull CheckBox cbFlashlight, @NonNull CheckBox cbOfflineScanning,
      @NonNull CheckBox cbPauseResume, @NonNull CheckBox cbPrintLogo,
      @NonNull CheckBox cbPrintOrderReceipts, @NonNull CheckBox cbQuickScan,
      @NonNull CheckBox cbScanOut, @NonNull FrameLayout flSupport,
      @NonNull PartOfflineWarningBinding iOfflineWarning, @NonNull LinearLayout llScan,
      @NonNull LinearLayout llSell, @NonNull RadioButton rbDark, @NonNull RadioButton rbLight,
      @NonNull RadioButton rbSystemDefault, @NonNull RadioGroup rgThemes,
      @NonNull ScrollView svContent, @NonNull Toolbar toolbar, @NonNull TextView tvOfflineHelper) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.btnAdmin = btnAdmin;
    this.btnManualEntry = btnManualEntry;
    this.btnOrderHistory = btnOrderHistory;
    this.btnRefreshEventData = btnRefreshEventData;
    this.btnScan = btnScan;
    this.btnSell = btnSell;
    this.btnSupport = btnSupport;
    this.btnTheme = btnTheme;
    this.cbAutoCheckin = cbAutoCheckin;
    this.cbFlashlight = cbFlashlight;
    this.cbOfflineScanning = cbOfflineScanning;
    this.cbPauseResume = cbPauseResume;
    this.cbPrintLogo = cbPrintLogo;
    this.cbPrintOrderReceipts = cbPrintOrderReceipts;
    this.cbQuickScan = cbQuickScan;
    this.cbScanOut = cbScanOut;
    this.flSupport = flSupport;
    this.iOfflineWarning = iOfflineWarning;
    this.llScan = llScan;
    this.llSell = llSell;
    this.rbDark = rbDark;
    this.rbLight = rbLight;
    this.rbSystemDefault = rbSystemDefault;
    this.rgThemes = rgThemes;
    this.svContent = svContent;
    this.toolbar = toolbar;
    this.tvOfflineHelper = tvOfflineHelper;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays unattached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the new root rather than parent, which is what bind
    // needs. parent only informs the root's layout params.
    View root = inflater.inflate(R.layout.fragment_settings_dialog, parent, false);
    if (attachToParent) {
      // Attaching by hand keeps root available for bind. attachToParent true with a null parent
      // throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // Control leaves this labeled block only through a break, after the first lookup that returns
    // null; the return at its end is the only success path. For example, if btn_support is
    // missing, the lookups from btn_theme on never run and id still holds R.id.btn_support.
    missingId: {
      id = R.id.app_version;
      // Fetched as a plain View because the included layout decides its own root type.
      // ViewBindings.findChildViewById searches beneath rootView, not rootView itself, and returns
      // null when no view matches.
      View appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }
      // Runs only after the null check, so a missing include is named by its app_version ID.
      ItemAppVersionBinding binding_appVersion = ItemAppVersionBinding.bind(appVersion);

      id = R.id.btn_admin;
      Button btnAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnAdmin == null) {
        break missingId;
      }

      id = R.id.btn_manual_entry;
      Button btnManualEntry = ViewBindings.findChildViewById(rootView, id);
      if (btnManualEntry == null) {
        break missingId;
      }

      id = R.id.btn_order_history;
      Button btnOrderHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnOrderHistory == null) {
        break missingId;
      }

      id = R.id.btn_refresh_event_data;
      Button btnRefreshEventData = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshEventData == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btn_sell;
      Button btnSell = ViewBindings.findChildViewById(rootView, id);
      if (btnSell == null) {
        break missingId;
      }

      id = R.id.btn_support;
      Button btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btn_theme;
      Button btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.cb_auto_checkin;
      CheckBox cbAutoCheckin = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoCheckin == null) {
        break missingId;
      }

      id = R.id.cb_flashlight;
      CheckBox cbFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (cbFlashlight == null) {
        break missingId;
      }

      id = R.id.cb_offline_scanning;
      CheckBox cbOfflineScanning = ViewBindings.findChildViewById(rootView, id);
      if (cbOfflineScanning == null) {
        break missingId;
      }

      id = R.id.cb_pause_resume;
      CheckBox cbPauseResume = ViewBindings.findChildViewById(rootView, id);
      if (cbPauseResume == null) {
        break missingId;
      }

      id = R.id.cb_print_logo;
      CheckBox cbPrintLogo = ViewBindings.findChildViewById(rootView, id);
      if (cbPrintLogo == null) {
        break missingId;
      }

      id = R.id.cb_print_order_receipts;
      CheckBox cbPrintOrderReceipts = ViewBindings.findChildViewById(rootView, id);
      if (cbPrintOrderReceipts == null) {
        break missingId;
      }

      id = R.id.cb_quick_scan;
      CheckBox cbQuickScan = ViewBindings.findChildViewById(rootView, id);
      if (cbQuickScan == null) {
        break missingId;
      }

      id = R.id.cb_scan_out;
      CheckBox cbScanOut = ViewBindings.findChildViewById(rootView, id);
      if (cbScanOut == null) {
        break missingId;
      }

      id = R.id.fl_support;
      FrameLayout flSupport = ViewBindings.findChildViewById(rootView, id);
      if (flSupport == null) {
        break missingId;
      }

      id = R.id.i_offline_warning;
      View iOfflineWarning = ViewBindings.findChildViewById(rootView, id);
      if (iOfflineWarning == null) {
        break missingId;
      }
      // Same nested binding type as in the scanner layout. It is resolved between fl_support and
      // ll_scan, so a missing include is reported only if every earlier lookup succeeded.
      PartOfflineWarningBinding binding_iOfflineWarning = PartOfflineWarningBinding.bind(iOfflineWarning);

      id = R.id.ll_scan;
      LinearLayout llScan = ViewBindings.findChildViewById(rootView, id);
      if (llScan == null) {
        break missingId;
      }

      id = R.id.ll_sell;
      LinearLayout llSell = ViewBindings.findChildViewById(rootView, id);
      if (llSell == null) {
        break missingId;
      }

      id = R.id.rb_dark;
      RadioButton rbDark = ViewBindings.findChildViewById(rootView, id);
      if (rbDark == null) {
        break missingId;
      }

      id = R.id.rb_light;
      RadioButton rbLight = ViewBindings.findChildViewById(rootView, id);
      if (rbLight == null) {
        break missingId;
      }

      id = R.id.rb_system_default;
      RadioButton rbSystemDefault = ViewBindings.findChildViewById(rootView, id);
      if (rbSystemDefault == null) {
        break missingId;
      }

      id = R.id.rg_themes;
      RadioGroup rgThemes = ViewBindings.findChildViewById(rootView, id);
      if (rgThemes == null) {
        break missingId;
      }

      id = R.id.sv_content;
      ScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // findChildViewById is generic, so the cast to Toolbar happens at this assignment. A view of
      // another class under this ID throws ClassCastException here rather than yielding null.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_offline_helper;
      TextView tvOfflineHelper = ViewBindings.findChildViewById(rootView, id);
      if (tvOfflineHelper == null) {
        break missingId;
      }

      // The root cast runs last, so a root that holds every ID but is not a ConstraintLayout fails
      // here with ClassCastException.
      return new FragmentSettingsDialogBinding((ConstraintLayout) rootView, binding_appVersion,
          btnAdmin, btnManualEntry, btnOrderHistory, btnRefreshEventData, btnScan, btnSell,
          btnSupport, btnTheme, cbAutoCheckin, cbFlashlight, cbOfflineScanning, cbPauseResume,
          cbPrintLogo, cbPrintOrderReceipts, cbQuickScan, cbScanOut, flSupport,
          binding_iOfflineWarning, llScan, llSell, rbDark, rbLight, rbSystemDefault, rgThemes,
          svContent, toolbar, tvOfflineHelper);
    }
    // For example, a missing toolbar yields "com.selvoza.androidapp:id/toolbar" in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // When this runs, id holds the ID of the failed lookup. The message is the fixed prefix plus
    // the full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
