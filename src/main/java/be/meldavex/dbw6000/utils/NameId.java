/*
 * Base of named database objects: a fixed id and a changeable name. Objects compare by name
 * ignoring case, with the id breaking ties, and print as their name.
 */
package be.meldavex.dbw6000.utils;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A database object with an id and a name; ordered by name, then id.
 */
public class NameId implements DbID, Comparable<NameId>, Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;
    private String name;

    public NameId(int id, String name) {
        this.id = id;
        this.name = name;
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

    /**
     * Sets a foreign key parameter: an id of 0 or less is stored as NULL.
     */
    protected void setIntFK(PreparedStatement pstmt, int index, int value) throws SQLException {
        // 0 and -1 are both written as NULL and 7 as 7, so a missing reference never reaches a
        // foreign key column as a number.
        if (value > 0) {
            pstmt.setInt(index, value);
        } else {
            pstmt.setNull(index, Types.INTEGER);
        }
    }

    @Override
    public int compareTo(NameId o) {
        // String.valueOf turns a null name into "null", which then sorts as that text instead of
        // throwing; "abc" and "ABC" tie and fall back to the ids.
        int c = String.valueOf(name).compareToIgnoreCase(String.valueOf(o.name));
        return c != 0 ? c : Integer.compare(id, o.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
