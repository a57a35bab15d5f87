/*
 * Runs the login screen. It brands the action bar, prefills the client id and username from the
 * stored user, validates the three fields, copies them onto LoginController and sends it a SUBMIT
 * event. The controller reports back through an observed state: COMPLETE opens the event list, and
 * ERROR re-enables the button and shows the controller's message. Separately, an AsyncTask started
 * at creation reads the app's store page, extracts a version text and compares it with the
 * installed versionName, offering an update dialog when the store version is newer. The task is
 * kept in a field so that onDestroy can cancel it.
 */
package com.selvoza.androidapp.ui.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.controllers.LoginController;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A login screen that offers login via client id, username and password.
 */
public class LoginActivity extends AppCompatActivity {

    // UI references.
    private Button _btnLogin;
    private EditText _etClientId;
    private EditText _etUsername;
    private EditText _etPassword;
    private CheckBox _cbSaveUsername;

    /**
     * The controller is obtained by class. Login input and the save-username choice are passed to
     * it by writing its public fields, not as method arguments.
     */
    private final LoginController _controller = Controller.get(LoginController.class);

    /**
     * Held only so onDestroy can cancel a version check that is still running.
     */
    private GetVersionCode _getVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        final View view = findViewById(android.R.id.content);
        _init(view, _controller);
        // Observed with this activity as the owner. States other than COMPLETE and ERROR are
        // ignored, so the button stays disabled while a submit is pending.
        _controller.getState().observe(this, state -> {
            switch(state) {
                case COMPLETE:
                    _complete(view, _controller);
                    break;

                case ERROR:
                    _error(view, _controller);
                    break;

                default:
                    break;
            }

        });

        // The version check starts after the form is set up and does not hold up login.
        checkVersionUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.logScreenView("Login", this.getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background fetch, and a cancelled AsyncTask skips
        // onPostExecute, so no dialog is built for a destroyed activity.
        if (_getVersionCode != null) {
            _getVersionCode.cancel(true);
        }
        super.onDestroy();
    }

    private void _init(View view, LoginController controller) {
        // The orientation rule comes from the is_tablet boolean resource, so it follows the device
        // configuration.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // Allow landscape/portrait mode on tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            // Let the system choose the orientation on other devices
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Set up the login form.
        final ActionBar supportActionBar = getSupportActionBar();
        // Color.parseColor throws for unreadable color text.
        final int brandingColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());
        if(supportActionBar != null){
            supportActionBar.setBackgroundDrawable(new ColorDrawable(brandingColor));
            supportActionBar.setTitle("Log-In to Box Office");
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(brandingColor);
        }


        ImageView logoBrand = findViewById(R.id.ivLogoBrand);
        ImageView clientIdInfo = findViewById(R.id.clientIdInfo);
        TextView tvVersion = findViewById(R.id.tv_app_version);

        _etClientId = findViewById(R.id.clientid);
        _etUsername = findViewById(R.id.email);
        _etPassword = findViewById(R.id.password);
        _cbSaveUsername = findViewById(R.id.cb);
        _btnLogin = findViewById(R.id.email_sign_in_button);

        // A non-empty saved username ticks the checkbox, so the choice carries over, because
        // saveUsername is read from the box at submit time. An empty one leaves the box in its
        // layout state.
        final String username = Application.getInstance().getUser_2().username;
        this._etClientId.setText(Application.getInstance().getUser_2().instance_id);
        this._etUsername.setText(username);
        if(!username.isEmpty()) {
            this._cbSaveUsername.setChecked(true);
        }
        // The label is built from fixed values and reads "VERSION 3.9.0 (188)"; it does not use
        // the package info read in checkVersionUpdate.
        final String appVersion = String.format("VERSION %s (%s)", "3.9.0", 188);
        tvVersion.setText(appVersion);

        String logo = Application.getInstance().getUser_2().logo;
        if(!logo.isEmpty()) {
            Picasso.with(this)
                    .load(logo)
                    .fit().centerInside().into(logoBrand);
        } else {
            logoBrand.setImageResource(R.drawable.ic_hometown_logo_default);
            logoBrand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logoBrand.setAdjustViewBounds(true);
        }

        // The tooltip dialog is built on Application.getActivity(), not on this activity, and its
        // OK button only dismisses it.
        clientIdInfo.setOnClickListener(v -> new AlertDialog.Builder(Application.getActivity(), R.style.AlertDialogStyle)
                .setMessage(getString(R.string.tooltip_client_id))
                .setPositiveButton("OK", (DialogInterface.OnClickListener) (dialog, which) -> {
                    // Do nothing, but close the dialog
                })
                .create().show());

        // Done, or an enter key reported as IME_NULL, takes the same path as the button. The
        // action is consumed even when validation fails.
        _etPassword.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                if(_isValid()) {
                    _login();
                }
                return true;
            }
            return false;
        });

        _btnLogin.setOnClickListener(view1 -> {
            if(_isValid()) {
                _login();
            }
        });


    }

    /**
     * The button is disabled first, so repeated taps cannot send a second SUBMIT. Only the ERROR
     * state re-enables it, so after COMPLETE it stays disabled.
     */
    private void _login() {
        setBtnLogin(false);
        _controller.saveUsername = _cbSaveUsername.isChecked();
        _controller.add(Controller.ViewEvent.SUBMIT);
    }

    private void _complete(View view, LoginController controller) {
        // Starts the event list without finishing this activity, so back returns to the login
        // form.
        startActivity(new Intent(LoginActivity.this, EventListActivity.class));
    }

    private void _error(View view, LoginController controller) {
        setBtnLogin(true);
        Toast.makeText(this, controller.error, Toast.LENGTH_LONG).show();
    }

    /**
     * Every field is checked even after one fails, so all empty fields show their errors at once.
     * The texts are stored on the controller before the checks, even when they are invalid.
     * Whitespace-only text counts as filled, because TextUtils.isEmpty tests only for null or zero
     * length.
     */
    private boolean _isValid() {
        boolean valid = true;

        // Reset errors.
        _etClientId.setError(null);
        _etUsername.setError(null);
        _etPassword.setError(null);

        _controller.clientId = _etClientId.getText().toString();
        _controller.username = _etUsername.getText().toString();
        _controller.password = _etPassword.getText().toString();

        if (TextUtils.isEmpty(_controller.clientId)) {
            _etClientId.setError("This field is required.");
            valid = false;
        }

        if (TextUtils.isEmpty(_controller.username)) {
            _etUsername.setError("This field is required.");
            valid = false;
        }

        if(TextUtils.isEmpty(_controller.password)) {
            _etPassword.setError("This field is required.");
            valid = false;
        }

        return valid;
    }

    private void setBtnLogin(boolean btnEnable) {
        _btnLogin.setEnabled(btnEnable);
        // Enabled and disabled states differ in background color as well as in whether the button
        // responds.
        _btnLogin.setBackgroundColor(btnEnable?getResources().getColor(R.color.colorPrimaryDark) : getResources().getColor(R.color.darkSilver));
    }

    /**
     * Reads the installed versionName, keeps its first token and starts the store lookup; the
     * comparison runs later in onPostExecute, on the UI thread. If the package lookup fails, no
     * check is started.
     */
    private void checkVersionUpdate() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            // Only the first token is kept. Example: "3.9.0 beta" becomes "3.9.0".
            String[] split = currentVersion.split(" ");
            String finalCurrentVersion = split[0];

            // An anonymous subclass is used so onPostExecute can read finalCurrentVersion, which
            // must be effectively final to be captured.
            @SuppressLint("StaticFieldLeak") GetVersionCode getVersionCode = new GetVersionCode() {
                @Override
                protected void onPostExecute(String playStoreVersion) {
                    super.onPostExecute(playStoreVersion);
                    // A null result, from a failed fetch or no match, or an empty text skips the
                    // comparison, but the log line below still runs.
                    if (playStoreVersion != null && !playStoreVersion.isEmpty()) {
                        String[] splitPlayStoreVersion = playStoreVersion.split(" ");
                        playStoreVersion = splitPlayStoreVersion[0];

                        //check for the condition with current version
                        try {
                            // The dot-separated parts are compared one by one as numbers. Example:
                            // "3.9.0" is older than "3.10.1", so the dialog is shown.
                            if (compareVersions(finalCurrentVersion, playStoreVersion) < 0) {
                                showUpdateDialog();
                            }
                        } catch (NumberFormatException e) {
                            // The store page may show a non-numeric version text
                            e.printStackTrace();
                        }
                    }
                    Log.d("Version check", "Current version " + finalCurrentVersion + "playstore version " + playStoreVersion);
                }
            };
            getVersionCode.execute();
            _getVersionCode = getVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the store page with a 30-second timeout. Each element whose own text contains
     * "Current Version" is visited, and newVersion is overwritten with every sibling's text, so
     * the result is the last sibling of the last match. Null means the request failed or nothing
     * matched.
     */
    private class GetVersionCode extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            try {
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (document != null) {
                    Elements element = document.getElementsContainingOwnText("Current Version");
                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {
                            Elements siblings = ele.siblingElements();
                            for (Element sibling : siblings) {
                                newVersion = sibling.text();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newVersion;
        }
    }

    /**
     * Splits both strings on dots and compares the parts as integers, treating missing parts as 0.
     * For example, "3.9" against "3.9.0" gives 0, and "4.0" against "3.12.5" is positive at the
     * first part. A non-numeric part throws NumberFormatException, which the caller catches.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    /**
     * "Update" opens the app's store page through an ACTION_VIEW intent, and "Ignore" only closes
     * the dialog.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle("New Version Available");
        builder.setMessage("Please update in the Play Store now.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                    }
                }).setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }
}
