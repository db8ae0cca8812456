package com.allalin.articlelibrary.kits;

import android.content.res.ColorStateList;
import android.graphics.Color;

import java.util.Random;

public class TWXColorKit {

    private static final Random RANDOM = new Random();

    /**
     * Reads "#rrggbb", "#aarrggbb" or the same without "#". Anything else gives black.
     */
    public static int parseColor(String hex) {
        // Alpha 1, so any alpha in the hex is replaced by full opacity.
        return parseColor(hex, Color.BLACK, 1);
    }

    /**
     * The alpha (0 to 1) replaces the color's own. A null or unreadable hex gives the fallback.
     */
    public static int parseColor(String hex, int fallback, double alpha) {
        if (hex == null) {
            return fallback;
        }
        try {
            // Color.parseColor needs the "#", so it is added when missing.
            int color = Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
            // Keeps the RGB and sets alpha from the clamped value: 0.5 gives 128 (0x80), and a
            // value above 1 counts as 1.
            return (color & 0x00FFFFFF) | ((int) Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public static ColorStateList setButtonColorTint(int normal, int pressed, int disabled) {
        // The first matching state wins, so disabled is checked before pressed, and the empty set
        // last catches the rest.
        return new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[]{disabled, pressed, normal});
    }

    public static int randomColor() {
        // Full alpha with one of the 16777216 RGB values.
        return 0xFF000000 | RANDOM.nextInt(0x1000000);
    }
}
