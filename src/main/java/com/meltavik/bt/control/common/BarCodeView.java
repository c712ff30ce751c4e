/*
 * Draws the module flags of a GenerateBarcode128B as filled black rectangles. onMeasure asks for
 * three pixels per module plus the quiet zones in width, and for the bar height plus two text
 * lines in height. onDraw then fits the module width to the size the view actually got, so a wider
 * view gets wider bars.
 */
package com.meltavik.bt.control.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shows a Code 128 barcode with its text under the bars, on white with a quiet zone of ten
 * modules on each side.
 */
public class BarCodeView extends View {

    private static final int QUIET_MODULES = 10;
    private static final int MODULE_PX = 3;
    private static final int BAR_HEIGHT_PX = 160;
    private static final int TEXT_SIZE_PX = 32;

    private final GenerateBarcode128B barcode;
    private final Paint paint = new Paint();

    public BarCodeView(Context context, GenerateBarcode128B barcode) {
        super(context);
        this.barcode = barcode;
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE_PX);
        paint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 100 modules ask for (100 + 20) * 3 = 360 px of width and 160 + 2 * 32 = 224
        // px of height; resolveSize may give less or more.
        int width = (barcode.getModules().length + 2 * QUIET_MODULES) * MODULE_PX;
        int height = BAR_HEIGHT_PX + 2 * TEXT_SIZE_PX;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean[] modules = barcode.getModules();
        // Whole pixels per module, so every bar has the same width; the code is centred.
        int module = Math.max(1, getWidth() / (modules.length + 2 * QUIET_MODULES));
        int left = (getWidth() - modules.length * module) / 2;
        int barHeight = Math.max(1, getHeight() - 2 * TEXT_SIZE_PX);
        int start = -1;
        // The loop runs one step past the end, so a bar that reaches the last module is still
        // closed and drawn. Each run of adjacent true modules becomes a single rectangle.
        for (int i = 0; i <= modules.length; i++) {
            boolean bar = i < modules.length && modules[i];
            if (bar && start < 0) {
                start = i;
            } else if (!bar && start >= 0) {
                canvas.drawRect(left + start * module, 0, left + i * module, barHeight, paint);
                start = -1;
            }
        }
        canvas.drawText(barcode.getText(), getWidth() / 2f, barHeight + TEXT_SIZE_PX * 1.25f, paint);
    }
}
