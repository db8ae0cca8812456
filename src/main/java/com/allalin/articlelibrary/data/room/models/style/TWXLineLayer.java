/*
 * A line layer: its width, where the line sits and its color, on top of the base layer's position,
 * size and padding.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXLineLayer extends TWXBaseLayer {

    private Double lineWidth;
    private String linePosition;
    private TWXColor lineColor;

    public Double getLineWidth() {
        return lineWidth;
    }

    public String getLinePosition() {
        return linePosition;
    }

    public TWXColor getLineColor() {
        return lineColor;
    }
}
