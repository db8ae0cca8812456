/*
 * A hex color string with an alpha.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXColor {

    private String hex;
    /**
     * Stays 1.0 when the JSON has no alpha.
     */
    private Double alpha = 1.0;

    public String getHex() {
        return hex;
    }

    public Double getAlpha() {
        return alpha;
    }
}
