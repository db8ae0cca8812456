/*
 * A text layer: the lines of text it holds and its background color, plus the base layer's fields.
 */
package com.allalin.articlelibrary.data.room.models.style;

import java.util.List;

public class TWXTextLayer extends TWXBaseLayer {

    private List<TWXTextLine> textLines;
    private TWXColor backgroundColor;

    public List<TWXTextLine> getTextLines() {
        return textLines;
    }

    public TWXColor getBackgroundColor() {
        return backgroundColor;
    }
}
