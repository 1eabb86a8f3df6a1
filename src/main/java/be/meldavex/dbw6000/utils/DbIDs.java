/*
 * Finds an element by id with a linear scan: a null list or no match gives null, and with
 * duplicate ids the first one wins.
 */
package be.meldavex.dbw6000.utils;

import java.util.List;

/**
 * Helpers on lists of DbID.
 */
public class DbIDs {

    private DbIDs() {
    }

    /**
     * @return the first element with that id, or null
     */
    public static <T extends DbID> T findElement(int id, List<T> list) {
        if (list != null) {
            for (T e : list) {
                if (e.getId() == id) {
                    return e;
                }
            }
        }
        return null;
    }
}
