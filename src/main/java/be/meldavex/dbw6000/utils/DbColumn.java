/*
 * Describes a column to the recordsets and SQL helpers: its JDBC type, qualified name and title.
 */
package be.meldavex.dbw6000.utils;

/**
 * A column of a table, as the recordsets name them.
 */
public interface DbColumn {
    /**
     * @return the java.sql.Types of the column
     */
    int getSQLType();

    /**
     * @return the column name qualified by its table
     */
    String getFqn();

    String getTitle();
}
