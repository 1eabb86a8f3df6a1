/*
 * Wraps a pooled JDBC connection with the operator's name and access to the pool's DBMS and
 * version. Callers get it from ConnectionPool.getConnection and must end with release(), which
 * makes the pool stop tracking it and close it. setThreadCon and releaseThreadCon bind it to the
 * current thread so getThreadCon can find it deeper in the call stack. The two must be paired,
 * otherwise a reused thread keeps returning the old connection.
 */
package be.meldavex.dbw6000.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A connection handed out by the ConnectionPool for one operator, and given back with release().
 */
public class Connection extends DelegatingConnection<java.sql.Connection> {

    /**
     * Static, with one slot per thread, so getThreadCon needs no instance.
     */
    private static final ThreadLocal<Connection> threadCon = new ThreadLocal<>();
    private final ConnectionPool pool;
    private final String operatorName;

    Connection(ConnectionPool pool, java.sql.Connection con, String operatorName) {
        super(con);
        this.pool = pool;
        this.operatorName = operatorName;
    }

    public DBMS getDBMS() {
        return pool.getDbms();
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * @return true on SQL Server 2005 and older, which have no OFFSET ... FETCH paging
     */
    public boolean isSqlServer2005() {
        return pool.getDbms() == DBMS.SQLSERVER && pool.getMajorVersion() <= 9;
    }

    public Statement createStatementReadOnly() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * @return the statement with the parameters set as strings, in order
     */
    public PreparedStatement getPreparedStatement(String sql, String[] params) throws SQLException {
        PreparedStatement pstmt = prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] binds to the first '?'; every
                // value is bound as a string.
                pstmt.setString(i + 1, params[i]);
            }
        }
        return pstmt;
    }

    public int getInsertedID(String table) throws SQLException {
        return getDBMS().getInsertedID(this, table);
    }

    /**
     * Text comparisons of this connection ignore the case (the MySQL collations already do).
     */
    public void setCaseInsensitive() throws SQLException {
        // Only Oracle gets the session change; on other DBMS values this method does nothing.
        if (getDBMS() == DBMS.ORACLE) {
            try (Statement stmt = createStatement()) {
                stmt.execute("ALTER SESSION SET NLS_COMP=LINGUISTIC NLS_SORT=BINARY_CI");
            }
        }
    }

    /**
     * Makes this connection the one of the current thread, for code that has none at hand.
     */
    public void setThreadCon() {
        threadCon.set(this);
    }

    public void releaseThreadCon() {
        threadCon.remove();
    }

    public static Connection getThreadCon() {
        return threadCon.get();
    }

    /**
     * Gives the connection back to the pool.
     */
    public void release() {
        pool.release(this);
    }
}
