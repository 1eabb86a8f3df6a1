/*
 * Keeps process-wide static state for the database connection pool, the loaded entity list and the
 * licence flags, with the DataSource and Server6000 filled in by Spring setter injection.
 * connect() builds the pool and refreshes the licence. It then reads the schema version through
 * GeneralOptions.reload and migrates the W_ options up to 4.0 in one transaction. Last, it calls
 * reloadEntities, which rebuilds the entity list and applies the licence limit through
 * checkEnableEntities. getDB6000 connects lazily, and connects again after a version or migration
 * failure, because those failures reset the pool to null. Listeners registered on the bean
 * instance receive ENTITY_ADDED and ENTITY_DELETED events fired by callers.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.LOG;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.ConnectionPool;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component("G")
public class G {

    /**
     * Prefix for option and table names used by this module; for example, the migration version is
     * stored under the option name "W_VersionDB".
     */
    public static final String PREFIX = "W_";

    /**
     * Lowest schema version accepted from GeneralOptions.reload; connect drops the pool and throws
     * VERSION_ERROR below it.
     */
    private static final int VERSION_DB_MIN = 57;
    /**
     * Target level of the W_ option migration; any stored level below it runs the upgrade steps in
     * connect and is then rewritten to this value.
     */
    private static final float VERSION_DB_DAW = 4.0f;
    private static final String VERSION_ERROR = "The connected database is not compatible.\n It has to be upgraded to DBM6000 V3.36 or higher";

    private static int versionDB = 0;
    private static final Logger logger = LogManager.getLogger(LOG.STANDARD);
    private static ConnectionPool db6000;
    /**
     * Replaced as a whole by reloadEntities rather than modified in place; after a reload, index 0
     * holds the system entity, and checkEnableEntities relies on this order.
     */
    private static List<Entity> entities = new ArrayList<>();
    /**
     * Set only when checkEnableEntities runs its enable/disable pass; its early return keeps the
     * previous value.
     */
    private static boolean licenseError;
    private static boolean isKeypadUsed;
    static DataSource datasource;
    static Server6000 server6000;
    /**
     * Error from the most recent connect attempt; reset to null at the start of each attempt.
     */
    static Exception lastException;

    public static final int VERSION_DB_57 = 57;
    public static final int VERSION_DB_61 = 61;
    public static final int VERSION_DB_PUBLIC_SCHEDULES = 63;

    public static class O extends GeneralOptions {
    }

    /**
     * Called by spring at beans creation.
     *
     * @param ds
     */
    @Autowired
    public void setDataSource(DataSource ds) {
        // An instance setter writes a static field, so every static method sees this value once
        // Spring has created the bean; connect reports an invalid data source if it runs before
        // then.
        datasource = ds;
    }

    @Autowired
    public void setServer6000(Server6000 se) {
        server6000 = se;
    }

    public static Server6000 getServer6000() {
        return server6000;
    }

    public static void connect() throws SQLException {
        lastException = null;
        try {
            if (datasource == null) {
                lastException = new SQLException("Invalid data source definition.");
                logger.error(lastException);
            } else {
                // Sends the data source's log output to standard output before the pool wraps it.
                PrintWriter pw = new PrintWriter(System.out);
                datasource.setLogWriter(pw);
                db6000 = new ConnectionPool(datasource);
            }
        } catch (SQLException ex) {
            // Any failure while configuring the data source is wrapped, kept in lastException and
            // rethrown just below.
            lastException = new SQLException("Error on the data source. \r\n", ex);
        }

        if (lastException != null) {
            throw (SQLException) lastException;
        }

        Connection con = null;
        try {
            // The labelled connection is used for every step below and is always released in the
            // finally block, including when a version check fails.
            con = db6000.getConnection("(DINSIDE)");

            try {
                // A licence refresh failure is only logged, so connect goes on with whatever
                // licence state server6000 already holds.
                server6000.updateLicence();
            } catch (Exception ex) {
                logger.error(ex);
            }

            versionDB = GeneralOptions.reload(con);
            if (versionDB < VERSION_DB_MIN) {
                // Clearing the pool makes the next getDB6000 call try the whole connect again.
                db6000 = null;
                throw (SQLException) (lastException = new SQLException(VERSION_ERROR));
            }

            // The default "0" means no version option exists yet, which later selects an INSERT
            // instead of an UPDATE.
            float versionDAW = Float.parseFloat(GeneralOptions.getDawOption(PREFIX +
                    "VersionDB", "0"));
            if (versionDAW < VERSION_DB_DAW) {
                try {
                    // Converts each entity's user block into RangeFrom0/RangeTo0 options; for
                    // example, firstUserID 100 with nbUsers 50 gives RangeFrom0 "100" and RangeTo0
                    // "149".
                    if (versionDAW < 2.21) {
                        con.setAutoCommit(false);
                        PreparedStatement pstmt = null;

                        try (Statement stmt = con.createStatement();
                             ResultSet rs = stmt.executeQuery("SELECT ID, firstUserID, nbUsers FROM " +
                                     "W_Entity WHERE firstUserID>0")) {
                            while (rs.next()) {
                                int entityId = rs.getInt(1);
                                int firstUserNb = rs.getInt(2);
                                int nbUsers = rs.getInt(3);
                                // Prepared lazily, so nothing is executed when no entity has
                                // firstUserID > 0.
                                if (pstmt == null) {
                                    pstmt = con.prepareStatement("INSERT INTO GeneralOption (Owner,Name," +
                                            "OptData) VALUES (?,?,?)");
                                }
                                // The owner parameter stays bound between the two addBatch calls,
                                // so both rows of an entity share it.
                                pstmt.setString(1, GeneralOptions.getOwnerEntity(entityId));
                                pstmt.setString(2, PREFIX + "RangeFrom0");
                                pstmt.setString(3, String.valueOf(firstUserNb));
                                pstmt.addBatch();
                                pstmt.setString(2, PREFIX + "RangeTo0");
                                pstmt.setString(3, String.valueOf(firstUserNb + nbUsers - 1));
                                pstmt.addBatch();
                            }
                        }
                        if (pstmt != null) {
                            pstmt.executeBatch();
                            pstmt.close();
                        }
                        try (Statement stmt = con.createStatement()) {
                            // Renames KeypadPrefix options whose Owner starts with the W_ prefix:
                            // the owner becomes its text from position 3 on, and the name gains
                            // the prefix. The DBMS helper builds the SQL substring expression.
                            stmt.executeUpdate("UPDATE GeneralOption SET Owner=" +
                                    db6000.getDbms().substring("Owner", 3, 20) +
                                    ",Name='" + PREFIX + "KeypadPrefix' " +
                                    "WHERE Name='KeypadPrefix' AND " +
                                    db6000.getDbms().substring("Owner", 1, 2) + "='" +
                                    PREFIX + "'");
                        }
                    }

                    // Also runs for data just migrated by the block above; both steps share the
                    // same uncommitted transaction.
                    if (versionDAW < 4.0) {
                        con.setAutoCommit(false);
                        try (Statement stmt = con.createStatement()) {
                            // Any operator with rights >=0x0100 gets bit 0x80
                            stmt.executeUpdate("UPDATE W_Operator SET Rights=RIGHTS|0x80 WHERE RIGHTS>=0x00000100");
                        }
                    }

                    // On signale le numéro de version
                    try (Statement stmt = con.createStatement()) {
                        // A level of 0 means no row exists, so one is inserted; otherwise the
                        // global row (Owner NULL) is updated.
                        if (versionDAW == 0) {
                            stmt.executeUpdate("INSERT INTO GeneralOption (Name,OptData) VALUES ('" +
                                    PREFIX + "VersionDB','" + VERSION_DB_DAW + "')");
                        } else if (versionDAW <= VERSION_DB_DAW) {
                            stmt.executeUpdate("UPDATE GeneralOption SET OptData='" + VERSION_DB_DAW +
                                    "' " +
                                    "WHERE Name='" + PREFIX + "VersionDB' AND Owner IS NULL");
                        }
                        // The audit entry is written on the same connection, so it is committed or
                        // rolled back together with the migration.
                        ConLogger.write(con, "GeneralOption", 0, ConLogger.SQL_UPDATE, PREFIX + "VersionDB ->" + VERSION_DB_DAW);
                    }

                    // A single commit applies the range copy, keypad rename, rights update and
                    // version stamp together.
                    con.commit();
                } catch (SQLException e) {
                    try {
                        // Cleanup errors are swallowed so that the migration error is the one
                        // rethrown; the pool is closed and cleared so that a later call
                        // reconnects.
                        con.rollback();
                        db6000.closeAll();
                    } catch (Exception ignored) {
                    }
                    db6000 = null;
                    throw (SQLException) (lastException = new SQLException("Version update error", e));
                } finally {
                    try {
                        // Restores autocommit before the connection goes back to the pool, so
                        // later users do not inherit an open transaction.
                        con.setAutoCommit(true);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Runs after every successful connect, so the entity list and the licence enablement
            // reflect the database just opened.
            reloadEntities(con);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    @PreDestroy
    public void contextDestroyed() {
        // fermer toutes les connections JDBC
        if (db6000 != null) {
            // Closes pooled connections on context shutdown; afterwards each driver known to
            // DriverManager is deregistered, and a failure there is only logged, so the loop
            // continues.
            db6000.closeAll();
        }

        // faire le deregister des pilotes JDBC pour éviter l'erreur de memory leak
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            try {
                Driver d = drivers.nextElement();
                LogManager.getLogger(LOG.JDBC).info("Deregistering " + d);
                DriverManager.deregisterDriver(d);
            } catch (SQLException ex) {
                logger.warn(ex.getMessage());
            }
        }
        logger.info("End of DINSIDE V1.3.2\r\n");
    }


    /**
     * Returns the connection pool.
     * connect if isn't already done.
     *
     * @return the connection pool
     */
    public static synchronized ConnectionPool getDB6000() throws SQLException {
        // Synchronized, so concurrent first callers trigger a single connect; a failed connect
        // throws here and leaves the pool unset for the next call.
        if (db6000 == null) {
            connect();
        }

        return db6000;
    }

    public static List<Entity> getEntities() {
        // Returns the live list; because reloadEntities swaps in a new list, a reference held by a
        // caller keeps the older contents.
        return entities;
    }

    public static int getNbUsedEntities() {
        return entities.size();
    }

    /**
     * Database time of last modification.
     *
     * @param con
     * @return the last modified time as time in milliseconds since January 1, 1970 UTC
     * @throws SQLException
     */
    public static long getLastModified(Connection con) throws SQLException {
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT MAX(DateAndTime) FROM Log");) {
            // An aggregate query always yields one row; MAX is NULL when Log is empty, which is
            // returned as 0.
            rs.next();
            Timestamp time = rs.getTimestamp(1);
            if (time != null) {
                return time.getTime();
            } else {
                return 0;
            }
        }
    }

    /**
     * Chargement des entités définies
     *
     * @throws SQLException
     */
    public static boolean isKeypadUsed() {
        // Value cached by the last isKeypadUsed(Connection) call; false before any call.
        return isKeypadUsed;
    }

    public static boolean isKeypadUsed(Connection con) throws SQLException {
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT 1 WHERE EXISTS (SELECT 1 FROM Doors WHERE(Reader1Keypad & 0x01)=1 OR (Reader2Keypad & 0x01)=1)")) {
            // The query yields a row only when some door has bit 0x01 set in either reader keypad
            // field; the result is cached for the no-argument variant.
            isKeypadUsed = rs.next();
            return isKeypadUsed;
        }
    }

    public static void reloadEntities(Connection con) throws SQLException {
        isKeypadUsed(con);
        // Built in a local list, so readers of entities never see a half-loaded list.
        List<Entity> _entities = new ArrayList<>();
        try (Statement stmt = con.createStatementReadOnly()) {

            // lire l'entité globale de base
            Entity e0 = new Entity(0, GeneralOptions.getSystemEntityName(),
                    0, Category.MAXCOUNT(), 250, 250, 0, server6000.getNbUsers(),
                    100, null, O.isSystemEntityVisible());
            e0.getNbDinlinked(con);
            _entities.add(e0);

            // Autres entités
            try (ResultSet rs = stmt.executeQuery("SELECT " + Entity.getSqlFields() +
                    " FROM W_Entity ORDER BY Name");) {
                while (rs.next()) {
                    _entities.add(new Entity(rs));
                }
            }
        }
        for (Entity e : _entities) {
            // Labels are loaded after the read-only statement is closed, using a fresh query per
            // entity.
            e.loadLabels(con);
        }
        entities = _entities;
        checkEnableEntities();
    }

    /**
     * Check the number of available entities, and  enable/disabled them according to license
     */
    public static void checkEnableEntities() {
        // Example of the checks below: with 5 entities, 2 enabled and a licence for 4, neither
        // early-return condition holds. The first 4 are enabled, the fifth is disabled, and
        // licenseError becomes true. With 3 entities, 1 enabled and a licence for 4, all three are
        // enabled and licenseError becomes false.
        int maxAllowedEntities = server6000.getMaxEntitiesAnyType();

        // Total entity enablées
        int enableEntities = 0;
        for (Entity e : entities) {
            if (e.isEnabled()) {
                enableEntities++;
            }
        }

        if (enableEntities > maxAllowedEntities) {
            // Plus d'entités enablées que permis par la licence
        } else if (enableEntities >= entities.size() || enableEntities >= maxAllowedEntities) {
            return;
        }
        logger.warn("Blocking " + (entities.size() - maxAllowedEntities) + " entities overpassing the licence.");

        boolean _licenseError = false;

        // On enable les premières entités
        int i;
        // Entities are enabled in list order, so the system entity at index 0 comes first whenever
        // the licence allows at least one.
        for (i = 0; i < entities.size() && i < maxAllowedEntities; i++) {
            logger.warn("Enabling " + entities.get(i).getName());
            entities.get(i).setEnabled(true);
        }
        // On désenable les autres
        for (; i < entities.size(); i++) {
            logger.warn("Disabling " + entities.get(i).getName());
            entities.get(i).setEnabled(false);
            _licenseError = true;
        }
        licenseError = _licenseError;
    }

    public static boolean isLicenseError() {
        return licenseError;
    }

    /**
     * Mode multi-entities
     *
     * @return si mode multi-entité
     */
    public static boolean isModeMultiEntity() {
        // True as soon as any entity besides the system entity is loaded.
        return entities.size() > 1;
    }

    /**
     * @return si mode multi-entité est possible
     */
    public static boolean isModeMultiEntityAllowed() {
        // Allowed when already in multi-entity mode or when the licence permits more than one
        // entity.
        return isModeMultiEntity() || getServer6000().getMaxEntitiesAnyType() > 1;
    }

    public static Entity getEntity(int id) {
        // Linear search by id; returns null when no loaded entity matches.
        for (Entity en : entities) {
            if (en.getId() == id) {
                return en;
            }
        }
        return null;
    }

    public static int getDBVersion() {
        return versionDB;
    }

    public static int getNbUsers(Connection con) throws SQLException {
        int max;
        try (Statement stmt = con.createStatementReadOnly();
             ResultSet rs = stmt.executeQuery("SELECT MAX(UserNb) FROM Users")) {
            max = 0;
            if (rs.next()) {
                // MAX over an empty table gives a NULL, which getInt reads as 0.
                max = rs.getInt(1);
            }
        }
        return max;
    }

    public static int getSpareEntityNb() {
        // The count includes the system entity and is negative when more entities are loaded than
        // the licence permits.
        return server6000.getMaxEntitiesAnyType() - entities.size();
    }

    public enum MSG {
        ENTITY_ADDED,
        ENTITY_DELETED
    }

    /**
     * Owned by the bean instance, unlike the static state above, so listeners must register on the
     * Spring-managed instance.
     */
    private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener,
                                          @Nullable EnumSet<MSG> msgs) {
        // A null or full set registers one listener for every property name; otherwise it
        // registers once per named message.
        if (msgs == null || msgs.size() == MSG.values().length) {
            propertySupport.addPropertyChangeListener(listener);
        } else {
            msgs.forEach(m -> propertySupport.addPropertyChangeListener(m.name(), listener));
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // PropertyChangeSupport removes only a listener registered for all names here; one added
        // for specific messages stays registered under those names.
        propertySupport.removePropertyChangeListener(listener);
    }

    public void firePropertyChange(MSG prop) {
        // The differing old and new values make sure PropertyChangeSupport delivers the event.
        propertySupport.firePropertyChange(prop.name(), false, true);
    }

    public void firePropertyAdded(MSG prop, Object object) {
        propertySupport.firePropertyChange(prop.name(), null, object);
    }

    public void firePropertyRemoved(MSG prop, int id) {
        // PropertyChangeSupport skips int changes whose old and new values are equal, so an id of
        // 0 produces no event.
        propertySupport.firePropertyChange(prop.name(), 0, id);
    }

    public static String getSqlNotInEntitiesRange() throws SQLException {
        if (isModeMultiEntity()) {
            StringBuilder sb = new StringBuilder();
            for (Entity e : G.getEntities()) {
                // Joins each entity's range exclusion fragment; the result is empty in
                // single-entity mode.
                sb.append(e.getRange().andNotIn());
            }
            return sb.toString();
        } else {
            return "";
        }
    }
}
