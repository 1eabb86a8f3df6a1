/*
 * Base for records accessed by DbColumn. Subclasses supply getObject and setObject. Every typed
 * getter here is built on getObject plus a static conversion, so all readers convert values the
 * same way.
 */
package be.meldavex.dbw6000.utils;

import java.util.Calendar;
import java.util.Date;

import be.meldavex.utils.StringHelper;

/**
 * A record whose values are read and written by column; the typed getters convert the stored
 * object.
 */
public abstract class MeldavexRS {

    public abstract Object getObject(DbColumn c);

    public abstract void setObject(DbColumn c, Object value);

    public boolean isNull(DbColumn c) {
        return getObject(c) == null;
    }

    /**
     * @return the value as an int, 0 for NULL
     */
    public static int getInt(Object o) {
        // Numbers are truncated by intValue (2.9 gives 2) and a Boolean gives 1 or 0. Anything
        // else is parsed from its trimmed text, e.g. " 12 " gives 12.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        return o == null ? 0 : StringHelper.parseInt(o.toString().trim(), 0);
    }

    /**
     * @return the value as a boolean, false for NULL
     */
    public static boolean getBoolean(Object o) {
        // A non-Boolean is true when getInt gives a non-zero value, so the text "1" is true and
        // null is false.
        return o instanceof Boolean ? (Boolean) o : getInt(o) != 0;
    }

    public int getInt(DbColumn c) {
        return getInt(getObject(c));
    }

    public boolean getBoolean(DbColumn c) {
        return getBoolean(getObject(c));
    }

    public String getString(DbColumn c) {
        Object o = getObject(c);
        return o == null ? null : o.toString();
    }

    /**
     * @return the trimmed text of the column, empty for NULL
     */
    public String getText(DbColumn c) {
        Object o = getObject(c);
        return o == null ? "" : o.toString().trim();
    }

    /**
     * @return the date of the column, null for NULL
     */
    public MeldavexDate getDate(DbColumn c) {
        Object o = getObject(c);
        // Timestamp and java.sql.Date are Dates, so SQL date columns convert; any other type, such
        // as a String, gives null just as NULL does.
        return o instanceof Date ? new MeldavexDate((Date) o) : null;
    }

    public Calendar getCalendar(DbColumn c) {
        return getDate(c);
    }
}
