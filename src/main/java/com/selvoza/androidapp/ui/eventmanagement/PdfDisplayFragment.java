/*
 * Shows a PDF from a content Uri one page at a time as a bitmap in an ImageView, with
 * previous/next buttons, a "Page x of y" label, pinch zoom and drag panning. onCreateView opens
 * the Uri read-only through the content resolver, builds a PdfRenderer and renders page 0. The
 * button listeners move currentPageIndex and call renderPage, which closes the open page before
 * opening the next. The zoom factor set by ScaleListener is shared with the pan limits, so panning
 * is bounded by how far the scaled image overhangs its view. onDestroyView closes the open page
 * and the renderer.
 */
package com.selvoza.androidapp.ui.eventmanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.math.MathUtils;
import androidx.fragment.app.Fragment;

import com.selvoza.androidapp.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PdfDisplayFragment extends Fragment {
    /**
     * Null when the no-argument constructor is used; then no renderer is created and the button
     * and label visibility is left as the layout sets it.
     */
    private final Uri pdfUri;
    private ImageView pdfImageView;
    private LinearLayout llButtons;
    private TextView tvPagination;
    private Button nextButton, prevButton;

    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Zoom factor, kept between 1 and 3 by ScaleListener and read by getMaxTranslateX and
     * getMaxTranslateY.
     */
    private float mScaleFactor = 1.0f;
    private GestureDetector mGestureDetector;
    /**
     * Current pan offset in pixels, clamped by GestureListener to plus or minus the matching max
     * translate.
     */
    private float translateX = 0.0f;
    private float translateY = 0.0f;


    private PdfRenderer pdfRenderer;
    /**
     * PdfRenderer allows only one open page at a time, which is why renderPage closes this before
     * opening another.
     */
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor file;
    /**
     * Zero-based; renderPage reads this field for the button states and label, so callers update
     * it before calling.
     */
    private int currentPageIndex = 0;

    /**
     * The fragment manager recreates the page view through this constructor, with no PDF.
     */
    public PdfDisplayFragment() {
        this(null);
    }

    public PdfDisplayFragment(Uri pdfUri) {
        this.pdfUri = pdfUri;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_display, container, false);
        pdfImageView = view.findViewById(R.id.pdfImageView);
        llButtons = view.findViewById(R.id.ll_buttons);
        tvPagination = view.findViewById(R.id.tv_pagination);
        nextButton = view.findViewById(R.id.nextButton);
        prevButton = view.findViewById(R.id.prevButton);

        // Initialize the gesture detector
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        mGestureDetector = new GestureDetector(getContext(), new GestureListener());

// Set an OnTouchListener on the root view
        view.setOnTouchListener((v, event) -> {
            // Reports the touch as a click, as accessibility services expect of a view with a
            // touch listener.
            v.performClick();
            boolean scaleEvent = mScaleGestureDetector.onTouchEvent(event);
            // Both detectors are called before combining the results, so each sees every event;
            // writing them inline with || would skip the pan detector whenever scaling consumed
            // the event.
            boolean panEvent = mGestureDetector.onTouchEvent(event);
            return scaleEvent || panEvent;
        });

        if (pdfUri != null) {
            try {
                Context context = getContext();
                if (context == null) {
                    // A missing context is sent to the same catch as I/O errors, so the user gets
                    // the toast and the page controls are hidden.
                    throw new RuntimeException();
                }
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(pdfUri, "r");
                if (descriptor == null) {
                    throw new FileNotFoundException("File Not Found");
                }

                pdfRenderer = new PdfRenderer(descriptor);
                renderPage(currentPageIndex);
            } catch (IOException | RuntimeException e) {
                Toast.makeText(getContext(), "Error loading PDF file", Toast.LENGTH_SHORT).show();
                llButtons.setVisibility(View.GONE);
                tvPagination.setVisibility(View.GONE);
            }
        }

        nextButton.setOnClickListener(v -> {
            // With 5 pages the last index is 4; at 4 the click does nothing.
            if (currentPageIndex < pdfRenderer.getPageCount() - 1) {
                // Pre-increment updates the field before renderPage reads it for the enabled
                // states and the label.
                renderPage(++currentPageIndex);
            }
        });

        prevButton.setOnClickListener(v -> {
            if (currentPageIndex > 0) {
                renderPage(--currentPageIndex);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            closePdfRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closePdfRenderer() throws IOException {
        if (currentPage != null) {
            currentPage.close();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        if (file != null) {
            file.close();
        }
    }

    private void renderPage(int index) {
        // Does nothing when no renderer exists or the index is past the last page.
        if (pdfRenderer != null && pdfRenderer.getPageCount() > index) {
            if (currentPage != null) {
                currentPage.close();
            }
            currentPage = pdfRenderer.openPage(index);
            // The bitmap has one pixel per PDF point of the page's reported size.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            // Null clip and null transform render the whole page scaled to fill the bitmap.
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfImageView.setImageBitmap(bitmap);

            // Single-page documents hide the buttons entirely; otherwise Previous is disabled on
            // the first page and Next on the last.
            if (pdfRenderer.getPageCount() > 1) {
                llButtons.setVisibility(View.VISIBLE);
                prevButton.setEnabled(currentPageIndex > 0);
                nextButton.setEnabled(currentPageIndex < pdfRenderer.getPageCount() - 1);
            } else {
                llButtons.setVisibility(View.GONE);
            }

            // Shown one-based: index 0 of a 3-page document reads "Page 1 of 3".
            tvPagination.setText(String.format("Page %s of %s", currentPageIndex + 1, pdfRenderer.getPageCount()));

        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            // Scale factors multiply across gesture steps, for example 1.5 times 2.4 gives 3.6,
            // which the next line clamps to 3.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));

            // Scaling is around the view's pivot, its centre unless set elsewhere.
            pdfImageView.setScaleX(mScaleFactor);
            pdfImageView.setScaleY(mScaleFactor);
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
            // The detector reports distance as previous position minus current, so subtracting
            // moves the image with the finger.
            translateX -= distanceX;
            translateY -= distanceY;

            // Don't let the object move out of view
            translateX = MathUtils.clamp(translateX, -getMaxTranslateX(), getMaxTranslateX());
            translateY = MathUtils.clamp(translateY, -getMaxTranslateY(), getMaxTranslateY());

            pdfImageView.setTranslationX(translateX);
            pdfImageView.setTranslationY(translateY);
            return true;
        }
    }

    /**
     * Half the extra width the zoom adds: a 400-pixel view at scale 1.5 gives (600 - 400) / 2 =
     * 100, so X translation stays within -100..100; at scale 1 it is 0 and no horizontal pan is
     * possible.
     */
    private float getMaxTranslateX() {
        return (pdfImageView.getWidth() * mScaleFactor - pdfImageView.getWidth()) / 2;
    }

    private float getMaxTranslateY() {
        return (pdfImageView.getHeight() * mScaleFactor - pdfImageView.getHeight()) / 2;
    }

}
