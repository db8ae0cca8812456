/*
 * Room type converters that store maps, string lists, font lists and the two style objects as JSON
 * text columns through one shared Gson, and parse them back when rows are read. Each from method
 * must stay symmetric with its matching to method.
 */
package com.allalin.articlelibrary.data.room;

import androidx.room.TypeConverter;

import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;
import com.allalin.articlelibrary.data.room.models.TWXCustomFont;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Nested values are stored as JSON text.
 */
public class TWXConverters {

    /**
     * Gson is thread-safe, so one instance serves every conversion.
     */
    private static final Gson GSON = new Gson();

    @TypeConverter
    public static String fromMap(Map<String, String> value) {
        return GSON.toJson(value);
    }

    @TypeConverter
    public static Map<String, String> toMap(String value) {
        // The TypeToken keeps the generic type that erasure would drop; a null value is stored as
        // the text null and reads back as null.
        return GSON.fromJson(value, new TypeToken<Map<String, String>>() { }.getType());
    }

    @TypeConverter
    public static String fromStrings(List<String> value) {
        return GSON.toJson(value);
    }

    @TypeConverter
    public static List<String> toStrings(String value) {
        return GSON.fromJson(value, new TypeToken<List<String>>() { }.getType());
    }

    @TypeConverter
    public static String fromFonts(List<TWXCustomFont> value) {
        return GSON.toJson(value);
    }

    @TypeConverter
    public static List<TWXCustomFont> toFonts(String value) {
        // Without the full list type Gson would build maps instead of TWXCustomFont objects.
        return GSON.fromJson(value, new TypeToken<List<TWXCustomFont>>() { }.getType());
    }

    @TypeConverter
    public static String fromItemStyle(TWXItemStyle value) {
        return GSON.toJson(value);
    }

    @TypeConverter
    public static TWXItemStyle toItemStyle(String value) {
        return GSON.fromJson(value, TWXItemStyle.class);
    }

    @TypeConverter
    public static String fromCollectionStyle(TWXCollectionStyle value) {
        return GSON.toJson(value);
    }

    @TypeConverter
    public static TWXCollectionStyle toCollectionStyle(String value) {
        return GSON.fromJson(value, TWXCollectionStyle.class);
    }
}
