/*
 * Wraps a DataSource. The constructor opens one connection only to read the product name and major
 * version, then closes it. getConnection wraps each new connection and records it in inUse until
 * release removes and closes it. closeAll releases whatever is still recorded.
 */
package be.meldavex.dbw6000.utils;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;

import be.meldavex.dbw6000.app.LOG;

/**
 * Hands out connections of the data source, each named by the operator using it.
 */
public class ConnectionPool {

    private final DataSource dataSource;
    private final DBMS dbms;
    private final int majorVersion;
    /**
     * A concurrent set, so closeAll can iterate while release removes entries, and while other
     * threads get or release connections.
     */
    private final Set<Connection> inUse = ConcurrentHashMap.newKeySet();

    public ConnectionPool(DataSource dataSource) throws SQLException {
        this.dataSource = dataSource;
        try (java.sql.Connection con = dataSource.getConnection()) {
            DatabaseMetaData md = con.getMetaData();
            dbms = DBMS.get(md.getDatabaseProductName());
            majorVersion = md.getDatabaseMajorVersion();
            LogManager.getLogger(LOG.JDBC).info("Connected to " + md.getDatabaseProductName() + " "
                    + md.getDatabaseProductVersion() + " as " + dbms);
        }
    }

    public Connection getConnection(String operatorName) throws SQLException {
        Connection con = new Connection(this, dataSource.getConnection(), operatorName);
        inUse.add(con);
        return con;
    }

    void release(Connection con) {
        inUse.remove(con);
        try {
            // A close failure is only logged, so release never throws.
            con.close();
        } catch (SQLException ex) {
            LogManager.getLogger(LOG.JDBC).warn(ex.getMessage());
        }
    }

    public DBMS getDbms() {
        return dbms;
    }

    int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Closes every connection not given back yet.
     */
    public void closeAll() {
        for (Connection con : inUse) {
            release(con);
        }
    }
}
