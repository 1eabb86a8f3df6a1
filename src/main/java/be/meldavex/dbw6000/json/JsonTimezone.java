/*
 * Carries a timezone's id, name and day grid of slots to the client, built either empty or from a
 * Timezone.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.data.Timezone;

/**
 * Corresponds to JsonNameId with the 96 quarter-hour slots of the timezone's day
 */
public class JsonTimezone extends JsonNameId {
    boolean[] timeslots;

    public JsonTimezone() {
        // timeslots stays null with this constructor.
        super(0, null);
    }

    /**
     * A new timezone with every slot off.
     */
    public JsonTimezone(int id, String name) {
        super(id, name);
        // One slot per quarter hour of 24 hours: index i starts at i × 15 minutes, so slot 34
        // covers 8:30 to 8:45; every entry starts false.
        timeslots = new boolean[96];
    }

    public JsonTimezone(Timezone timezone) {
        super(timezone.getId(), timezone.getName());
        this.timeslots = timezone.getTimeSlots();
    }

    public JsonTimezone(Timezone timezone, boolean writable) {
        this(timezone);
        this.writable = writable;
    }

    public boolean[] getTimeslots() {
        return timeslots;
    }
}
