/*
 * Lets helpers such as DbIDs and SqlFormat work on any object through its id.
 */
package be.meldavex.dbw6000.utils;

/**
 * An object stored with a database ID.
 */
public interface DbID {
    int getId();
}
