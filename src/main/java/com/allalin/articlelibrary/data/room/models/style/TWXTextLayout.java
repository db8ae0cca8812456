/*
 * Layout of one text line: centering flags, padding, margins and a line limit.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXTextLayout {

    private boolean centerVertically;
    private boolean centerHorizontally;
    private TWXInsets padding;
    private TWXInsets margins;
    /**
     * An Integer, so an absent limit is null; the two centering flags default to false.
     */
    private Integer numberOfLines;

    public boolean getCenterVertically() {
        return centerVertically;
    }

    public boolean getCenterHorizontally() {
        return centerHorizontally;
    }

    public TWXInsets getPadding() {
        return padding;
    }

    public TWXInsets getMargins() {
        return margins;
    }

    public Integer getNumberOfLines() {
        return numberOfLines;
    }
}
