/*
 * Position, relative size and padding shared by the text, image and line layers.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXBaseLayer {

    private String position;
    /**
     * Stays 1 when the JSON has no relativeSize, since Gson keeps field initializers.
     */
    private double relativeSize = 1;
    private TWXInsets padding;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public double getRelativeSize() {
        return relativeSize;
    }

    public TWXInsets getPadding() {
        return padding;
    }
}
