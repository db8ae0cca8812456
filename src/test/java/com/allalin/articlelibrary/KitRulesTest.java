/*
 * Pins down three small helpers: colour parsing with an alpha factor and a fallback, text-library
 * token substitution with separator trimming, and readable file sizes.
 */
package com.allalin.articlelibrary;

import static org.junit.Assert.assertEquals;

import com.allalin.articlelibrary.kits.TWXColorKit;
import com.allalin.articlelibrary.kits.TWXDiskUsageKit;
import com.allalin.articlelibrary.util.categories.TWXString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KitRulesTest {

    @Test
    public void colorsAreReadWithTheirAlphaOrFallBack() {
        // An alpha of 0.5 gives the top byte 0x80, that is 128 from 127.5.
        assertEquals(0x80FF0000, TWXColorKit.parseColor("#FF0000", 7, 0.5));
        // The leading # is optional, and alpha 0 clears the top byte entirely.
        assertEquals(0x0000FF00, TWXColorKit.parseColor("00FF00", 7, 0));
        // Text that is not a colour, and null, both return the fallback 7 as it is, with no alpha
        // applied.
        assertEquals(7, TWXColorKit.parseColor("not a colour", 7, 1));
        assertEquals(7, TWXColorKit.parseColor(null, 7, 1));
        assertEquals(0xFF123456, TWXColorKit.parseColor("#123456"));
    }

    @Test
    public void textLibraryTokensAreReplacedAndOthersKept() {
        assertEquals("Travel: {icon-download-status}",
                TWXString.remapString("{category}: {icon-download-status}", Collections.singletonMap("category", "Travel")));
        // The replacement is taken literally, so "$" and "\" are not read as group references.
        assertEquals("$1 \\ off", TWXString.remapString("{price} off", Collections.singletonMap("price", "$1 \\")));
        assertEquals(null, TWXString.remapString(null, Collections.emptyMap()));
        assertEquals("3", TWXString.trimStringByString("/3", "/"));
        // Every leading and trailing separator is removed; inner ones stay.
        assertEquals("a/b", TWXString.trimStringByString("//a/b/", "/"));
    }

    @Test
    public void sizesAreReadable() {
        assertEquals("0 B", TWXDiskUsageKit.readableFileSize(0));
        assertEquals("1000 B", TWXDiskUsageKit.readableFileSize(1000));
        // Sizes step by 1024: 1000 stays in bytes, 1536 is 1.5 KB, and a whole number drops its
        // ".0".
        assertEquals("1.5 KB", TWXDiskUsageKit.readableFileSize(1536));
        assertEquals("2 MB", TWXDiskUsageKit.readableFileSize(2 * 1024 * 1024));
    }
}
