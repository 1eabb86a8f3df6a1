/*
 * Parses loosely typed request strings, falling back to a default for missing values.
 */
package be.meldavex.dbw6000.utils;

import be.meldavex.utils.StringHelper;

/**
 * Lenient parsing of request values.
 */
public class Parse {

    private Parse() {
    }

    /**
     * @return true for "true", "on", "yes" or a non-zero number; the default when null or empty
     */
    public static boolean getBoolean(String s, boolean def) {
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        String v = s.trim();
        // The words match ignoring case; otherwise the trimmed text goes to StringHelper.parseInt
        // with 0 as the fallback argument, so " 2 " is true.
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes")
                || StringHelper.parseInt(v, 0) != 0;
    }
}
