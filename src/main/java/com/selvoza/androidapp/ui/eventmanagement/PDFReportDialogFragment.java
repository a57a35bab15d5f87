/*
 * Shows a PDF given as a stream in a dialog and lets the user share it. When the view is created,
 * _getUri copies the stream to a file in the app's files directory on a worker thread. The dialog
 * blocks on that work to get a FileProvider content Uri, which goes both to a child
 * PdfDisplayFragment and to the toolbar's share action. Each time the dialog resumes,
 * _setDialogPosition sizes the window: inset and centered below the action bar on tablets, full
 * screen on phones.
 */
package com.selvoza.androidapp.ui.eventmanagement;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.shared.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PDFReportDialogFragment extends DialogFragment {

    /**
     * Read once and closed by _getUri.
     */
    private InputStream _inputStream;
    private String _fileName;

    /**
     * The fragment manager recreates the dialog through this constructor. The stream is gone then,
     * so the recreated dialog closes itself in onCreate.
     */
    public PDFReportDialogFragment() {}

    public PDFReportDialogFragment(InputStream inputStream, String fileName) {
        _inputStream = inputStream;
        _fileName = fileName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_inputStream == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pdf_report, container, false);

        Toolbar tb = root.findViewById(R.id.toolbar);
        tb.inflateMenu(R.menu.fragment_share);
        // The toolbar takes the organization's color string, which Color.parseColor expects in a
        // form such as #RRGGBB.
        tb.setBackgroundColor(Color.parseColor(Application.getInstance().getUser_2().color));

        tb.setNavigationIcon(R.drawable.ic_close_24);
        tb.setNavigationOnClickListener(view -> dismiss());

        try {
            // get() blocks the main thread until the copy ends. An IO or FileProvider error on the
            // worker arrives here wrapped in ExecutionException.
            final Uri uri = _getUri().get();
            PdfDisplayFragment pdfFragment = new PdfDisplayFragment(uri);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, pdfFragment).commit();

            // The share action is attached only after a successful load, so after an error the
            // menu item does nothing.
            tb.setOnMenuItemClickListener((item -> {
                _share(uri);
                return true;
            }));
        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            // After this toast the dialog stays open with only its toolbar and an empty container.
            Toast.makeText(getContext(), "Error loading PDF file", Toast.LENGTH_SHORT).show();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing runs in onResume, when the dialog's window exists, and runs again each time the
        // dialog returns to the foreground.
        _setDialogPosition();
    }

    /***
     * Write the InputStream to a file in the files directory.
     * @return Future<Uri> with the content Uri of the written PDF file.
     */
    private Future<Uri> _getUri() {
        // A new single-thread executor is created on each call.
        return Executors.newSingleThreadExecutor().submit(() -> {
            File file = createFileInFilesDir(_fileName);
            // Try-with-resources closes the caller's stream as well as the file, even when the
            // copy fails.
            try (InputStream inputStream = _inputStream;
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buf = new byte[4096];
                int len;

                // read returns -1 at the end of the stream. Only the len bytes read are written,
                // so a final read of 1000 bytes writes 1000, not 4096.
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
            }

            // The authority is the package name plus .provider and must match a FileProvider
            // declared in the manifest, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

            return uri;
        });
    }

    /**
     * Open a chooser to share the PDF file.
     * @param uri Uri of the pdf file
     */
    private void _share(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This flag gives the receiving app read access to the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(uri, "application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(intent, "Sharing PDF"));
    }

    private File createFileInFilesDir(String fileName) throws IOException {
        // An existing file with the same name is deleted first, so opening a report again replaces
        // the earlier copy. A failed delete or create throws IOException, which reaches the caller
        // as ExecutionException.
        File file = new File(getActivity().getFilesDir().getPath() + "/" + fileName);
        if (file.exists()) {
            if (!file.delete()) {
                throw new IOException();
            }
        }

        if (!file.createNewFile()) {
            throw new IOException();
        }

        return file;
    }

    /**
     * Set the dialog position and dimension
     */
    private void _setDialogPosition() {
        /*
         * Need to consider the height of the toolbar (ActionBar).
         */
        int toolbarHeight = ((MainActivity)getActivity()).getSupportActionBar()
                .getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Window window = getActivity().getWindow();
        Rect rectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        /*
         * rectangle.top holds the status bar height.
         *
         * 200 pixels are left as a border around the dialog
         * (100 on each side).
         */
        int height = metrics.heightPixels - toolbarHeight - rectangle.top - 200;
        // Example: a 1600 x 2560 screen with a 112 px action bar and a 48 px status bar gives a
        // 1400 x 2200 dialog on tablets, since 2560 - 112 - 48 - 200 = 2200.
        int width = metrics.widthPixels - 200;

        /*
         * The dialog is rendered differently on phones and tablets:
         * centered with a border on tablets, full screen on phones.
         */
        if (getResources().getBoolean(R.bool.is_tablet)) {
            Window dialogWindow = getDialog().getWindow();
            dialogWindow.setGravity(Gravity.CENTER);

            WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
            // With CENTER gravity, y offsets the window from the center, here pushing it down by
            // the action bar's height.
            windowParams.y = toolbarHeight;

                /*
                 * Transparent window background.
                 */
            getDialog().getWindow().setBackgroundDrawable(new
                    ColorDrawable(0));
            dialogWindow.setAttributes(windowParams);
            getDialog().getWindow().setLayout(width, height);
        }
        else
        {
            // Phones get a full-screen dialog regardless of the sizes computed above.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
