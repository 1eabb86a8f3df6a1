/*
 * Maps between the DBM6000 numeric language codes and Java locales by scanning the four constants,
 * with English as the default.
 */
package be.meldavex.dbw6000.dbm;

import java.util.Locale;

/**
 * Language codes stored by the DBM6000 server (OperLng column) and their locales.
 * An unknown code or locale falls back to English.
 */
public enum DBM_LNG {
    ENGLISH(0, Locale.ENGLISH),
    FRENCH(1, Locale.FRENCH),
    /**
     * Locale has no Dutch constant, so this locale is built from the language code "nl".
     */
    DUTCH(2, new Locale("nl")),
    GERMAN(3, Locale.GERMAN);

    final int dbmValue;
    final Locale locale;

    DBM_LNG(int dbmValue, Locale locale) {
        this.dbmValue = dbmValue;
        this.locale = locale;
    }

    /**
     * Only the language of the locale counts: fr_BE gives the French code.
     */
    public static int getDbmValue(Locale locale) {
        if (locale != null) {
            for (DBM_LNG l : values()) {
                // Only the language is compared, so a null locale or "es" gives 0, the English
                // code.
                if (l.locale.getLanguage().equals(locale.getLanguage())) return l.dbmValue;
            }
        }
        return ENGLISH.dbmValue;
    }

    public static Locale getLocale(int dbmValue) {
        for (DBM_LNG l : values()) {
            if (l.dbmValue == dbmValue) return l.locale;
        }
        // An unknown code such as 7 gives Locale.ENGLISH.
        return ENGLISH.locale;
    }
}
