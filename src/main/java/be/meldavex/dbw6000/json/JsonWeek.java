/*
 * Adds a week's time zone array to JsonNameId's id and name. The Week constructors take the array
 * from the Week. The id/name constructor creates eight zeros.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.data.Week;

/**
 * Corresponds to JsonNameId with the week's time zones
 */
public class JsonWeek extends JsonNameId {
    int[] timeZones;

    /**
     * The no-argument constructor leaves timeZones null, unlike the id/name constructor.
     */
    public JsonWeek() {
        super(0, null);
    }

    public JsonWeek(Week week) {
        super(week.getId(), week.getName());
        this.timeZones = week.getTimeZones();
    }

    public JsonWeek(Week week, boolean writable) {
        this(week);
        this.writable = writable;
    }


    public int[] getTimeZones() {
        return timeZones;
    }


    public JsonWeek(int id, String name) {
        super(id, name);
        timeZones = new int[8];
    }
}
