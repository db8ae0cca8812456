/*
 * How one item is drawn: a background color and lists of text, image, line and status layers,
 * parsed by Gson and stored as JSON in the collections table.
 */
package com.allalin.articlelibrary.data.room.models;

import com.allalin.articlelibrary.data.room.models.style.TWXColor;
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer;
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer;
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer;

import java.util.List;

public class TWXItemStyle {

    public TWXColor backgroundColor;
    public List<TWXTextLayer> textLayers;
    public List<TWXImageLayer> imageLayers;
    public List<TWXLineLayer> lineLayers;
    /**
     * Status layers reuse the text layer type. Any list is null when the JSON leaves it out.
     */
    public List<TWXTextLayer> statusLayers;

    public TWXColor getBackgroundColor() {
        return backgroundColor;
    }

    public List<TWXTextLayer> getTextLayers() {
        return textLayers;
    }

    public List<TWXImageLayer> getImageLayers() {
        return imageLayers;
    }

    public List<TWXLineLayer> getLineLayers() {
        return lineLayers;
    }

    public List<TWXTextLayer> getStatusLayers() {
        return statusLayers;
    }
}
