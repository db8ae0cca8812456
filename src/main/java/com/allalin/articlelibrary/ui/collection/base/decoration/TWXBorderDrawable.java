/*
 * Fills its bounds with one colour, then paints strips of the border colour along each enabled
 * side, on top of the fill and all of the same width. The per-side width getters give that width
 * or 0, for callers to turn into padding. The inner-border flag is only stored here; draw does not
 * read it.
 */
package com.allalin.articlelibrary.ui.collection.base.decoration;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A fill with a border of one width on the chosen sides. An inner border is drawn over the
 * content's edge and so adds no padding.
 */
public class TWXBorderDrawable extends Drawable {

    private final Paint paint = new Paint();
    private final int backgroundColor;
    private final int borderColor;
    private final int width;
    private final boolean left;
    private final boolean right;
    private final boolean top;
    private final boolean bottom;
    /**
     * Not set by the constructor, so it starts false until setInnerBorder is called.
     */
    private boolean innerBorder;

    public TWXBorderDrawable(int backgroundColor, int borderColor, int width, boolean left, boolean right, boolean top, boolean bottom) {
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.width = width;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill is drawn first so the strips cover it. Where two strips meet, the corner is
        // painted twice.
        Rect b = getBounds();
        paint.setColor(backgroundColor);
        canvas.drawRect(b, paint);
        paint.setColor(borderColor);
        // Bounds 0..100 with width 4 give a left strip from x 0 to 4 and a right strip from 96 to
        // 100.
        if (left) canvas.drawRect(b.left, b.top, b.left + width, b.bottom, paint);
        if (right) canvas.drawRect(b.right - width, b.top, b.right, b.bottom, paint);
        if (top) canvas.drawRect(b.left, b.top, b.right, b.top + width, paint);
        if (bottom) canvas.drawRect(b.left, b.bottom - width, b.right, b.bottom, paint);
    }

    public boolean isInnerBorder() {
        return innerBorder;
    }

    public void setInnerBorder(boolean innerBorder) {
        this.innerBorder = innerBorder;
    }

    public int getLeftBorderWidth() {
        return left ? width : 0;
    }

    public int getTopBorderWidth() {
        return top ? width : 0;
    }

    public int getRightBorderWidth() {
        return right ? width : 0;
    }

    public int getBottomBorderWidth() {
        return bottom ? width : 0;
    }

    /**
     * Alpha and colour filter go on the one paint, so they apply to fill and border alike.
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
