/*
 * Shows a settings panel whose content depends on the Settings mode given to the constructor. SCAN
 * shows scanning toggles that write the shared Application scanSettings and report to the
 * Listener. SELL shows point-of-sale toggles that read from and write to the parent SellFragment.
 * EVENT_MENU shows only the support child fragment. A support frame can cover the settings
 * content, and both the toolbar close button and the back key first hide that frame before they
 * dismiss. onStart and onResume style and size the dialog window, so tablets get a fixed-width
 * panel at the top right below the action bar.
 */
package com.selvoza.androidapp.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.databinding.FragmentSettingsDialogBinding;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;
import com.selvoza.androidapp.ui.sell.SellFragment;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

public class SettingsDialogFragment extends DialogFragment {
    /**
     * Lowercase token looked for inside the user's features string when deciding whether the sell
     * button stays visible.
     */
    private static final String FEATURES_POS = "pos";
    /**
     * Minimum permissionLevel treated as admin for the sell button: level 4 or higher passes, and
     * level 3 hides the button.
     */
    private static final int BOX_OFFICE_PERMISSION_LEVEL = 4;
    /**
     * Chosen mode. When it is null, onCreateView returns the bare layout with no section shown and
     * no listener wired.
     */
    public Settings setting;
    private Application _app = Application.getInstance();
    private FragmentSettingsDialogBinding binding;
    /**
     * Called without a null check, so setListener must run before the user touches a SCAN toggle,
     * the manual entry or sell buttons, or an offline dialog button.
     */
    private Listener _listener;
    private Toolbar toolbar;
    /**
     * Holds the support child fragment. Its visibility decides whether close and back return to
     * settings or dismiss the dialog.
     */
    private FrameLayout fl;

    /**
     * A fragment built with this constructor has a null setting, so its view shows no section and
     * wires no listener.
     */
    public SettingsDialogFragment() { }

    public SettingsDialogFragment(Settings setting) {
        this.setting = setting;
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the fragment's own inflater and no parent; the inflater and container
        // arguments are not used.
        binding = FragmentSettingsDialogBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();

        if (setting == null) {
            return view;
        }
        toolbar = view.findViewById(R.id.toolbar);
        fl = view.findViewById(R.id.fl_support);
        User user = _app.getUser_2();
        if (user != null) {
            // The branding colour must be a string that Color.parseColor accepts, such as
            // "#RRGGBB". A null user falls back to the theme's secondary colour, or grey if that
            // attribute is missing.
            toolbar.setBackgroundColor(Color.parseColor(user.getBrandingColor()));
        } else {
            toolbar.setBackgroundColor(MaterialColors.getColor(
                    requireContext(), com.google.android.material.R.attr.colorSecondary, Color.GRAY));
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_24);
        toolbar.setNavigationOnClickListener(v -> {
            // In SCAN or SELL mode with support showing, a tap returns to settings and restores
            // the close icon. EVENT_MENU has only the support view, so a tap always dismisses.
            if (fl.getVisibility() == View.VISIBLE && !setting.equals(Settings.EVENT_MENU)) {
                fl.setVisibility(View.GONE);
                toolbar.setTitle("Settings");
                toolbar.setNavigationIcon(R.drawable.ic_close_24);
            } else {
                dismiss();
            }
        });
        toolbar.setTitle("Settings");

        if (setting.equals(Settings.SCAN)) {
            binding.llScan.setVisibility(View.VISIBLE);

            binding.cbQuickScan.setChecked(_app.scanSettings.quickScanMode);
            // Quick scan and scan out exclude each other. Example: scan out is on and quick scan
            // is checked. cbScanOut.setChecked(false) fires the other listener, which stores
            // scanOut false and calls onScanout(false). Only then does this listener store
            // quickScanMode true and call onQuickScan(true).
            binding.cbQuickScan.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    binding.cbScanOut.setChecked(false);
                    _app.scanSettings.scanOut = false;
                }
                _app.scanSettings.quickScanMode = isChecked;
                _listener.onQuickScan(isChecked);
            });

            binding.cbScanOut.setChecked(_app.scanSettings.scanOut);
            binding.cbScanOut.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    binding.cbQuickScan.setChecked(false);
                    _app.scanSettings.quickScanMode = false;
                }
                _app.scanSettings.scanOut = isChecked;
                _listener.onScanout(isChecked);
            });

            // The warning appears only on a weak connection while the syncer is not already
            // offline. The SCAN test repeats the enclosing condition.
            if (Settings.SCAN.equals(setting) && Application.getInstance().hasWeakConnection && !TicketSyncerUtil.getInstance().isOffline()) {
                binding.iOfflineWarning.getRoot().setVisibility(View.VISIBLE);
            }

            // The box mirrors the syncer's current offline state, and the helper text shows only
            // while the box is checked.
            binding.cbOfflineScanning.setChecked(TicketSyncerUtil.getInstance().isOffline());
            binding.tvOfflineHelper.setVisibility(binding.cbOfflineScanning.isChecked() ? View.VISIBLE : View.GONE);
            // Checking the box does not go offline by itself. It opens the confirmation dialog,
            // whose buttons report the choice. Unchecking reports online and pushes locally
            // scanned tickets when at least one is stored.
            binding.cbOfflineScanning.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    _showOfflineDialog(false);
                } else {
                    _listener.onOffline(false);
                    if (TicketSyncerUtil.getInstance().getLocalScannedTotal() > 0) {
                        TicketSyncerUtil.getInstance().pushTickets(false);
                    }
                }
                binding.tvOfflineHelper.setVisibility(!isChecked ? View.GONE : View.VISIBLE);
            });

            binding.btnManualEntry.setOnClickListener(v -> {
                // The dialog is dismissed before the callback runs.
                dismiss();
                _listener.onManualEntry();
            });

            binding.btnRefreshEventData.setOnClickListener(v -> {
                showRefreshEventDataPrompt();
            });

            binding.btnSell.setOnClickListener(v -> {
                _listener.onNavigateToPOS();
                dismiss();
            });

            // This line needs a logged-in user with non-null features. Example: level 5 with
            // features "Scan,POS" lowercases to contain "pos", so sell stays visible. Level 3
            // hides it whatever the features are.
            int permissionLevel = _app.getUser_2().permissionLevel;
            String userFeatures = _app.getUser_2().features;
            boolean isAdmin = permissionLevel >= BOX_OFFICE_PERMISSION_LEVEL;
            boolean hasPosFeature = userFeatures.toLowerCase().contains(FEATURES_POS);
            if (!isAdmin || !hasPosFeature) {
                binding.btnSell.setVisibility(View.GONE);
            }
        }

        // In SELL mode the parent fragment must be a SellFragment. Each checkbox starts from the
        // parent's current value and writes every change straight back to it.
        if (setting.equals(Settings.SELL)) {
            binding.llSell.setVisibility(View.VISIBLE);
            binding.cbAutoCheckin.setChecked(((SellFragment) getParentFragment()).getAutoCheckIn());
            binding.cbAutoCheckin.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ((SellFragment) getParentFragment()).setAutoCheckIn(isChecked);
            });

            binding.cbPrintLogo.setChecked(((SellFragment) getParentFragment()).getPrintLogo());
            binding.cbPrintLogo.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ((SellFragment) getParentFragment()).setPrintLogo(isChecked);
            });

            binding.cbPrintOrderReceipts.setChecked(((SellFragment) getParentFragment()).getPrintReceipt());
            binding.cbPrintOrderReceipts.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ((SellFragment) getParentFragment()).setPrintReceipt(isChecked);
            });

            binding.btnOrderHistory.setOnClickListener(v -> {
                dismiss();
                ((SellFragment) getParentFragment()).navigateToOrders();
            });

            // For passes or season tickets, both the scan button and auto check-in are hidden.
            // Otherwise the scan button dismisses and then asks the parent to navigate.
            if (EventProvider.getInstance().passesOrSeasonTickets()) {
                binding.btnScan.setVisibility(View.GONE);
                binding.cbAutoCheckin.setVisibility(View.GONE);
            } else {
                binding.btnScan.setVisibility(View.VISIBLE);
                binding.btnScan.setOnClickListener(v -> {
                    dismiss();
                    ((SellFragment) getParentFragment()).navigateToScan();
                });
            }
        }

        // EVENT_MENU hides the scrolling settings and the offline warning and shows support at
        // once. The frame then stays visible, so close and back always dismiss.
        if (setting.equals(Settings.EVENT_MENU)) {
            binding.iOfflineWarning.getRoot().setVisibility(View.GONE);
            binding.svContent.setVisibility(View.GONE);
            SupportDialogFragment supportDialogFragment = new SupportDialogFragment();
            fl.setVisibility(View.VISIBLE);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // Replacing by container keeps at most one support fragment in the frame, however
            // often it is shown.
            fragmentTransaction.replace(R.id.fl_support, supportDialogFragment, "Support");
            fragmentTransaction.commit();
            toolbar.setTitle("Hometown Support");
        }

        // Support, admin, theme and version controls are wired only when the settings content is
        // shown, which excludes EVENT_MENU.
        if (!setting.equals(Settings.EVENT_MENU)) {
            binding.btnSupport.setOnClickListener(v -> {
                SupportDialogFragment supportDialogFragment = new SupportDialogFragment();
                fl.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fl_support, supportDialogFragment, "Support");
                fragmentTransaction.commit();
                toolbar.setTitle("Support");
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24);
            });

            binding.btnAdmin.setOnClickListener(v -> {
                dismiss();
                // The admin page URL is built from Provider.vboUrl(). Each exception that
                // startActivity can throw here maps to its own toast instead of crashing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Provider.vboUrl() + "/admin"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(requireContext(), "No browser app available on this device.", Toast.LENGTH_SHORT).show();
                } catch (SecurityException e) {
                    Toast.makeText(requireContext(), "Action not allowed on this device.", Toast.LENGTH_SHORT).show();
                } catch (IllegalArgumentException e) {
                    Toast.makeText(requireContext(), "Invalid link.", Toast.LENGTH_SHORT).show();
                }
            });

            // The stored "theme" preference defaults to following the system. A value that matches
            // none of the three modes leaves every radio button unchecked.
            int currentTheme = Application.getPreferences().getInt("theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            if (currentTheme == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                RadioButton rb = view.findViewById(R.id.rb_system_default);
                rb.setChecked(true);
            } else if (currentTheme == AppCompatDelegate.MODE_NIGHT_NO) {
                RadioButton rb = view.findViewById(R.id.rb_light);
                rb.setChecked(true);
            } else if (currentTheme == AppCompatDelegate.MODE_NIGHT_YES) {
                RadioButton rb = view.findViewById(R.id.rb_dark);
                rb.setChecked(true);
            }

            // Set after the stored theme is checked, so opening the dialog changes nothing. Dark
            // and light close the dialog. System default leaves it open.
            binding.rgThemes.setOnCheckedChangeListener((radioGroup, i) -> {
                if (i == R.id.rb_dark) {
                    _app.loadTheme(AppCompatDelegate.MODE_NIGHT_YES);
                    this.dismiss();
                }
                else if (i == R.id.rb_light) {
                    _app.loadTheme(AppCompatDelegate.MODE_NIGHT_NO);
                    this.dismiss();
                }
                else if (i == R.id.rb_system_default) _app.loadTheme(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            });

            // Expands or collapses the theme list and swaps the arrow icon to match.
            binding.btnTheme.setOnClickListener(v -> {
                if (binding.rgThemes.getVisibility() == View.GONE) {
                    binding.btnTheme.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_24, 0);
                    binding.rgThemes.setVisibility(View.VISIBLE);
                } else {
                    binding.btnTheme.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_24, 0);
                    binding.rgThemes.setVisibility(View.GONE);
                }
            });

            // The update link appears only when the application has flagged an update, and a tap
            // opens the store listing.
            binding.appVersion.tvAppVersion.setText(String.format("Gate App v%s (%s)", "4.9.0", 452));
            binding.appVersion.tvUpdate.setVisibility(_app.isUpdateAvailable ? View.VISIBLE : View.GONE);
            binding.appVersion.tvUpdate.setOnClickListener(v -> _app.goToPlayStore(getContext()));
        }

        // Wired in every mode, but the warning can only become visible in SCAN. Tapping it opens
        // the same dialog as checking the offline box, without checking the box.
        binding.iOfflineWarning.getRoot().setOnClickListener(v -> {
            _showOfflineDialog(false);
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Dims the screen behind the dialog lightly; 0 would leave it undimmed and 1 fully dark.
        layoutParams.dimAmount = 0.2f;
        window.setAttributes(layoutParams);

        // remove the dialog background, otherwise we don't see the main window through it
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so size and position are recomputed each time the fragment comes
        // back.
        _setDialogPosition();

        // Allow the dialog to be dismissed by pressing the back button
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Only the key-up acts, so one press produces only one action. The key-down
                    // is consumed as well.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // fl is null when setting was null, and the short-circuit then skips
                    // setting.equals on the null value.
                    if (fl != null && fl.getVisibility() == View.VISIBLE && !setting.equals(Settings.EVENT_MENU)) {
                        fl.setVisibility(View.GONE);
                        toolbar.setTitle("Settings");
                        toolbar.setNavigationIcon(R.drawable.ic_close_24);
                    } else {
                        // The key listener is removed before dismissing, so no further key events
                        // reach a closing dialog.
                        getDialog().setOnKeyListener(null);
                        dismiss();
                    }
                    return true;
                }
                // Other keys are left to the dialog's default handling.
                return false;
            }
        });

        FirebaseUtil.logScreenView("Settings", this.getClass().getSimpleName());
    }

    private void _setDialogPosition() {
        // Get the actionBar height
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        // The height comes from MainActivity's support action bar once it has a height. Otherwise
        // it comes from the theme's actionBarSize attribute converted to pixels, and it stays 0 if
        // neither gives a value.
        int actionBarHeight = 0;
        if (activity instanceof MainActivity) {
            ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBarHeight = actionBar.getHeight();
            }
        }
        if (actionBarHeight == 0) {
            TypedValue tv = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        }

        // Get the height of the screen
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayHeight = dm.heightPixels;

        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the activity's visible display frame is taken as the status bar height.
        int statusBarHeight = rect.top;
        // Example: a 2000 px display with a 112 px action bar and a 48 px status bar gives a 1840
        // px dialog height.
        int height = displayHeight - actionBarHeight - statusBarHeight;

        window = getDialog().getWindow();
        if (window != null) {
            // Tablets get an 800 px wide panel at the top right, pushed down by the action bar
            // height and using the remaining height. Phones get a full-screen window.
            if (getResources().getBoolean(R.bool.is_tablet)) {
                // set the position and size of the dialog, gravity is relative to parent
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.y = actionBarHeight;
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setAttributes(layoutParams);
                window.setLayout(800, height);
            } else {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Modes passed to the constructor that choose which sections onCreateView shows.
     */
    public enum Settings {
        EVENT_MENU, SCAN, SELL
    }

    /**
     * Callbacks for the host. Scan toggles report their new state, and the navigation calls follow
     * button taps.
     */
    public interface Listener {
        void onQuickScan(boolean on);
        void onScanout(boolean on);
        void onOffline(boolean on);
        void onNavigateToPOS();
        void onManualEntry();
    }

    private void showRefreshEventDataPrompt() {
        // The prompt is built and shown on the UI thread of the activity the Application holds,
        // with that activity as its context. Refresh calls refreshLastSyncTimestamp on the syncer,
        // and Cancel only closes the prompt.
        Application.getActivity().runOnUiThread(() -> new MaterialAlertDialogBuilder(
                Application.getActivity(), R.style.MaterialDialogStyle)
                .setTitle("Refresh Event Data")
                .setMessage("Would you like to clear the last sync date so that all of this event's tickets are copied to the Gate app again?")
                .setPositiveButton("Refresh", (dialogInterface, i) -> TicketSyncerUtil.getInstance().refreshLastSyncTimestamp())
                .setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss())
                .show()
        );
    }

    /**
     * disableAutoScan selects a second set of title, button and pre-message strings. Every call
     * shown here passes false.
     */
    private void _showOfflineDialog(boolean disableAutoScan) {
        Context context = requireContext();
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_offline_scanning);

        // Dialog chrome that needs runtime values: rounded corners filled with the theme's background color
        float borderRadiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        TypedValue tv = new TypedValue();
        // With resolveRefs true, a colour reference is followed, so tv.data holds the final
        // colour.
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true);
        int backgroundColor = tv.data;
        MaterialShapeDrawable drawable = new MaterialShapeDrawable();
        drawable.setShapeAppearanceModel(
                ShapeAppearanceModel.builder()
                        .setAllCornerSizes(borderRadiusPx)
                        .build()
        );
        drawable.setFillColor(ColorStateList.valueOf(backgroundColor));
        // The rounded drawable replaces the window background once the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        });

        // Set up custom views and click listeners
        TextView titleView = dialog.findViewById(R.id.tv_title);
        TextView messageView = dialog.findViewById(R.id.tv_message);
        Button continueButton = dialog.findViewById(R.id.b_continue);
        Button cancelButton = dialog.findViewById(R.id.b_cancel);

        String timestamp = TicketSyncerUtil.getInstance().getLastSyncTimestamp();
        String title = getString(disableAutoScan ? R.string.scanner_offline_title_2 : R.string.scanner_offline_title_1);
        // The last sync timestamp is filled into the message format string.
        String message = getString(R.string.scanner_offline_message, timestamp);
        if (disableAutoScan) {
            // With disableAutoScan, the pre-message and a blank line come before the main message.
            message = String.format("%s\n\n%s", getString(R.string.scanner_offline_pre_message), message);
        }
        String continueButtonText = getString(disableAutoScan ? R.string.scanner_offline_continue_2 : R.string.scanner_offline_continue_1);
        String cancelButtonText = getString(disableAutoScan ? R.string.scanner_offline_cancel_2 : R.string.scanner_offline_cancel_1);

        titleView.setText(title);
        messageView.setText(message);
        continueButton.setText(continueButtonText);
        cancelButton.setText(cancelButtonText);

        // Continue reports offline and closes both this dialog and the settings panel.
        continueButton.setOnClickListener(v -> {
            _listener.onOffline(true);
            dialog.dismiss();
            dismiss();
        });

        // Cancel reports online and unchecks the box. If the box was checked, that fires its
        // listener, which calls onOffline(false) a second time, pushes any stored scans and hides
        // the helper text. From the warning the box is usually already unchecked, so nothing more
        // fires.
        cancelButton.setOnClickListener(v -> {
            _listener.onOffline(false);
            dialog.dismiss();
            binding.cbOfflineScanning.setChecked(false);
        });

        // Back and outside taps are ignored, so the user must pick a button and the checkbox is
        // always settled by one of the two handlers.
        dialog.setCancelable(false);
        dialog.show();
    }
}
