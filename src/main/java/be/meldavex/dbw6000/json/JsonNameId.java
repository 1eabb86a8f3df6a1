package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.utils.DbID;

/**
 * An object of the database as the client sees it: its id, its name and whether the operator may
 * change it. Subclasses add their own fields.
 */
public class JsonNameId implements DbID {
    protected int id;
    protected String name;
    protected boolean writable;

    public JsonNameId(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public JsonNameId(int id, String name, boolean writable) {
        this(id, name);
        this.writable = writable;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isWritable() {
        return writable;
    }
}
