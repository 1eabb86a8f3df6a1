/*
 * A GregorianCalendar starting at now or at a given Date, with an inclusive comparison and an add
 * that returns a new object.
 */
package be.meldavex.dbw6000.utils;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A calendar set by default to now.
 */
public class MeldavexDate extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    public MeldavexDate() {
        super();
    }

    public MeldavexDate(Date date) {
        super();
        setTime(date);
    }

    /**
     * @return true if this date is after or equal to the other
     */
    public boolean afterOrEq(MeldavexDate other) {
        return compareTo(other) >= 0;
    }

    /**
     * @return a new date: this one moved by the amount of the Calendar field
     */
    public MeldavexDate getDateAdd(int field, int amount) {
        // clone keeps the runtime class, so the cast holds and this date is left unchanged;
        // getDateAdd(Calendar.DAY_OF_MONTH, -1) gives the day before.
        MeldavexDate d = (MeldavexDate) clone();
        d.add(field, amount);
        return d;
    }
}
