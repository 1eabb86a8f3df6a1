/*
 * Gives the client a NameId with a flag telling whether the operator may change the object.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.utils.NameId;

/**
 * An object of the database as the client sees it: its id, its name and whether the operator may
 * change it. Subclasses add their own fields.
 */
public class JsonNameId extends NameId {
    private static final long serialVersionUID = 1L;
    /**
     * False unless the three-argument constructor sets it; subclasses may also assign it directly,
     * as JsonTimezone does.
     */
    protected boolean writable;

    public JsonNameId(int id, String name) {
        super(id, name);
    }

    public JsonNameId(int id, String name, boolean writable) {
        this(id, name);
        this.writable = writable;
    }

    public boolean isWritable() {
        return writable;
    }
}
