/*
 * Visual style of one text line: transform, colors, border, font, alignment and line height, as
 * read from JSON.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXTextStyle {

    private String textTransform;
    private TWXColor backgroundColor;
    private TWXColor borderColor;
    /**
     * A Double, so an absent width is null, not zero.
     */
    private Double borderWidth;
    /**
     * Each side's border is switched on by its own flag; all default to false.
     */
    private boolean hasLeftBorder;
    private boolean hasRightBorder;
    private boolean hasTopBorder;
    private boolean hasBottomBorder;
    private TWXColor textColor;
    private TWXFont font;
    private String textAlignment;
    /**
     * Stays 1 when the JSON has no value, unlike the Double fields, which read as null.
     */
    private double lineHeightMultiple = 1;

    public String getTextTransform() {
        return textTransform;
    }

    public TWXColor getBackgroundColor() {
        return backgroundColor;
    }

    public TWXColor getBorderColor() {
        return borderColor;
    }

    public Double getBorderWidth() {
        return borderWidth;
    }

    public boolean isHasLeftBorder() {
        return hasLeftBorder;
    }

    public boolean isHasRightBorder() {
        return hasRightBorder;
    }

    public boolean isHasTopBorder() {
        return hasTopBorder;
    }

    public boolean isHasBottomBorder() {
        return hasBottomBorder;
    }

    public TWXColor getTextColor() {
        return textColor;
    }

    public TWXFont getFont() {
        return font;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public double getLineHeightMultiple() {
        return lineHeightMultiple;
    }
}
