/*
 * Shows a settings panel pinned to the top right under the action bar, whose middle section
 * depends on the Settings value given to the constructor. SCAN shows scanner toggles that forward
 * to the ScanBarcodeFragment in the host's scanner container. SELL shows printing and check-in
 * toggles kept on POSActivity, and every mode shares the support, admin and theme controls.
 * Support opens inside the dialog in a child container, and both the toolbar's navigation button
 * and the back key close that panel before closing the dialog. onResume places and sizes the
 * window each time the dialog resumes.
 */
package com.selvoza.androidapp.ui.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;
import com.selvoza.androidapp.ui.activities.CheckinActivity;
import com.selvoza.androidapp.ui.activities.OrderHistoryActivity;
import com.selvoza.androidapp.ui.activities.POSActivity;
import com.selvoza.androidapp.ui.fragments.ScanBarcodeFragment;
import com.selvoza.androidapp.utils.FirebaseUtil;

public class SettingsDialogFragment extends DialogFragment {

    /**
     * The scan screen offers Sell only to users whose features string equals this value, ignoring
     * case, and whose permission level reaches this level.
     */
    private static final String FEATURES_POS = "pos";
    private static final int BOX_OFFICE_PERMISSION_LEVEL = 4;

    /**
     * Dialog height in pixels, used only on tablets.
     */
    private int _height;
    /**
     * Top offset of the window in pixels, so the dialog starts below the host's action bar.
     */
    private int _actionBar;

    private FrameLayout fl;
    private Toolbar toolbar;

    /**
     * Picks which section onCreateView shows; EVENT_MENU turns on neither the scan nor the sell
     * section.
     */
    public enum Settings {
        EVENT_MENU, SCAN, SELL
    }
    public Settings setting;

    /**
     * The fragment manager recreates the dialog through this constructor. `setting` is null then,
     * so the recreated dialog closes itself in onCreate.
     */
    public SettingsDialogFragment() {}

    /**
     * These values are kept in fields only, not in the arguments Bundle.
     */
    public SettingsDialogFragment(int actionBar, int height, Settings setting) {
        this._height = height;
        this._actionBar = actionBar;
        this.setting = setting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (setting == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_dialog, container, false);

        toolbar = view.findViewById(R.id.my_toolbar);
        fl = view.findViewById(R.id.fl_support);

        // Color.parseColor throws IllegalArgumentException unless the branding color is in a form
        // it accepts, such as #RRGGBB.
        toolbar.setBackgroundColor(Color.parseColor(Application.getInstance().getUser_2().getBrandingColor()));
        toolbar.setNavigationIcon(R.drawable.ic_baseline_close_24);
        // Uses the same close-the-panel-first logic as the back key handler in onResume; keep the
        // two in step.
        toolbar.setNavigationOnClickListener(v -> {
            if (fl.getVisibility() == View.VISIBLE) {
                fl.setVisibility(View.GONE);
                toolbar.setTitle("Settings");
                toolbar.setNavigationIcon(R.drawable.ic_baseline_close_24);
            } else {
                dismiss();
            }
        });
        toolbar.setTitle("Settings");

        // Scan mode assumes the host is CheckinActivity and that its fl_scanner container holds a
        // ScanBarcodeFragment; both are cast without checks.
        if (setting.equals(Settings.SCAN)) {
            LinearLayout llScan = view.findViewById(R.id.ll_scan);
            llScan.setVisibility(View.VISIBLE);

            Fragment frag = getParentFragmentManager().findFragmentById(R.id.fl_scanner);

            // Each checkbox is set from the activity before its listener is attached, so
            // setChecked here fires no toggle.
            CheckBox cbFlashlight = view.findViewById(R.id.cb_flashlight);
            cbFlashlight.setChecked(((CheckinActivity)getActivity()).isFlashlightOn());
            // toggleFlashlight takes no state, so this box stays right only while it starts from
            // isFlashlightOn and every change goes through it.
            cbFlashlight.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                ((ScanBarcodeFragment)frag).toggleFlashlight();
            }));
            CheckBox cbQuickScan = view.findViewById(R.id.cb_quick_scan);
            cbQuickScan.setChecked(((CheckinActivity)getActivity()).isQuickScanToggle());
            cbQuickScan.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                ((ScanBarcodeFragment)frag).toggleQuickScan(isChecked);
            }));
            CheckBox cbScanOut = view.findViewById(R.id.cb_scan_out);
            cbScanOut.setChecked(((CheckinActivity)getActivity()).isScanOutToggle());
            cbScanOut.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                ((ScanBarcodeFragment)frag).toggleScanOut(isChecked);
            }));
            CheckBox cbPauseResume = view.findViewById(R.id.cb_pause_resume);
            cbPauseResume.setChecked(((CheckinActivity)getActivity()).isPauseResumeToggle());
            cbPauseResume.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                ((ScanBarcodeFragment)frag).toggleHelptext(isChecked);
            }));
            Button btnManualEntry = view.findViewById(R.id.btn_manual_entry);
            // The dialog closes first, then the scanner fragment opens its manual entry dialog.
            btnManualEntry.setOnClickListener(v -> {
                dismiss();
                ((ScanBarcodeFragment)frag).showManualEntryDialog();
            });

            Button btnSell = view.findViewById(R.id.btn_sell);
            // Opens the POS screen with embedUrl set to order-pos.
            btnSell.setOnClickListener(v -> {
                dismiss();
                Intent intent = new Intent(getContext(), POSActivity.class);
                intent.putExtra("embedUrl", "order-pos");
                startActivity(intent);
            });

            int userPermissionLevel = Application.getInstance().getUser_2().permission_level;
            String userFeatures = Application.getInstance().getUser_2().features;
            // Both checks must pass for the button to show. Example: level 5 with features "POS"
            // shows it, level 3 hides it, and level 5 with "pos,scan" hides it, since
            // equalsIgnoreCase compares the whole string.
            if (userPermissionLevel < BOX_OFFICE_PERMISSION_LEVEL || !userFeatures.equalsIgnoreCase(FEATURES_POS)) {
                btnSell.setVisibility(View.GONE);
            }

        }

        // Sell mode assumes the host is POSActivity; each checkbox reads the activity's getter and
        // calls its setter on every change.
        if (setting.equals(Settings.SELL)) {
            LinearLayout llSell = view.findViewById(R.id.ll_sell);
            llSell.setVisibility(View.VISIBLE);

            CheckBox cbAutoCheckin = view.findViewById(R.id.cb_auto_checkin);
            cbAutoCheckin.setChecked(((POSActivity)getActivity()).getAutoCheckin());
            cbAutoCheckin.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                ((POSActivity)getActivity()).setAutoCheckin(isChecked);
            }));
            CheckBox cbPrintLogo = view.findViewById(R.id.cb_print_logo);
            cbPrintLogo.setChecked(((POSActivity)getActivity()).getPrintLogo());
            cbPrintLogo.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                ((POSActivity)getActivity()).setPrintLogo(isChecked);
            }));
            CheckBox cbPrintOrderReceipt = view.findViewById(R.id.cb_print_order_receipts);
            cbPrintOrderReceipt.setChecked(((POSActivity)getActivity()).getPrintReceipt());
            cbPrintOrderReceipt.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                ((POSActivity)getActivity()).setPrintReceipt(isChecked);
            }));

            Button btnOrderHistory = view.findViewById(R.id.btn_order_history);
            // Both navigation buttons dismiss before starting the next activity.
            btnOrderHistory.setOnClickListener(v -> {
                dismiss();
                Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
                startActivity(intent);
            });

            Button btnScan = view.findViewById(R.id.btn_scan);
            btnScan.setOnClickListener(v-> {
                dismiss();
                Intent intent = new Intent(getContext(), CheckinActivity.class);
                startActivity(intent);
            });

        }

        Button btnSupport = view.findViewById(R.id.btn_support);
        btnSupport.setOnClickListener(v -> {
            // replace swaps out any support fragment already in fl_support, so repeated taps do
            // not stack copies; the navigation handler and the back key later read fl's visibility
            // to close this panel.
            SupportDialogFragment fragment = new SupportDialogFragment();
            fl.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fl_support, fragment, "Support");
            ft.commit();
            toolbar.setTitle("Support");
            toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        });

        Button btnAdmin = view.findViewById(R.id.btn_admin);
        btnAdmin.setOnClickListener(v -> {
            dismiss();
            // Opens the admin page through whatever app handles ACTION_VIEW for that URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Provider.vboUrl() + "/admin")));
        });


        RadioGroup rgThemes = view.findViewById(R.id.rg_themes);
        // An unset "theme" reads as -1 and checks system default. The stored night mode checks dark
        // or light, and any other value leaves nothing checked.
        int theme = Application.getPreferences().getInt("theme", -1);
        if (theme != -1) {
            switch (theme) {
                case AppCompatDelegate.MODE_NIGHT_YES: {
                    RadioButton rbDark = view.findViewById(R.id.rb_dark);
                    rbDark.setChecked(true);
                    break;
                }
                case AppCompatDelegate.MODE_NIGHT_NO: {
                    RadioButton rbLight = view.findViewById(R.id.rb_light);
                    rbLight.setChecked(true);
                    break;
                }
            }
        } else {
            RadioButton rbSystemDefault = view.findViewById(R.id.rb_system_default);
            rbSystemDefault.setChecked(true);
        }
        // Set after the stored theme is checked, so opening the dialog changes nothing. Dark and
        // light dismiss the dialog after applying the theme. System default leaves it open.
        rgThemes.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_dark: {
                    Application.getInstance().loadTheme(AppCompatDelegate.MODE_NIGHT_YES);
                    dismiss();
                    break;
                }
                case R.id.rb_light: {
                    Application.getInstance().loadTheme(AppCompatDelegate.MODE_NIGHT_NO);
                    dismiss();
                    break;
                }
                case R.id.rb_system_default: {
                    Application.getInstance().loadTheme(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                }
            }

        });
        // Shows or hides the theme choices and flips the arrow drawn at the right of the button to
        // match.
        Button btnTheme = view.findViewById(R.id.btn_theme);
        btnTheme.setOnClickListener(v -> {
            if (rgThemes.getVisibility() == View.GONE) {
                btnTheme.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_up_24, 0);
                rgThemes.setVisibility(View.VISIBLE);
            } else {
                btnTheme.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
                rgThemes.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // A light dim of 0.2 behind the dialog, and a transparent window background in place of
        // the default one.
        wlp.dimAmount = 0.2f;
        window.setAttributes(wlp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Logs a screen view named Settings with this class's name.
        FirebaseUtil.logScreenView("Settings", getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position and size are reapplied on each resume.
        _setDialogPosition();

        // Only the key code is checked, so any back key event runs this.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // The listener clears itself on the first back event, so later back events get
                    // the dialog's default handling until the next onResume sets it again.
                    getDialog().setOnKeyListener(null);
                    // With the support panel open, back closes only the panel and keeps the
                    // dialog.
                    if (fl.getVisibility() == View.VISIBLE) {
                        fl.setVisibility(View.GONE);
                        toolbar.setTitle("Settings");
                        toolbar.setNavigationIcon(R.drawable.ic_baseline_close_24);
                        return true;
                    }
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void _setDialogPosition() {
        Window window = getDialog().getWindow();
        // With TOP gravity, wlp.y is an offset down from the top edge. Example: an _actionBar of
        // 168 puts the dialog's top 168 px down, against the right edge.
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.y = _actionBar;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(wlp);
        // Tablets get a fixed 600 px wide panel of the given height, and phones fill the screen.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            getDialog().getWindow().setLayout(600, _height);
        } else {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
