/*
 * Shows the outcome of one ticket scan as a dialog and hands the user's choice back to the parent
 * fragment. newInstance stores the ScanResult as JSON in the arguments, onCreate parses it back,
 * and onCreateView fills the layout in _init, which picks the icon, title, message and buttons by
 * result type and vibrates for every outcome except the two success ones. Each button calls the
 * matching Listener method on the parent fragment and then dismisses, which in turn fires any
 * listener set through setOnDismissListener.
 */
package com.selvoza.androidapp.ui.scan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.databinding.FragmentScanResultDialogBinding;
import com.selvoza.androidapp.models.ScanResult;

public class ScanResultDialogFragment extends DialogFragment {

    private FragmentScanResultDialogBinding _binding;
    /**
     * Parsed from the arguments in onCreate, which runs before onCreateView, so _init can read it
     * when the fragment was built through newInstance.
     */
    private ScanResult scanResult;
    /**
     * Stays null when no activity is attached during onCreate, and vibrate then does nothing.
     */
    private Vibrator vib;
    private Listener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static ScanResultDialogFragment newInstance(ScanResult scanResult) {
        Bundle args = new Bundle();
        // The result travels as a JSON string in the arguments bundle, so the fragment can be
        // rebuilt from it when the system recreates it.
        args.putString("scanResult", new Gson().toJson(scanResult));
        ScanResultDialogFragment scanResultDialogFragment = new ScanResultDialogFragment();
        scanResultDialogFragment.setArguments(args);
        return scanResultDialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            vib = (Vibrator) (getActivity().getSystemService(getContext().VIBRATOR_SERVICE));
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key yields null here, and Gson returns null for a null string.
            String resultString = bundle.getString("scanResult", null);
            scanResult = new Gson().fromJson(resultString, ScanResult.class);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState
    ) {
        _binding = FragmentScanResultDialogBinding.inflate(inflater, container, false);
        _init();
        return _binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so its attributes are adjusted here; a dim amount
        // of 0.5 darkens whatever lies behind it by half.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.black);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The base dismissal runs first and then the optional external listener, so callers learn
        // of every dismissal, whichever button or back action caused it.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private void _init() {
        // The success layout needs both mode "validate", in any case, and a VALID result; a VALID
        // result in another mode matches none of the later checks and reaches the final branch. It
        // swaps the OK button for the confirm row, so the user must confirm or cancel.
        if (scanResult.mode.equalsIgnoreCase("validate") && scanResult.getResult().equals(ScanResult.Result.VALID)) {
            _binding.ivStatus.setImageResource(R.drawable.ic_check_circle_24);
            _binding.tvTitle.setText("Valid Ticket");
            _binding.tvMsg.setText(String.format("Ticket: %s \nName: %s\nTicket Type: %s\nSection: %s\nScans Remaining: %s",
                    scanResult.ticketId, scanResult.data.purchaserName, scanResult.data.ticketName, scanResult.data.section, scanResult.data.scansRemaining));
            _binding.llConfirm.setVisibility(View.VISIBLE);
            _binding.bOk.setVisibility(View.GONE);
        } else if (scanResult.getResult().equals(ScanResult.Result.DUPLICATE)) {
            // This branch and the offline-invalid, network-error and not-found branches leave
            // llConfirm and bOk as the layout defines them and show resultMsg as the message.
            _binding.ivStatus.setImageResource(R.drawable.ic_error_24);
            _binding.tvTitle.setText("Duplicate Ticket");
            _binding.tvMsg.setText(scanResult.resultMsg);
            vibrate();
        } else if (scanResult.getResult().equals(ScanResult.Result.REPEATED_SCAN)) {
            _binding.ivStatus.setVisibility(View.GONE);
            _binding.tvTitle.setText("Repeated Scan");

            // scansRemaining is a string: empty or "0" leaves only OK, while "3", for example,
            // gives a prompt naming the ticket with confirm and cancel.
            if (scanResult.data.scansRemaining.isEmpty() || scanResult.data.scansRemaining.equals("0")) {
                _binding.tvMsg.setText("This single-entry ticket has already been scanned.");
                _binding.llConfirm.setVisibility(View.GONE);
                _binding.bOk.setVisibility(View.VISIBLE);
            } else {
                _binding.tvMsg.setText(String.format("Did you intend to scan the same barcode again? (%s has %s scans remaining.)",
                        scanResult.ticketId, scanResult.data.scansRemaining));
                _binding.llConfirm.setVisibility(View.VISIBLE);
                _binding.bOk.setVisibility(View.GONE);
            }
            vibrate();
        } else if (scanResult.getResult().equals(ScanResult.Result.OFFLINE_VALID)) {
            _binding.ivStatus.setImageResource(R.drawable.ic_check_circle_24);
            _binding.tvTitle.setText("Offline Check-Ins");
            _binding.tvMsg.setText(scanResult.resultMsg);
        } else if (scanResult.getResult().equals(ScanResult.Result.OFFLINE_INVALID)) {
            _binding.ivStatus.setImageResource(R.drawable.ic_error_24);
            _binding.tvTitle.setText("Offline Check-Ins");
            _binding.tvMsg.setText(scanResult.resultMsg);
            vibrate();
        } else if (scanResult.getResult().equals(ScanResult.Result.NETWORK_ERROR)) {
            _binding.ivStatus.setImageResource(R.drawable.ic_error_24);
            _binding.tvTitle.setText("Network Error");
            _binding.tvMsg.setText(scanResult.resultMsg);
            vibrate();
        } else {
            _binding.ivStatus.setImageResource(R.drawable.ic_error_24);
            _binding.tvTitle.setText("Ticket Not Found");
            _binding.tvMsg.setText(scanResult.resultMsg);
            vibrate();
        }

        // Throws unless this dialog is a child of a fragment, and the cast fails unless that
        // parent implements Listener.
        listener = (Listener) requireParentFragment();
        // OK only acknowledges the result; confirm is for the confirm button.
        _binding.bOk.setOnClickListener(view -> {
            listener.ok();
            dismiss();
        });
        _binding.bConfirm.setOnClickListener(view -> {
            // Passes back the same result that was shown, so the parent acts on that ticket.
            listener.confirm(scanResult);
            dismiss();
        });
        _binding.bCancel.setOnClickListener(view -> {
            listener.cancel();
            dismiss();
        });
    }

    private void vibrate() {
        if (vib != null) {
            // One second at the platform default amplitude, which is what -1 means for
            // createOneShot.
            vib.vibrate(VibrationEffect.createOneShot(1000, -1));
        }
    }

    /**
     * Exactly one method is called per button press, just before dismissal.
     */
    public interface Listener {
        void confirm(ScanResult scanResult);

        void cancel();

        void ok();
    }
}
