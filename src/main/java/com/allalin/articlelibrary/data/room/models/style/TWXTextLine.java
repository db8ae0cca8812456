/*
 * One line of text with its layout and its style; either is null when the JSON omits it.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXTextLine {

    private String text;
    private TWXTextLayout layout;
    private TWXTextStyle style;

    public String getText() {
        return text;
    }

    public TWXTextLayout getLayout() {
        return layout;
    }

    public TWXTextStyle getStyle() {
        return style;
    }
}
