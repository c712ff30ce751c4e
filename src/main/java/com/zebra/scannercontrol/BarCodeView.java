package com.zebra.scannercontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a Code 39 barcode of the given content (digits, capitals and - . space $ / + %), framed by the
 * start/stop character, for a scanner to read from the screen.
 */
public class BarCodeView extends View {

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";
    /**
     * Nine elements per character, bar first, bars and spaces alternating; a set bit (from the top) is wide.
     */
    private static final int[] PATTERNS = {
            0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
            0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C,
            0x103, 0x043, 0x142, 0x013, 0x112, 0x052, 0x007, 0x106, 0x046, 0x016,
            0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8,
            0x0A2, 0x08A, 0x02A, 0x094};
    private static final int WIDE = 3;

    private final String content;
    private final Paint paint = new Paint();

    BarCodeView(Context context, String content) {
        super(context);
        for (int i = 0; i < content.length(); i++) {
            if (CHARS.indexOf(content.charAt(i)) < 0 || content.charAt(i) == '*') {
                throw new IllegalArgumentException("Code 39 cannot hold '" + content.charAt(i) + "'");
            }
        }
        this.content = content;
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String symbol = "*" + content + "*";
        int modules = symbol.length() * (6 + 3 * WIDE + 1);
        float unit = (float) getWidth() / modules;
        float x = 0;
        for (int c = 0; c < symbol.length(); c++) {
            int pattern = PATTERNS[CHARS.indexOf(symbol.charAt(c))];
            for (int e = 0; e < 9; e++) {
                float width = unit * (((pattern >> (8 - e)) & 1) == 1 ? WIDE : 1);
                if (e % 2 == 0) {
                    canvas.drawRect(x, 0, x + width, getHeight(), paint);
                }
                x += width;
            }
            x += unit;
        }
    }
}
