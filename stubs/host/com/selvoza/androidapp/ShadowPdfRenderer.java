package com.selvoza.androidapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PDF renderer (test sources, not the app): Robolectric can't run
 * android.graphics.pdf.PdfRenderer, which needs the platform's PDF library. This shadow reads the
 * page count (its /Type/Page objects) and the page size (/MediaBox) from the file and renders
 * plain white pages. It has only the members PdfDisplayFragment calls. Registered for the start
 * and the tests in src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer _real;
    private String _pdf;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Like the renderer, it takes the descriptor and closes it.
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            _pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!_pdf.startsWith("%PDF-")) throw new IOException("not a PDF file");
    }

    @Implementation
    protected int getPageCount() {
        return (int) Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(_pdf).results().count();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, _real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() { }

    /** A page of the size the file's MediaBox gives. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int _width, _height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*]")
                    .matcher(((ShadowPdfRenderer) Shadow.extract(renderer))._pdf);
            box.find();
            _width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
            _height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
        }

        @Implementation
        protected int getWidth() { return _width; }

        @Implementation
        protected int getHeight() { return _height; }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() { }
    }
}
