/*
 * Hands out per-thread Calendar and SimpleDateFormat objects, so callers can read today's date and
 * format dates without sharing mutable objects across threads. getCurrent resets the calling
 * thread's single Calendar to now, and the getCurrent* readers take their fields from it. Date
 * formats are cached by language and compactness in a concurrent map of ThreadLocals, and
 * DateRange.getFormat supplies their patterns.
 */
package be.meldavex.utils.data;

import be.meldavex.dbw6000.utils.Language;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

public class DateHelper {
    
    /**
     * Each thread gets one Calendar, which every getCurrent call on that thread reuses.
     */
    private static ThreadLocal<Calendar> CALENDAR = new ThreadLocal<Calendar>() {
        @Override
        protected Calendar initialValue() {
            return Calendar.getInstance();
        }
    };
    
    private static ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>> DFS = new ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>>(8);
    
    /**
     * Returns the thread's shared Calendar, so the next call on the same thread resets a Calendar
     * that a caller still holds.
     */
    public static Calendar getCurrent() {
        Calendar c = CALENDAR.get();
        c.setTimeInMillis(System.currentTimeMillis());
        return c;
    }
    
    public static int getCurrentYear() {
        return getCurrent().get(Calendar.YEAR);
    }
    
    public static int getCurrentMonth() {
        return getCurrent().get(Calendar.MONTH);
    }
    
    public static int getCurrentDate() {
        return getCurrent().get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Reads all three fields from one snapshot, so the values agree even across midnight; the
     * month is zero-based.
     */
    public static int[] getCurrentYearMonthDate() {
        Calendar c = getCurrent();
        return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) };
    }
    
    public static SimpleDateFormat getSimpleDateFormat(final String lang, final boolean compact) {
        // The key is '-' for compact or '+' for full, followed by the language, e.g. "-fr".
        String key = new StringBuilder(lang.length() + 1).append(compact ? '-' : '+').append(lang).toString();
        ThreadLocal<SimpleDateFormat> df = DFS.get(key);
        if (df == null) {
            df = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(DateRange.getFormat(lang, compact));
                }
            };
            // If another thread stored a ThreadLocal for this key first, its entry is used, so
            // each key keeps a single one.
            ThreadLocal<SimpleDateFormat> prev = DFS.putIfAbsent(key, df);
            if (prev != null) df = prev;
        }
        return df.get();
    }
    
    public static SimpleDateFormat getSimpleDateFormat(boolean compact) {
        return getSimpleDateFormat(new Language().getLocale().getLanguage(), compact);
    }
    
}
