/*
 * A pair of color strings for a collection, stored as JSON in the collections table and passed
 * between screens as a Parcelable.
 */
package com.allalin.articlelibrary.data.room.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TWXCollectionStyle implements Parcelable {

    public String textColor;
    public String backgroundColor;

    public String getTextColor() {
        return textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int describeContents() {
        // Zero, since the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the strings back in this same order, so both sides must change
        // together.
        dest.writeString(textColor);
        dest.writeString(backgroundColor);
    }

    public static final Creator<TWXCollectionStyle> CREATOR = new Creator<TWXCollectionStyle>() {
        @Override
        public TWXCollectionStyle createFromParcel(Parcel in) {
            TWXCollectionStyle style = new TWXCollectionStyle();
            style.textColor = in.readString();
            style.backgroundColor = in.readString();
            return style;
        }

        @Override
        public TWXCollectionStyle[] newArray(int size) {
            return new TWXCollectionStyle[size];
        }
    };
}
