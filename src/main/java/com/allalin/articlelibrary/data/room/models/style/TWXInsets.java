/*
 * Four edge distances; each is a Double, so a side missing from the JSON reads as null, not zero.
 */
package com.allalin.articlelibrary.data.room.models.style;

public class TWXInsets {

    private Double left;
    private Double right;
    private Double top;
    private Double bottom;

    public Double getLeft() {
        return left;
    }

    public Double getRight() {
        return right;
    }

    public Double getTop() {
        return top;
    }

    public Double getBottom() {
        return bottom;
    }
}
