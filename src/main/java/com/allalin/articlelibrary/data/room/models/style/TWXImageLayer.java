/*
 * An image layer: the image reference, a background color and a content mode, plus the base
 * layer's position, size and padding.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXImageLayer extends TWXBaseLayer {

    private String image;
    private TWXColor backgroundColor;
    private String contentMode;

    public String getImage() {
        return image;
    }

    public TWXColor getBackgroundColor() {
        return backgroundColor;
    }

    public String getContentMode() {
        return contentMode;
    }
}
