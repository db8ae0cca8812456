/*
 * Turns density-independent sizes into whole screen pixels for the running device.
 */
package com.allalin.articlelibrary.kits;

import android.content.Context;

public class TWXPixelKit {

    /**
     * Density-independent pixels to screen pixels, rounded.
     */
    public static int scaledPixel(float dp, Context context) {
        // At density 1.5, 3 dp is 4.5 pixels, which Math.round makes 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
