/*
 * Models a date interval whose ends may be null, and converts it to and from "start - end" text
 * using the current language's date pattern. getFormat supplies the patterns, and DateHelper also
 * uses it to build its cached formatters. parse and toString both use the four-digit-year form.
 * The static Calendar helpers set a calendar to midnight of a given day.
 */
package be.meldavex.utils.data;

import be.meldavex.dbw6000.utils.Language;
import be.meldavex.utils.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateRange {

    public static final String SEP = " - ";

    public Date start;
    public Date end;

    public static DateRange parse(String value) {
        if (value != null) {
            int index = value.indexOf(SEP);
            // The separator must follow at least one character; for nl, "01-02-2020 - 05-02-2020"
            // splits at the spaced separator, not at the plain dashes.
            if (index > 0) {
                String startText = StringHelper.getStringTrimOrNull(value.substring(0, index));
                String endText = StringHelper.getStringTrimOrNull(value.substring(index + SEP.length()));
                if (startText != null && endText != null) {
                    SimpleDateFormat df = DateHelper.getSimpleDateFormat(false);
                    try {
                        Date startDate = df.parse(startText);
                        Date endDate = df.parse(endText);
                        return new DateRange(startDate, endDate);
                    } catch (ParseException ex) {
                        // If either side fails to parse, the whole result is null instead of a
                        // half-open range.
                        return null;
                    }
                }
            }
        }
        return null;
    }
    
    public static String getFormat(String lang, boolean compact) {
        String y = compact ? "yy" : "yyyy";
        switch (lang) {
            // Languages other than these three fall back to month-first; compact swaps yyyy for
            // yy, so fr gives "dd/MM/yy".
            case "fr": return "dd/MM/" + y;
            case "nl": return "dd-MM-" + y;
            case "de": return "dd.MM." + y;
        }
        return "MM/dd/" + y;
    }
    
    public static String getFormat(boolean compact) {
        return getFormat(new Language().getLocale().getLanguage(), compact);
    }
    
    /**
     * Resets the time of day to 00:00:00.000.
     */
    public static void clearDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
    
    /**
     * mm is the zero-based Calendar month, so March is 2; the time of day is cleared first.
     */
    public static void setDate(Calendar c, int jj, int mm, int yyyy) {
        clearDay(c);
        c.set(Calendar.DAY_OF_MONTH, jj);
        c.set(Calendar.MONTH, mm);
        c.set(Calendar.YEAR, yyyy);
    }
    
    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }
    
    /**
     * Both bounds are inclusive and a null bound is open; date itself must not be null.
     */
    public boolean contains(Date date) {
        if (this.start != null && date.before(this.start)) return false;
        if (this.end != null && date.after(this.end)) return false;
        return true;
    }
    
    @Override
    public String toString() {
        SimpleDateFormat df = DateHelper.getSimpleDateFormat(false);
        StringBuilder sb = new StringBuilder();
        if (this.start != null) sb.append(df.format(this.start));
        sb.append(SEP);
        // An open bound leaves its side empty, e.g. "01/02/2020 - ", and parse rejects text like
        // that.
        if (this.end != null) sb.append(df.format(this.end));
        return sb.toString();
    }
    
}
