/*
 * Formats a byte count as a short size text in binary units, with one decimal that is dropped when
 * it is zero.
 */
package com.allalin.articlelibrary.kits;

import java.util.Locale;

public class TWXDiskUsageKit {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * 1536 gives "1.5 KB". Zero and less give "0 B".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        // The unit index is floor(log base 1024 of size), capped at TB; 1048576 gives index 2
        // (MB), and 2^50 would give 5 but is capped to 4, so it shows "1024 TB".
        int unit = Math.min(UNITS.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        // Locale.US keeps the decimal point as '.', which the replace needs: "1.0 MB" becomes "1
        // MB".
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, unit), UNITS[unit]).replace(".0 ", " ");
    }
}
