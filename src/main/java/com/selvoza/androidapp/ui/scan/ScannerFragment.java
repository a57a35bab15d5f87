/*
 * Runs the ticket scanning screen: it builds a ZXing camera view, hands each decoded code to the
 * shared ScannerController by setting its ticketID and mode fields and sending SUBMIT, then reacts
 * to the controller's UPDATED, COMPLETE, ERROR and SUBMITTED states. Depending on mode and result,
 * a scan ends in a short overlay or a ScanResultDialogFragment, after which resetScannerPreview
 * re-arms the decoder. Quick-scan and scan-out flags are kept in three places (this fragment,
 * Application.scanSettings and the controller), and _updated reloads the fragment's copy from the
 * application settings. The controller's ticketSyncerUtil decides online or offline behaviour, and
 * its callbacks report offline sync results back here. controller.prevScanResult is the shared
 * memory used to treat a repeated quick scan as a duplicate.
 */
package com.selvoza.androidapp.ui.scan;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.ScannerController;
import com.selvoza.androidapp.databinding.FragmentScannerBinding;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.ui.settings.SettingsDialogFragment;
import com.selvoza.androidapp.utils.PermissionUtil;
import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler, MenuProvider, TicketSyncerUtil.TicketSyncerListener, SettingsDialogFragment.Listener, ScanResultDialogFragment.Listener {
    /**
     * Inflated in onCreateView before _init runs, because _init adds the scanner view to its
     * camera frame and wires its buttons.
     */
    private FragmentScannerBinding _binding;

    /**
     * Replaced each time _init runs; the old instance is stopped and removed from the frame first,
     * so only one camera view exists at a time.
     */
    private ZXingScannerView _scannerView;

    /**
     * Request code passed with the camera permission request in onViewCreated.
     */
    private final static int ZXING_CAMERA_PERMISSION = 1;

    private Vibrator vib;

    /**
     * Shown while a manual offline sync runs; the push callbacks and onResume dismiss it.
     */
    private Dialog _syncingDialog;

    public boolean isFlashlightOn = false;
    /**
     * Quick scan and scan-out are kept mutually exclusive: enabling either one in the settings
     * callbacks clears the other.
     */
    public boolean isQuickScanMode = false;
    public boolean isScanOutMode = false;
    public boolean isPauseCameraEnabled = false;
    /**
     * Set by the pause button; _updated resumes the camera when it finds this set.
     */
    public boolean isCameraPaused = false;
    /**
     * True after startCamera and false after stopCamera in the lifecycle and pause paths;
     * resumePreviewOrRestart uses it to choose between resuming the preview and restarting the
     * camera.
     */
    private boolean isCameraRunning = false;

    /**
     * Carries the inputs of each request (ticketID, isScanOut, isQuickScan) and its outputs
     * (scanResult, counters, prevScanResult) between this screen and the controller.
     */
    private ScannerController _controller = Controller.get(ScannerController.class);
    /**
     * Holds scanSettings and the connection flags (hasWeakConnection, hasPromptOfflineWarning),
     * which outlive this fragment.
     */
    private final Application _app = Application.getInstance();

    /**
     * Only _oldError reads and sets it: the first call asks the user, and a later call reports the
     * switch to offline scanning instead.
     */
    private boolean connectionIssueDetected = false;

    public ScannerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must happen before _init, which uses the binding's views.
        _binding = FragmentScannerBinding.inflate(inflater, container, false);
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        _init();

        // The observer is tied to the view's lifecycle, so state changes stop reaching it once the
        // view is destroyed.
        _controller.getState().observe(getViewLifecycleOwner(), event -> {
            switch (event) {
                case UPDATED:
                    _updated(_controller);
                    break;
                // COMPLETE always reads controller.scanResult; only handleResult's local duplicate
                // path passes true.
                case COMPLETE:
                    _complete(_controller, false);
                    break;
                case ERROR:
                    _error();
                    break;
                case SUBMITTED:
                    _submitted(_controller);
                    break;
            }
        });
        // Requests the counters; onResume sends LOAD again, so a first display usually triggers
        // two loads.
        _controller.add(Controller.ViewEvent.LOAD);

        return _binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Bound to the view lifecycle, so the provider is removed together with the view.
            getActivity().addMenuProvider(this, getViewLifecycleOwner());
        }

        // The permission is only requested when it is missing; the camera is still started by
        // _init and onResume either way.
        if (!PermissionUtil.hasCameraAccess(getContext())) {
            // Request camera permission
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause and onStop stop the camera, so each resume starts it again and marks it running,
        // letting later scans resume the preview instead of restarting.
        _scannerView.startCamera();
        isCameraRunning = true;
        // A syncing dialog left over from before the pause would otherwise stay on screen.
        if (_syncingDialog != null) {
            _syncingDialog.dismiss();
        }
        _controller.add(Controller.ViewEvent.LOAD);
    }

    @Override
    public void onPause() {
        // The camera is released before super.onPause so it is not held while the screen is in the
        // background.
        _scannerView.stopCamera();
        isCameraRunning = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        _scannerView.stopCamera();
        isCameraRunning = false;
        super.onStop();
    }

    @Override
    public void handleResult(final Result rawResult) {
        final String resultBarCode = rawResult.getText();

        // Offline, only ticketID is set; isScanOut and isQuickScan keep whatever values were last
        // written to the controller.
        if (_controller.ticketSyncerUtil.isOffline()) {
            _controller.ticketID = resultBarCode;
            _controller.add(Controller.ViewEvent.SUBMIT);
        } else {
            // Quick scan mode: a repeat of the last ticket with scans remaining is handled locally
            if (_controller.prevScanResult != null && isQuickScanMode && !isScanOutMode) {
                final ScanResult prevScanResult = _controller.prevScanResult;

                // The stored ticketId is turned into a string and compared to the raw barcode text
                // without regard to case.
                if (String.valueOf(prevScanResult.ticketId).equalsIgnoreCase(resultBarCode)) {
                    if (prevScanResult.data.scansRemaining.equals("0") || prevScanResult.data.scansRemaining.isEmpty()) {
                        // Clearing the previous result lets the fresh server response become the
                        // new reference in _complete or _submitted.
                        _controller.prevScanResult = null;
                        _controller.ticketID = resultBarCode;
                        _controller.isScanOut = isScanOutMode;
                        _controller.isQuickScan = isQuickScanMode;
                        _controller.add(Controller.ViewEvent.SUBMIT);
                    } else {
                        _complete(_controller, true);
                    }
                } else {
                    _controller.ticketID = resultBarCode;
                    _controller.isScanOut = isScanOutMode;
                    _controller.isQuickScan = isQuickScanMode;
                    _controller.add(Controller.ViewEvent.SUBMIT);
                }

            } else {
                _controller.ticketID = resultBarCode;
                _controller.isScanOut = isScanOutMode;
                _controller.isQuickScan = isQuickScanMode;
                _controller.add(Controller.ViewEvent.SUBMIT);
            }

        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Removes any items already in the menu so that only the fragment_scan items show.
        menu.clear();
        menuInflater.inflate(R.menu.fragment_scan, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_show_checkin_settings) {
            // The settings dialog is a child fragment, so the fragment must still be attached to
            // an activity.
            if (getActivity() == null) return false;
            if (!isAdded()) return false;

            SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment(SettingsDialogFragment.Settings.SCAN);
            settingsDialogFragment.show(getChildFragmentManager(), "");
            // The listener is set right after show, before the user can tap anything that triggers
            // the Listener callbacks handled below.
            settingsDialogFragment.setListener(this);

            return true;
        }
        return false;
    }

    public void toggleFlashlight() {
        _scannerView.toggleFlash();
        // The flag is read back from the view rather than inverted, so the icon follows the real
        // flash state.
        isFlashlightOn = _scannerView.getFlash();
        _binding.ivFlashlight.setImageResource(isFlashlightOn ? R.drawable.ic_flashlight_on : R.drawable.ic_flashlight_off_24);
    }

    @Override
    public void onQuickScan(boolean isChecked) {
        // The mode is written to the app settings as well, because _updated reloads the fragment
        // flags from there.
        _app.scanSettings.quickScanMode = isChecked;
        isQuickScanMode = isChecked;
        _controller.isQuickScan = isChecked;
        _binding.cvQuickScan.setVisibility(isQuickScanMode ? View.VISIBLE : View.INVISIBLE);
        // Turning quick scan on also clears scan-out in both the fragment and the app settings.
        if (isQuickScanMode) {
            isScanOutMode = false;
            _app.scanSettings.scanOut = false;
            _binding.cvScanOut.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onScanout(boolean isChecked) {
        // controller.isScanOut is not set here; each submission copies isScanOutMode into it.
        _app.scanSettings.scanOut = isChecked;
        isScanOutMode = isChecked;

        _binding.cvScanOut.setVisibility(isScanOutMode ? View.VISIBLE : View.INVISIBLE);
        // Scan-out wins over quick scan, matching the exclusivity enforced in onQuickScan.
        if (isScanOutMode && isQuickScanMode) {
            //disable quick mode
            _app.scanSettings.quickScanMode = false;
            isQuickScanMode = false;
            _binding.cvQuickScan.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onOffline(boolean isChecked) {
        _controller.ticketSyncerUtil.offlineToggle(isChecked);

        // Both labels follow the syncer's resulting state, not the checkbox value passed in.
        _binding.tvOffline.setVisibility(_controller.ticketSyncerUtil.isOffline() ? View.VISIBLE : View.GONE);
        _binding.tvTimestamp.setVisibility(!_controller.ticketSyncerUtil.isOffline() ? View.GONE : View.VISIBLE);

        if (_controller.ticketSyncerUtil.isOffline()) {
            // Going offline replaces the scan settings with a new ScanSettings instance, which
            // _updated then reads the modes from.
            _app.scanSettings = new Application.ScanSettings();
            _binding.tvTimestamp.setText(String.format("Purchases after %s will scan as invalid", _controller.ticketSyncerUtil.getLastSyncTimestamp()));
            _binding.llScanned.setVisibility(View.GONE);
            _binding.cvQuickScan.setVisibility(View.INVISIBLE);
            _binding.cvScanOut.setVisibility(View.INVISIBLE);
        }
        // The scanner view is rebuilt because its view finder captures the offline flag when it is
        // created.
        _init();
        // Reloads the counters, as accepting the offline prompt does: online they come from the
        // server.
        _controller.add(Controller.ViewEvent.LOAD);
    }

    @Override
    public void onManualEntry() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input, null, false);
        TextInputLayout til = content.findViewById(R.id.til);
        til.setHint("Ticket Number");
        TextInputEditText te = content.findViewById(R.id.et);
        // A numeric keyboard is requested; whatever text is present, even an empty string, is
        // submitted as ticketID when VALIDATE is pressed.
        te.setInputType(InputType.TYPE_CLASS_NUMBER);

        new MaterialAlertDialogBuilder(getContext(), R.style.MaterialDialogStyle)
                .setTitle("Enter ticket barcode number")
                .setView(content)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                })
                .setPositiveButton("VALIDATE", (dialogInterface, i) -> {
                    // Manual entry goes through the same SUBMIT path as a camera scan, with the
                    // current mode flags copied in.
                    _controller.ticketID = te.getText().toString();
                    _controller.isScanOut = isScanOutMode;
                    _controller.isQuickScan = isQuickScanMode;
                    _controller.add(Controller.ViewEvent.SUBMIT);
                })
                .show();
    }

    @Override
    public void onNavigateToPOS() {
        Bundle args = new Bundle();
        // The sell screen receives isProducts set to false.
        args.putBoolean("isProducts", false);
        Navigation.findNavController(getView()).navigate(R.id.navigation_sell, args);
    }

    @Override
    public void onComplete(List<Ticket> tickets) {
        // Posting to the view runs the update on the UI thread; the label only changes while the
        // syncer is offline.
        _binding.tvTimestamp.post(() -> {
            if (_controller.ticketSyncerUtil.isOffline()) {
                _binding.tvTimestamp.setText(String.format("Purchases after %s will scan as invalid", _controller.ticketSyncerUtil.getLastSyncTimestamp()));
            }
        });
    }

    @Override
    public void pushTicketsSuccess(int success, int failure, Boolean isPassive) {
        // A push can end after the user left this screen, which stays the syncer's listener; in
        // that case there is nothing to update.
        if (getActivity() == null) return;
        // UI work is moved to the main thread, where the dialogs and views below must be touched.
        Executor mainExecutor = ContextCompat.getMainExecutor(requireContext());
        mainExecutor.execute(() -> {
            // Passive pushes only show the syncing popup and reload. A user-started push replaces
            // the syncing dialog with a summary: for example, success 3 and failure 1 gives one
            // line for each count followed by the report hint, while 0 and 0 leaves only the hint.
            if (isPassive) {
                Application.getInstance().showSyncingPopUp(false, getView(), true);

                _controller.add(Controller.ViewEvent.LOAD);
            } else {

                if (_syncingDialog != null) {
                    _syncingDialog.dismiss();
                }

                Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.dialog_sync_result);
                dialog.setCancelable(false);
                dialog.show();

                TextView tv = dialog.findViewById(R.id.tv);
                String msg = success > 0 ? success + " tickets were checked in succesfully. \n\n" : "";
                msg = msg + (failure > 0 ? failure + " tickets were checked in unsuccessfully. \n\n" : "");
                msg = msg + "For detailed report, view the Guest List or your Box Office.";
                tv.setText(msg);

                Button button = dialog.findViewById(R.id.b_ok);
                button.setOnClickListener(v -> {
                    dialog.dismiss();
                });

                // Counters are reloaded only after the summary is dismissed.
                dialog.setOnDismissListener(dialogInterface -> {
                    _controller.add(Controller.ViewEvent.LOAD);
                });
            }
        });
    }

    @Override
    public void pushTicketsFailure(Boolean isPassive) {
        // Failures of passive pushes are silent; only a user-started sync shows the failure
        // dialog.
        if (isPassive) {
            return;
        }

        Application.getActivity().runOnUiThread(() -> {
            if (_syncingDialog != null) {
                _syncingDialog.dismiss();
            }

            Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.dialog_sync_result);
            dialog.setCancelable(false);
            dialog.show();

            ImageView iv = dialog.findViewById(R.id.iv);
            // The shared result layout is reused with an error icon and the failure text.
            iv.setImageResource(R.drawable.ic_error_24);

            TextView tv = dialog.findViewById(R.id.tv);
            tv.setText(R.string.offline_sync_failure);

            Button button = dialog.findViewById(R.id.b_ok);
            button.setText(R.string.dialog_button_ok);
            button.setOnClickListener(v -> {
                dialog.dismiss();
            });
        });

    }

    @Override
    public void onError(String msg) {

    }

    private void _init() {
        // Programmatically initialize the scanner view
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_128,
                BarcodeFormat.QR_CODE,
                BarcodeFormat.CODABAR
        );

        // Stopping and removing the previous view keeps a rebuild, for example after going
        // offline, from leaving an open camera or a second view in the frame.
        if (_scannerView != null) {
            _scannerView.stopCamera();
            _binding.cameraScannerFrame.removeView(_scannerView);
        }
        // The subclass supplies CustomViewFinderView with the offline state at construction time,
        // so changing that state requires calling _init again.
        _scannerView = new ZXingScannerView(getContext()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context, _controller.ticketSyncerUtil.isOffline());
            }
        };
        _scannerView.setFormats(formats);
        _binding.cameraScannerFrame.addView(_scannerView);
        // The handler is attached before the camera starts so the first decode is delivered to
        // handleResult.
        _scannerView.setResultHandler(this);
        _scannerView.startCamera();

        _binding.bPausePlay.setOnClickListener(view -> {
            if (!isCameraPaused) {
                _binding.ivPausePlay.setImageResource(R.drawable.ic_pause_outlined);
                pauseCamera();
            } else {
                _binding.ivPausePlay.setImageResource(R.drawable.ic_play_outlined);
                resumeCamera();
            }
        });

        // Shows the event name from the shared EventProvider.
        _binding.tvEventName.setText(EventProvider.getInstance().getEvent().eventName);

        //hide the flashlight button when the device has no flash
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            _binding.bFlashlight.setVisibility(View.GONE);
        }
        _binding.bFlashlight.setOnClickListener(view -> {
            toggleFlashlight();
        });

        // A sync starts only when the syncer reports unsynced tickets; otherwise the sync card is
        // hidden and a toast is shown.
        _binding.cvOfflineSync.setOnClickListener(view -> {
            if (TicketSyncerUtil.getInstance().checkForUnsyncedTickets() > 0) {
                //show a dialog while the syncing is in progress
                _syncingDialog = new Dialog(getContext());
                _syncingDialog.setContentView(R.layout.dialog_syncing);
                _syncingDialog.setCancelable(false);
                _syncingDialog.show();

                //start the syncing
                _controller.add(Controller.ViewEvent.UPDATE);
            } else {
                _binding.cvOfflineSync.setVisibility(View.GONE);
                Toast.makeText(requireActivity(), "Tickets already synced.", Toast.LENGTH_SHORT).show();
            }
        });

        //set ticketSyncerUtil listener
        _controller.ticketSyncerUtil.setListener(this);

        // The weak-connection banner only shows while online; tapping it opens the non-initial
        // offline prompt.
        if (Application.getInstance().hasWeakConnection && !TicketSyncerUtil.getInstance().isOffline()) {
            _binding.iOfflineWarning.getRoot().setVisibility(View.VISIBLE);
        } else {
            _binding.iOfflineWarning.getRoot().setVisibility(View.GONE);
        }

        _binding.iOfflineWarning.getRoot().setOnClickListener(view -> {
            _showOfflineDialog(false);
        });
    }

    private void pauseCamera() {
        isCameraPaused = true;
        _scannerView.stopCamera();
        // isCameraRunning is kept in step so resumePreviewOrRestart restarts the camera instead of
        // resuming a stopped preview.
        isCameraRunning = false;
    }

    private void resumeCamera() {
        isCameraPaused = false;
        _scannerView.startCamera();
        isCameraRunning = true;
    }

    private void resumePreviewOrRestart() {
         // After a decode, the scanner delivers no further results until resumeCameraPreview is
         // given a handler. If the camera was stopped (pause, onPause, onStop), it is started
         // again instead, unless the screen is not resumed: onResume starts it then.
         if (isCameraRunning) {
               _scannerView.resumeCameraPreview(this);
           } else if (isResumed()) {
               _scannerView.startCamera();
               isCameraRunning = true;
           }
    }

    /**
     * Called at the end of every result path, after the overlay delay or a dialog's dismissal.
     */
    private void resetScannerPreview() {
        resumePreviewOrRestart();
    }

    private void _updated(ScannerController controller) {
        // Offline, the scanned and issued counters are hidden and the last sync time is shown;
        // online, the scannedIn count is shown.
        if (controller.ticketSyncerUtil.isOffline()) {
            _binding.tvOffline.setVisibility(View.VISIBLE);
            _binding.tvTimestamp.setVisibility(View.VISIBLE);
            _binding.tvTimestamp.setText(String.format("Purchases after %s will scan as invalid", _controller.ticketSyncerUtil.getLastSyncTimestamp()));
            _binding.llScanned.setVisibility(View.GONE);
            _binding.llIssued.setVisibility(View.GONE);
        } else {
            _binding.llScanned.setVisibility(View.VISIBLE);
            _binding.tvScanned.setText(String.valueOf(controller.scannedIn));

            _binding.tvOffline.setVisibility(View.GONE);
            _binding.tvTimestamp.setVisibility(View.GONE);
        }

        // For example, localScanned 4 shows the card reading "Tap to Sync 4 Offline Check-ins".
        if (controller.localScanned > 0) {
            _binding.cvOfflineSync.setVisibility(View.VISIBLE);
            _binding.tvOfflineSync.setText(String.format("Tap to Sync %s Offline Check-ins ", controller.localScanned));
        } else {
            _binding.cvOfflineSync.setVisibility(View.GONE);
        }

        // The issued row only becomes visible here when totalGuests is positive and online;
        // otherwise it keeps its previous visibility.
        if (controller.totalGuests > 0 && !controller.ticketSyncerUtil.isOffline()) {
            _binding.llIssued.setVisibility(View.VISIBLE);
            _binding.tvIssued.setText(String.valueOf(controller.totalGuests));
        }

        // Any refresh restarts a camera the user paused.
        if (isCameraPaused) {
            resumeCamera();
        }

        // Reloading from the app settings picks up mode changes made elsewhere, including the
        // reset done when going offline.
        isQuickScanMode = _app.scanSettings.quickScanMode;
        isScanOutMode = _app.scanSettings.scanOut;

        _binding.cvQuickScan.setVisibility(isQuickScanMode ? View.VISIBLE : View.INVISIBLE);
        _binding.cvScanOut.setVisibility(isScanOutMode ? View.VISIBLE : View.INVISIBLE);
    }

    private void _complete(ScannerController controller, boolean isDuplicate) {
        // isDuplicate true comes from handleResult's local path and reuses the previous result
        // instead of a new response.
        ScanResult scanResult = isDuplicate ? controller.prevScanResult : controller.scanResult;

        // Offline quick scan reloads the counters unless the controller flags a duplicate. Results
        // 0 and 200 are remembered and get the overlay; any other result opens a dialog. Offline
        // normal mode always opens a dialog and reloads after it closes.
        if (_controller.ticketSyncerUtil.isOffline()) {
            if (isQuickScanMode) {

                if (!controller.isDuplicate) {
                    controller.add(Controller.ViewEvent.LOAD);
                }

                if (scanResult.result == 0 || scanResult.result == 200) {
                    _controller.prevScanResult = scanResult;

                    _binding.llQuickScan.setVisibility(View.VISIBLE);
                    _binding.llQuickScan.animate().setDuration(100).alpha(1).start();

                    new Handler().postDelayed(() -> {
                        resetScannerPreview();
                        _binding.llQuickScan.animate().setDuration(100).alpha(0).start();
                    }, 950);
                } else {
                    ScanResultDialogFragment fr = getScanResultDialogFragment(controller, scanResult);
                    fr.show(getChildFragmentManager(), "");
                    fr.setOnDismissListener(dialogInterface -> new Handler().postDelayed(() -> {
                        resetScannerPreview();
                    }, 70));
                }
            } else {
                ScanResultDialogFragment fr = getScanResultDialogFragment(controller, scanResult);
                fr.show(getChildFragmentManager(), "");
                fr.setOnDismissListener(dialogInterface -> {
                    if (controller.ticketSyncerUtil.isOffline()) {
                        if (!_controller.isDuplicate) {
                            controller.add(Controller.ViewEvent.LOAD);
                        }
                    }

                    new Handler().postDelayed(() -> {
                        resetScannerPreview();
                    }, 70);
                });
            }
        } else {
            // A completed online response clears the weak-connection banner and flag.
            _binding.iOfflineWarning.getRoot().setVisibility(View.GONE);
            Application.getInstance().hasWeakConnection = false;

            // Example: previous ticketId 55, new ticketId 55, quick mode, not scan-out: result
            // becomes 300, so it is neither 0 nor 200 and falls through to the result dialog.
            if (_controller.prevScanResult != null && (_controller.prevScanResult.ticketId == scanResult.ticketId) && (isQuickScanMode) && !isScanOutMode) {
                //intercept the result and flag this as a duplicate scan
                _controller.isDuplicate = true;
                scanResult.result = 300;
            }

            //if no problems (result == 0) then skip the dialog and start a new scan right away
            boolean closeDialogImmediately = scanResult.result == 0;
            // A clean result (0) in quick or scan-out mode skips the dialog and reloads the count,
            // as a save does. It becomes prevScanResult, so the next identical scan can be caught
            // as a duplicate. The overlay shows for 950 ms before scanning resumes.
            if (closeDialogImmediately && (isQuickScanMode || isScanOutMode)) {
                _controller.prevScanResult = scanResult;
                controller.add(Controller.ViewEvent.LOAD);

                _binding.llQuickScan.setVisibility(View.VISIBLE);
                _binding.llQuickScan.animate().setDuration(100).alpha(1).start();

                new Handler().postDelayed(() -> {
                    resetScannerPreview();
                    _binding.llQuickScan.animate().setDuration(100).alpha(0).start();
                }, 950);
            } else {
                // A quick-scan result of 200 gets the overlay too, but it neither updates
                // prevScanResult nor reloads the counters.
                if (isQuickScanMode && scanResult.result == 200) {

                    getActivity().runOnUiThread(() -> {
                        _binding.llQuickScan.setVisibility(View.VISIBLE);
                        _binding.llQuickScan.animate().setDuration(100).alpha(1).start();

                        new Handler().postDelayed(() -> {
                            resetScannerPreview();
                            _binding.llQuickScan.animate().setDuration(100).alpha(0).start();
                        }, 950);
                    });

                } else {
                    // Every other result needs a user response in the dialog; scanning resumes 70
                    // ms after it closes.
                    ScanResultDialogFragment fr = getScanResultDialogFragment(controller, scanResult);
                    fr.show(getChildFragmentManager(), "");
                    fr.setOnDismissListener(dialogInterface -> new Handler().postDelayed(() -> {
                        resetScannerPreview();
                    }, 70));
                }
            }
        }
    }

    @Override
    public void confirm(ScanResult res) {
        // The dialog's confirmation is acted on for a "validate" result of 0, or for any result in
        // quick mode. For example, mode "validate" with result 200 outside quick mode sends
        // nothing. Otherwise SAVE is sent with the result's ticketId.
        boolean isScanCompleted = (res.mode.equals("validate") && res.result == 0) || isQuickScanMode;

        if (isScanCompleted) {
            _controller.isQuickScan = isQuickScanMode;
            _controller.ticketID = String.valueOf(res.ticketId);
            _controller.add(Controller.ViewEvent.SAVE);
        }
    }

    @Override
    public void ok() {
        // Both dialog buttons resume scanning after a 70 ms delay.
        new Handler().postDelayed(() -> {
            resetScannerPreview();
        }, 70);
    }


    @Override
    public void cancel() {
        new Handler().postDelayed(() -> {
            resetScannerPreview();
        }, 70);
    }


    private ScanResultDialogFragment getScanResultDialogFragment(ScannerController controller, ScanResult res) {
        ScanResultDialogFragment fr = ScanResultDialogFragment.newInstance(res);
        // Being non-cancelable, the dialog can only close through its buttons, which lead to
        // confirm, ok or cancel.
        fr.setCancelable(false);
        return fr;
    }

    /**
     * Builds a two-step connection warning: the first call offers offline scanning and sets
     * connectionIssueDetected, and later calls show a single OK button. Accepting goes offline,
     * rebuilds the scanner and reloads.
     */
    private void _oldError() {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_offline_scan_warning);

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMsg = dialog.findViewById(R.id.tv_msg);

        Button bAgree = dialog.findViewById(R.id.b_continue);
        Button bCancel = dialog.findViewById(R.id.b_cancel);

        if (connectionIssueDetected) {
            tvTitle.setText("Offline Scanning Activated");
            tvMsg.setText("Connection attempt failed multiple times,  have switched you to offline scanning o continue to check in fans without issue.");
            bAgree.setText("OK");
            bCancel.setVisibility(View.GONE);
        } else {
            connectionIssueDetected = true;
            tvTitle.setText("Connection Issue Detected");
            tvMsg.setText("You can continue to scan/check-in offline and sync once connection is restored.");
            bAgree.setText("Use Offline Scanning");
            bCancel.setText("Stay Online");
        }

        bAgree.setOnClickListener(v -> {
            dialog.dismiss();
            _controller.ticketSyncerUtil.offlineToggle(true);
            _init();
            _controller.add(Controller.ViewEvent.LOAD);
        });

        bCancel.setOnClickListener(v -> {
            dialog.dismiss();
            new Handler().postDelayed(() -> {
                resumePreviewOrRestart();
            }, 70);
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    private void _submitted(ScannerController controller) {
        // Stores the result as the reference for later duplicate checks, reloads the counters and
        // shows the 950 ms overlay before scanning resumes.
        controller.prevScanResult = controller.scanResult;
        controller.add(Controller.ViewEvent.LOAD);
        getActivity().runOnUiThread(() -> {
            _binding.llQuickScan.setVisibility(View.VISIBLE);
            _binding.llQuickScan.animate().setDuration(100).alpha(1).start();

            new Handler().postDelayed(() -> {
                resetScannerPreview();
                _binding.llQuickScan.animate().setDuration(100).alpha(0).start();
            }, 950);
        });
    }

    private void _error() {

        // Any error marks the connection as weak, which _init uses to show the banner.
        Application.getInstance().hasWeakConnection = true;
        // On the first failure, offer to switch to offline scanning
        if (!Application.getInstance().hasPromptOfflineWarning) {
            _binding.iOfflineWarning.getRoot().setVisibility(View.VISIBLE);
            Application.getInstance().hasPromptOfflineWarning = true;

            _showOfflineDialog(true);
        } else {
            _binding.iOfflineWarning.getRoot().setVisibility(View.VISIBLE);

            // Show the scan result dialog
            ScanResult scanResult = new ScanResult();
            scanResult.result = 9;
            scanResult.resultMsg = "Check-in failed.  Please try again.";

            ScanResultDialogFragment fr = getScanResultDialogFragment(_controller, scanResult);
            fr.show(getChildFragmentManager(), "");
            fr.setOnDismissListener(dialogInterface -> new Handler().postDelayed(() -> {
                resetScannerPreview();
            }, 70));
        }
    }

    private void _showOfflineDialog(boolean initialPrompt) {

        Context context = requireContext();

        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_offline_scanning);

        // 16 dp is converted to pixels for the corner radius, and the fill comes from the theme's
        // colorBackground.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        int colorBackground = typedValue.data;
        MaterialShapeDrawable mShapeBackground = new MaterialShapeDrawable();
        ShapeAppearanceModel shapeModel = ShapeAppearanceModel.builder().setAllCornerSizes(radius).build();
        mShapeBackground.setShapeAppearanceModel(shapeModel);
        mShapeBackground.setFillColor(ColorStateList.valueOf(colorBackground));
        // The rounded background is applied once the dialog is shown, when its window is
        // available.
        dialog.setOnShowListener(dialog1 -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(mShapeBackground);
            }
        });

        TextView titleTv = dialog.findViewById(R.id.tv_title);
        TextView messageTv = dialog.findViewById(R.id.tv_message);
        Button bAgree = dialog.findViewById(R.id.b_continue);
        Button bCancel = dialog.findViewById(R.id.b_cancel);

        String lastSyncTimestamp = TicketSyncerUtil.getInstance().getLastSyncTimestamp();

        // initialPrompt chooses the second set of strings and adds the pre-message above the body;
        // both variants include the last sync time.
        String title = getString(initialPrompt ? R.string.scanner_offline_title_2 : R.string.scanner_offline_title_1);
        String message = getString(R.string.scanner_offline_message, lastSyncTimestamp);
        String messagePreformatted = initialPrompt ? String.format("%s\n\n%s", getString(R.string.scanner_offline_pre_message), message) : message;
        String agreeTvText = getString(initialPrompt ? R.string.scanner_offline_continue_2 : R.string.scanner_offline_continue_1);
        String cancelTvText = getString(initialPrompt ? R.string.scanner_offline_cancel_2 : R.string.scanner_offline_cancel_1);

        titleTv.setText(title);
        messageTv.setText(messagePreformatted);
        bAgree.setText(agreeTvText);
        bCancel.setText(cancelTvText);

        // Accepting hides the banner, switches the syncer offline, rebuilds the scanner view for
        // the offline view finder and reloads the counters.
        bAgree.setOnClickListener(v -> {
            _binding.iOfflineWarning.getRoot().setVisibility(View.GONE);

            dialog.dismiss();
            _controller.ticketSyncerUtil.offlineToggle(true);
            _init();
            _controller.add(Controller.ViewEvent.LOAD);
        });

        // Staying online only re-arms the scanner after 70 ms.
        bCancel.setOnClickListener(v -> {
            dialog.dismiss();
            new Handler().postDelayed(() -> {
                resumePreviewOrRestart();
            }, 70);
        });

        dialog.setCancelable(false);
        dialog.show();
    }

}
