/*
 * A font by id with an optional size; either may be null.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXFont {

    private String id;
    private Double size;

    public String getId() {
        return id;
    }

    public Double getSize() {
        return size;
    }
}
