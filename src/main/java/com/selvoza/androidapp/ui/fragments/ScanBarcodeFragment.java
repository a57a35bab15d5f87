/*
 * Scans barcodes with the camera and checks each code against the server's check-in endpoint for
 * the current event, then shows the outcome as a dialog or as a brief overlay. A decoded code goes
 * from handleResult to handleBarcode, which posts it with OkHttp; the reply is passed back to the
 * main thread and into apiTicketResponseHandler, whose dialog buttons may call
 * handleConfirmSuccess and then restart the preview. The two mode flags pick the endpoint and the
 * wording, and ticketInformation keeps the last quick-scan reply so a repeated code can be caught
 * without a request. onActivityCreated builds the scanner and HTTP client, so it must run before
 * onResume or any public method.
 */
package com.selvoza.androidapp.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;
import com.selvoza.androidapp.ui.activities.CheckinActivity;
import com.selvoza.androidapp.ui.activities.LoginActivity;
import com.selvoza.androidapp.ui.scan.CustomViewFinderView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanBarcodeFragment extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Built in onActivityCreated as a subclass that swaps in a custom viewfinder; after each
     * decode the preview stays stopped until resumeCameraPreview is called.
     */
    public ZXingScannerView mScannerView;
    private final Handler mHideHandler = new Handler();
    /**
     * One client is reused for every check-in and confirm request; it is null until
     * onActivityCreated runs.
     */
    private OkHttpClient httpClient = null;
    private View myView = null;
    /**
     * Host activity, cast without a check, so the fragment only works inside a CheckinActivity;
     * its pauseResumeToggle flag controls tap-to-pause.
     */
    private CheckinActivity parent = null;
    private LinearLayout mQuickScanOverlay = null;
    private ImageView mQuickScanIcon = null;
    private View statusFlash = null;
    /**
     * Quick-scan mode adds "/confirm" to the check-in URL and makes replies be kept in
     * ticketInformation; toggleQuickScan and toggleScanOut keep it and statusScanOutFlag from both
     * being true.
     */
    public boolean statusQuickScanFlag = false;
    private View statusQuickScan = null;
    /**
     * Scan-out mode adds "?mode=checkout" to the check-in URL and takes precedence over quick scan
     * in handleBarcode.
     */
    public boolean statusScanOutFlag = false;
    private View statusScanOut = null;
    private ImageView ivPlayPause;
    private LinearLayout llPlayPause;
    private Vibrator vib;
    private ViewGroup contentFrame;
    /**
     * True only between pauseCamera and resumeCamera, while the camera is fully stopped by a tap;
     * onResume resets it to false.
     */
    private boolean isCameraPaused = false;
    /**
     * Last parsed reply kept while quick scan is on; handleResult compares its "ticketId" with new
     * scans to find repeats. It is written on OkHttp's background thread and read on the main
     * thread.
     */
    private JSONObject ticketInformation;
    private TextView tvScanningTip;
    private Integer eventId;
    private String eventName;
    public TextView tvEvent, tvScanned, tvIssued, tvIssuedLabel;
    /**
     * Created the first time a valid result beeps and released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * Takes no arguments; the fragment reads its event from EventProvider once it is attached.
     */
    public static ScanBarcodeFragment newInstance() {
        return new ScanBarcodeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_scan_barcode, container, false);
        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parent = (CheckinActivity) getActivity();
        eventId = EventProvider.getInstance().getId();
        eventName = EventProvider.getInstance().getName();

        // The brand logo is loaded with Picasso only when the user's logo string is not empty;
        // otherwise the image view is left untouched.
        String idImg = Application.getInstance().getUser_2().logo;
        if (!idImg.isEmpty()) {
            ImageView ivLogo = (ImageView) myView.findViewById(R.id.ivLogoBrand2);
            Picasso.with(getContext()).load(idImg).fit().centerInside().into(ivLogo);
        }

        statusFlash = myView.findViewById(R.id.tv_status_flash);
        statusQuickScan = myView.findViewById(R.id.tv_status_quickscan);
        statusScanOut = myView.findViewById(R.id.tv_status_scan_out);

        mQuickScanOverlay = (LinearLayout) myView.findViewById(R.id.viewQuickScanOverlay);
        // Looked up in the activity's layout, not in myView, so it resolves only if the activity
        // layout has that id.
        mQuickScanIcon = (ImageView) parent.findViewById(R.id.ivScanResultIconQuick);
        tvScanned = (TextView) myView.findViewById(R.id.guest_count_scanned_value2);
        tvIssuedLabel = (TextView) myView.findViewById(R.id.guest_count_issued_label);
        tvIssued = (TextView) myView.findViewById(R.id.guest_count_issued_value2);
        tvEvent = (TextView) myView.findViewById(R.id.tv_event);
        ivPlayPause = (ImageView) myView.findViewById(R.id.iv_play_pause);
        llPlayPause = (LinearLayout) myView.findViewById(R.id.ll_play_pause);
        tvScanningTip = (TextView) myView.findViewById(R.id.tv_scanning_tip);
        tvEvent.setText(eventName);

        vib = (Vibrator) parent.getSystemService(Context.VIBRATOR_SERVICE);

        // Writes time out after 10 seconds and reads after 30; a timeout reaches the callback's
        // onFailure as an IOException.
        httpClient = new OkHttpClient
                .Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        contentFrame = (ViewGroup) myView.findViewById(R.id.camera_scanner_frame);
        // The anonymous subclass exists only to return CustomViewFinderView as the overlay drawn
        // over the camera.
        mScannerView = new ZXingScannerView(getContext()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };

        contentFrame.addView(mScannerView);
        // Only these four formats are decoded; codes in any other symbology are ignored by the
        // scanner.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE, BarcodeFormat.CODABAR);
        mScannerView.setFormats(formats);
        mScannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the activity has tap-to-pause turned on through
                // toggleHelptext.
                if (parent.pauseResumeToggle) {
                    if (!isCameraPaused) {
                        // Pausing shows the pause icon, starts the fade, then stops the camera. By
                        // the time the fade ends isCameraPaused is true, so the icon switches to
                        // play.
                        ivPlayPause.setImageResource(R.drawable.ic_pause_100);
                        llPlayPause.setVisibility(View.VISIBLE);
                        animatePause();
                        pauseCamera();
                    } else {
                        // Resuming hides the overlay first and then fades it; because
                        // isCameraPaused is already false, the icon is not switched to play.
                        resumeCamera();
                        animatePause();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again here as well as in onActivityCreated, so vib is set on each resume.
        vib = (Vibrator) parent.getSystemService(Context.VIBRATOR_SERVICE);
        // The handler is registered again before startCamera on every resume, so scan results
        // reach handleResult after the fragment comes back.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
        // Starting the camera ends any tap pause, so the flag and the play/pause overlay are reset
        // to match.
        isCameraPaused = false;
        ivPlayPause.setImageResource(R.drawable.ic_pause_100);
        llPlayPause.setVisibility(View.GONE);
        // expires_t is compared in seconds with the current time in milliseconds divided by 1000.
        // For example, with expires_t 1000 and a clock of 1000500 ms the comparison is 1000 >=
        // 1000, so the login screen opens.
        long val = Application.getInstance().getUser_2().expires_t;
        Log.d("token expiry in (sec)", String.valueOf(val - (System.currentTimeMillis() / 1000L)));

        if (System.currentTimeMillis() / 1000L >= val) {
            Intent intent = new Intent(this.parent, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK removes the check-in activity from the back stack,
            // so Back cannot return to the scanner after the redirect.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

    }

    @Override
    public void onPause() {
        // The camera is released when the fragment pauses so that other apps can use it.
        mScannerView.stopCamera();           // Stop camera on pause
        super.onPause();
    }

    @Override
    public void onStop() {
        // Stopped again at onStop, so the camera is released even if it was restarted between
        // pause and stop.
        mScannerView.stopCamera();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The native tone resources are released and the field is cleared, so the next valid scan
        // in a new instance creates a fresh generator.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The local repeat check is used only in quick-scan mode once a reply is held; in every
        // other case the code goes straight to the server.
        if (ticketInformation != null && statusQuickScanFlag) {
            try {
                String ticketIdOnHold = ticketInformation.getString("ticketId");

                // if the scanned ticket is the one from the currently held response
                if (ticketIdOnHold.equals(rawResult.getText())) {

                    String scansRemaining = ticketInformation.getJSONObject("data").getString("scansRemaining");

                    // A held ticket with no scans left is sent again so the server reports the
                    // outcome. For example, with held ticketId "A1" and scansRemaining "2",
                    // scanning "A1" opens the Repeated Scan dialog without a request, while
                    // scanning "B2" posts a new check-in.
                    if (scansRemaining.equals("0")) {
                        handleBarcode(rawResult.getText());
                    } else {
                        apiTicketResponseHandler(ticketInformation, true);
                    }
                } else {
                    handleBarcode(rawResult.getText());
                }

            } catch (JSONException e) {
                e.printStackTrace();
                handleBarcode(rawResult.getText());
            }

        } else {
            handleBarcode(rawResult.getText());

        }
    }

    public void handleBarcode(String strBarcode) {
        // The suffix is added after "/checkin". For example, eventId 42 in quick-scan mode gives
        // "/v1/events/event/42/checkin/confirm" on Provider.api(); with neither flag set the plain
        // check-in URL is used.
        String mode = "";
        if (statusScanOutFlag) {
            mode = "?mode=checkout";
        } else if (statusQuickScanFlag) {
            mode = "/confirm";
        }

        FormBody formBody = new FormBody.Builder()
                .add("ticket_id", strBarcode)
                .build();

        // The bearer token is read from Application each time a request is built, so a refreshed
        // token is picked up without recreating the client.
        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + Application.getInstance().getToken())
                .url(Provider.api() + "/v1/events/event/" + eventId + "/checkin" + mode)
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {

            // OkHttp runs these callbacks on a background thread, so all view and toast work is
            // posted to the main looper through this handler.
            Handler mainThread = new Handler(Looper.getMainLooper());

            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();

                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorToast("Could not verify ticket online. Check data connection.");
                        // The scanner is restarted after a failure; without this call the preview
                        // would stay frozen on the last decoded frame.
                        mScannerView.resumeCameraPreview(ScanBarcodeFragment.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx replies close the body and go through the same failure path, so the user
                // sees the connection toast and scanning resumes.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }

                try {
                    final JSONObject obj = new JSONObject(response.body().string());

                    // Only quick-scan replies are kept for repeat detection; in other modes the
                    // earlier held reply stays as it was.
                    if (statusQuickScanFlag) {
                        ticketInformation = obj;
                    }

                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips dialog work when the activity is finishing, since a Dialog
                            // needs a live window.
                            if (parent.isFinishing())
                                return;
                            apiTicketResponseHandler(obj, false);
                        }
                    });

                } catch (JSONException e) {
                    // A body that is not valid JSON is treated as a network failure, so the toast
                    // appears and the preview restarts.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }


    /**
     * Shows a check-in reply: a repeat prompt, a valid result (dialog or quick overlay), a
     * duplicate warning, or not-found. Each button or cancel path restarts the preview after a
     * short delay. repeatedScan is true only when handleResult passes in the held reply.
     */
    private void apiTicketResponseHandler(JSONObject obj, boolean repeatedScan) {

        if (parent.isFinishing())
            return;

        final Context context = getContext();

        try {
            // result, resultMsg, ticketId and mode must all be present; if any is missing, control
            // jumps to the catch block, which shows a toast and resumes scanning after 200 ms.
            Integer result = obj.getInt("result");
            final String resultMsg = obj.getString("resultMsg");
            final String ticketId = obj.getString("ticketId");
            final String mode = obj.getString("mode");

            final Dialog dialog = new Dialog(context);

            if (dialog.getWindow() != null) {
                dialog.setContentView(R.layout.dialog_scan_result);
                final Button confirmButton = (Button) dialog.findViewById(R.id.dialogButtonConfirm);
                final Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
                // Covers Back and outside taps, which bypass the buttons, so the scanner still
                // restarts 70 ms after a cancel.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        final int PAUSE_DURATION_MS = 70;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mScannerView.resumeCameraPreview(
                                        ScanBarcodeFragment.this
                                );
                            }
                        }, PAUSE_DURATION_MS);
                    }
                });
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm sends the second confirmation request only for a valid result in
                        // validate mode, or for any result while quick scan is on. Either way the
                        // dialog closes and the preview restarts 70 ms later.
                        if ((mode.equals("validate") && result == 0) || statusQuickScanFlag) {
                            handleConfirmSuccess(ticketId);
                        }
                        dialog.dismiss();
                        final int PAUSE_DURATION_MS = 70;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mScannerView.resumeCameraPreview(
                                        ScanBarcodeFragment.this
                                );
                            }
                        }, PAUSE_DURATION_MS);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        final int PAUSE_DURATION_MS = 70;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mScannerView.resumeCameraPreview(
                                        ScanBarcodeFragment.this
                                );
                            }
                        }, PAUSE_DURATION_MS);
                    }
                });

                ImageView mIcon = (ImageView) dialog.findViewById(R.id.ivScanResultIcon);
                TextView mLabel = (TextView) dialog.findViewById(R.id.tvScanResultLabel);
                TextView mData = (TextView) dialog.findViewById(R.id.tvScanResultData);

                // A repeated scan reads the ticket id and scansRemaining from ticketInformation,
                // which handleResult passed in as obj. It shows Cancel next to a tinted Confirm so
                // the user can choose to check in again.
                if (repeatedScan) {
                    Picasso.with(context).load(R.drawable.icon_scan_duplicate).fit().centerInside().into(mIcon);
                    mLabel.setText("Repeated Scan");
                    String html =
                            String.format("Did you intend to scan the same barcode again? (%s has %s scans remaining.)",
                                    ticketInformation.getString("ticketId"),
                                    ticketInformation.getJSONObject("data").getString("scansRemaining")
                            );
                    mData.setText(html);
                    cancelButton.setVisibility(View.VISIBLE);
                    confirmButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    dialog.show();
                } else {
                    if (result == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        String strPurchaserName = data.optString("purchaserName");
                        String strTicketName = data.optString("ticketName");
                        // org.json's optString turns a JSON null into the text "null", so the next
                        // lines blank those fields before the row and seat line is built.
                        String strSection = data.optString("section", "");
                        String strRow = data.optString("row", "");
                        String strNumber = data.optString("number", "");
                        String scansRemaining = data.optString("scansRemaining", "");

                        if (strRow.equals("null")) strRow = "";
                        if (strNumber.equals("null")) strNumber = "";
                        if (scansRemaining.equals("null")) scansRemaining = "";

                        Picasso.with(context).load(R.drawable.icon_scan_valid).fit().centerInside().into(mIcon);
                        // The same valid icon is used for check-in and check-out; only the label
                        // shows which mode was used.
                        mLabel.setText((statusScanOutFlag) ? "Scanned Out" : "valid ticket");
                        String html = "<p>Ticket #: <span style='color:#73bf42'>" + ticketId + "</span></p>";

                        html += "<p>Name: <span style='color:#73bf42'>" + strPurchaserName + "</span></p>";
                        html += "<p>Ticket Type: <span style='color:#73bf42'>" + strTicketName + "</span></p>";
                        html += "<p>Section: <span style='color:#73bf42'>" + strSection + "</span></p>";

                        // The row and seat line is added when either value is present. For
                        // example, row "C" with no number gives "Row: C Seat: ".
                        if (!strRow.isEmpty() || !strNumber.isEmpty()) {
                            html += "<p>Row: <span style='color:#73bf42'>" + strRow + "</span> Seat: <span style='color:#73bf42'>" + strNumber + "</span></p>";
                        }

                        if (!scansRemaining.isEmpty()) {
                            html += "<p>Scans remaining: <span style='color:#73bf42'>" + scansRemaining + "</span></p>";
                        }

                        // The flagged fromHtml overload needs API 24 or later, so older devices
                        // fall back to the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mData.setText(Html.fromHtml(html, 17));
                        } else {
                            mData.setText(Html.fromHtml(html));
                        }

                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 88);
                        }
                        // Plays a short 90 ms tone on the notification stream for each valid
                        // result, whether it is then shown in a dialog or in the overlay.
                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 90);

                        // In validate mode the dialog waits for Confirm before
                        // handleConfirmSuccess runs. Any other mode counts as done: the overlay
                        // fades in over 100 ms, and after 950 ms the preview restarts while the
                        // overlay fades out, with no dialog shown.
                        if (mode.equals("validate")) {
                            dialog.show();
                        } else {
                            mQuickScanOverlay.setVisibility(View.VISIBLE);
                            mQuickScanOverlay.animate().setDuration(100).alpha(1).start();
                            final int PAUSE_DURATION_MS = 950;
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mScannerView.resumeCameraPreview(
                                                    ScanBarcodeFragment.this
                                            );
                                            mQuickScanOverlay.animate().setDuration(100).alpha(0).start();
                                        }
                                    },
                                    PAUSE_DURATION_MS
                            );
                        }
                    } else if (result == 1) {
                        // Result 1 is a duplicate or repeated check-out; the wording depends on
                        // scan-out mode. The dialog shows the server's resultMsg, and the device
                        // vibrates for 700 ms.
                        if (statusScanOutFlag) {
                            Picasso.with(context).load(R.drawable.icon_scan_unknown).fit().centerInside().into(mIcon);
                            mLabel.setText("Ticket already scanned out");
                        } else {
                            Picasso.with(context).load(R.drawable.icon_scan_duplicate).fit().centerInside().into(mIcon);
                            mLabel.setText("Duplicate Ticket");
                        }
                        confirmButton.setText(R.string.btn_OK);
                        mData.setText(resultMsg);
                        if (vib != null) {
                            // VibrationEffect requires API 26, so older devices use the deprecated
                            // duration-only vibrate call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vib.vibrate(VibrationEffect.createOneShot(700, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vib.vibrate(700);
                            }
                        }
                        dialog.show();
                    } else {
                        Picasso.with(context).load(R.drawable.icon_scan_unknown).fit().centerInside().into(mIcon);
                        mLabel.setText("Ticket not found");
                        mData.setText(resultMsg);
                        if (vib != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vib.vibrate(VibrationEffect.createOneShot(700, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vib.vibrate(700);
                            }
                        }
                        // Wrap-content sizing lets the dialog shrink to its message instead of
                        // using the layout's default width.
                        dialog.getWindow().setLayout(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        confirmButton.setText(R.string.btn_OK);
                        dialog.show();
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(
                    context,
                    "Could not verify ticket online. Check data connection.",
                    Toast.LENGTH_LONG
            ).show();

            // After a malformed reply the scanner waits 200 ms before restarting so the toast
            // appears first.
            final int PAUSE_DURATION_MS = 200;
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mScannerView.resumeCameraPreview(
                                    ScanBarcodeFragment.this
                            );
                        }
                    },
                    PAUSE_DURATION_MS
            );
        }
    }

    /**
     * Sends the second check-in step to the confirm endpoint whatever the mode flags are. Nothing
     * is shown on success; the caller has already restarted the preview.
     */
    public void handleConfirmSuccess(String strBarcode) {
        FormBody formBody = new FormBody.Builder()
                .add("ticket_id", strBarcode)
                .build();

        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + Application.getInstance().getToken())
                .url(Provider.api() + "/v1/events/event/" + eventId + "/checkin/confirm")
                .post(formBody)
                .build();


        Callback callback = new Callback() {
            Handler mainThread = new Handler(Looper.getMainLooper());

            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // The exception message is appended right after the fixed text, with no
                        // separator between them.
                        showErrorToast("Could not verify ticket online. Check data connection." + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code:" + response.code() + " for call:" + call.request().url()));
                } else {
                    try {
                        final JSONObject obj = new JSONObject(response.body().string());

                        // In quick-scan mode the confirm reply replaces the held reply, so the
                        // next repeat check in handleResult uses the state after confirmation.
                        if (statusQuickScanFlag) {
                            ticketInformation = obj;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * The flash state is read back after toggling instead of being assumed, so the indicator and
     * the return value match the scanner's state.
     */
    public boolean toggleFlashlight() {
        mScannerView.toggleFlash();
        boolean onState = mScannerView.getFlash();
        if (onState) {
            statusFlash.setVisibility(View.VISIBLE);
        } else {
            statusFlash.setVisibility(View.INVISIBLE);
        }
        return onState;
    }

    /**
     * Turning quick scan on also turns scan-out off and hides its indicator; turning it off leaves
     * scan-out unchanged. For example, with scan-out on, toggleQuickScan(true) leaves only quick
     * scan set.
     */
    public boolean toggleQuickScan(boolean state) {
        statusQuickScanFlag = state;
        statusQuickScan.setVisibility((statusQuickScanFlag) ? View.VISIBLE : View.INVISIBLE);
        if (statusQuickScanFlag && statusScanOutFlag) {
            statusScanOutFlag = false;
            statusScanOut.setVisibility(View.INVISIBLE);
        }
        return statusQuickScanFlag;
    }

    /**
     * Mirrors toggleQuickScan: turning scan-out on clears quick scan, so handleBarcode never sees
     * both flags set after these toggles.
     */
    public boolean toggleScanOut(boolean state) {
        statusScanOutFlag = state;
        statusScanOut.setVisibility((statusScanOutFlag) ? View.VISIBLE : View.INVISIBLE);
        if (statusScanOutFlag && statusQuickScanFlag) {
            statusQuickScanFlag = false;
            statusQuickScan.setVisibility(View.INVISIBLE);
        }
        return statusScanOutFlag;
    }

    /**
     * Lets a code be typed in instead of scanned; it goes through handleBarcode, so the current
     * mode flags and result dialogs apply as they do for camera scans.
     */
    public void showManualEntryDialog() {

        if (parent.isFinishing())
            return;

        final Context context = getContext();
        final Dialog dialog = new Dialog(context);
        if (dialog.getWindow() != null) {
            dialog.setContentView(R.layout.fragment_manual_entry);
            Button confirmButton = (Button) dialog.findViewById(R.id.dialogManualConfirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before its field is read; the text is still
                    // available because the content view stays attached to the dialog object.
                    dialog.dismiss();
                    EditText etManualEntry = (EditText) dialog.findViewById(R.id.etManualEntryField);
                    String barcode = etManualEntry.getText().toString();
                    handleBarcode(barcode);
                }
            });
            dialog.show();
        }
    }

    /**
     * Every message gets an "Error: " prefix, and nothing is shown once the activity is finishing.
     */
    private void showErrorToast(String error) {
        if (parent.isFinishing())
            return;
        Toast.makeText(
                getContext(),
                "Error: " + error,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Stops the camera completely rather than only the preview, so resumeCamera must call
     * startCamera to scan again.
     */
    private void pauseCamera() {
        isCameraPaused = true;
        llPlayPause.setVisibility(View.VISIBLE);
        mScannerView.stopCamera();

    }

    /**
     * Fades the play/pause overlay from opaque to clear over 500 ms with an accelerating curve. No
     * fill-after is set, so the view returns to full opacity once the animation ends.
     */
    private void animatePause() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(500);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The play icon replaces the pause icon only if the camera was actually paused
                // when the fade ended.
                if (isCameraPaused) {
                    ivPlayPause.setImageResource(R.drawable.ic_play_100);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llPlayPause.startAnimation(animation);
    }

    /**
     * Does nothing unless a tap pause is in effect, so calling it while scanning does not restart
     * the camera.
     */
    public void resumeCamera() {
        if (isCameraPaused) {
            llPlayPause.setVisibility(View.GONE);
            isCameraPaused = false;
            mScannerView.startCamera();
        }
    }

    /**
     * Stores the setting on the activity, where the scanner's tap listener reads it, and shows the
     * tip text that matches that setting.
     */
    public void toggleHelptext(boolean pauseResumeToggle) {
        parent.pauseResumeToggle = pauseResumeToggle;
        if (parent.pauseResumeToggle) {
            tvScanningTip.setText(R.string.msg_scanning_tip);
        } else {
            tvScanningTip.setText(R.string.msg_scanning_tip_default);
        }
    }

    /**
     * Shows the given text as the scanned count without parsing it.
     */
    public void updateScanCount(String count) {
        tvScanned.setText(count);
    }

    /**
     * Each update makes the issued value and its label visible before setting the text.
     */
    public void updateTotalCount(String count) {
        tvIssued.setVisibility(View.VISIBLE);
        tvIssuedLabel.setVisibility(View.VISIBLE);
        tvIssued.setText(count);

    }
}
