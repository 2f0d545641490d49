/*
 * Decides whether an installed dotted version is older than a required minimum.
 */
package net.ralleria.roularta.rmgmagazine.utils;

public class VersioningUtils {
    /** Compares dotted versions part by part; a missing part counts as 0. */
    public static boolean needsUpdate(String currentVersion, String minimumVersion) {
        String[] current = currentVersion.split("\\.");
        String[] minimum = minimumVersion.split("\\.");
        for (int i = 0; i < Math.max(current.length, minimum.length); i++) {
            // For example, "2.10" against "2.9" gives 10 > 9, so false, while "1.2" against
            // "1.2.1" gives 0 < 1, so true. A non-numeric part throws NumberFormatException.
            int c = i < current.length ? Integer.parseInt(current[i].trim()) : 0;
            int m = i < minimum.length ? Integer.parseInt(minimum[i].trim()) : 0;
            if (c != m) return c < m;
        }
        return false;
    }
}
