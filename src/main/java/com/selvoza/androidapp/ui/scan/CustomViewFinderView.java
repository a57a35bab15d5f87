package com.selvoza.androidapp.ui.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * A square viewfinder that also works out a label position below the framing rectangle. While
 * scanning offline its border is drawn in OFFLINE_BORDER_COLOR, so the mode shows in the frame.
 */
public class CustomViewFinderView extends ViewFinderView {
    public static final String TRADE_MARK_TEXT = "ZXing";
    public static final int TRADE_MARK_TEXT_SIZE_SP = 40;
    public static final int OFFLINE_BORDER_COLOR = Color.rgb(255, 152, 0);
    public final Paint PAINT = new Paint();

    public CustomViewFinderView(Context context) {
        super(context);
        init();
    }

    public CustomViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomViewFinderView(Context context, boolean offline) {
        super(context);
        init();
        if (offline) {
            setBorderColor(OFFLINE_BORDER_COLOR);
        }
    }

    private void init() {
        PAINT.setColor(Color.WHITE);
        PAINT.setAntiAlias(true);
        // Converts 40 sp to pixels using the display's font scale. For example, at a scaled
        // density of 3.0 the text size is 120 px.
        float textPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                TRADE_MARK_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        PAINT.setTextSize(textPixelSize);

        setSquareViewFinder(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTradeMark(canvas);
    }

    private void drawTradeMark(Canvas canvas) {
        //
        // no label on the scanner: the position is computed but nothing is drawn
        //
        Rect framingRect = getFramingRect();
        float tradeMarkTop;
        float tradeMarkLeft;
        if (framingRect != null) {
            // The label position sits one text height plus 10 px below the frame. Without a
            // frame, it falls back to the same distance above the canvas bottom, 10 px from
            // the left.
            tradeMarkTop = framingRect.bottom + PAINT.getTextSize() + 10;
            tradeMarkLeft = framingRect.left;
        } else {
            tradeMarkTop = canvas.getHeight() - PAINT.getTextSize() - 10;
            tradeMarkLeft = 10;
        }
    }
}
