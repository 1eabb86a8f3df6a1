/*
 * Represents an operator account read from the Operators table and answers which rights it holds
 * for each entity. getOperator builds an instance from one row found by user number.
 * reloadEntities then fills mapEntityRights from the entity list, administrator links and
 * W_Operator rows, and checkRight, isManager, getRights and getEntities all read that map. The
 * static delete, clearPassword and deleteFromEntity methods change operator rows on a connection
 * the caller supplies, while getOperator, setLng and reloadEntities obtain and release their own.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.dbm.DBM_LNG;
import be.meldavex.dbw6000.utils.Arrays;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.HashMap;

public class Operator {
    private String name;

    public String login;

    private final int id;
    private final int userNb;
    private final int dbmRights;
    private final boolean enabled;
    private Language lng;

    /**
     * Maps an entity ID to its rights set. In this class only reloadEntities assigns it, so
     * getEntities and getRights need that call first.
     */
    protected HashMap<Integer, EnumSet<RIGHT>> mapEntityRights;

    /**
     * False when the Operators row stores no password; setPasswordValid sets it back to true after
     * a successful change.
     */
    private boolean passwordValid = true;

    /**
     * Set when a correct password no longer meets PasswordPolicy; changeLogin then skips the
     * old-password check for this operator.
     */
    private boolean pwToUpdate = false;
    /**
     * Stays -1 until getUser sets it to 0 or 1 from the length of the entered password.
     */
    private short passwordStrenght = -1;

    @Deprecated
    protected Operator() {
        this.id = 0;
        this.userNb = 0;
        this.dbmRights = 0;
        this.enabled = false;
    }


    /**
     * Copies through the main constructor, so pwToUpdate must be copied separately; the rights map
     * and password strength are not carried over. A null operator throws NullPointerException.
     */
    Operator(Operator operator) throws NullPointerException {
        this(operator.name,
                operator.id,
                operator.userNb,
                operator.login,
                operator.dbmRights,
                operator.lng,
                operator.passwordValid,
                operator.enabled
        );

        this.pwToUpdate = operator.pwToUpdate;
    }

    public static Operator getOperator(int userNb) throws SQLException {
        Connection con = null;
        try {
            con = G.getDB6000().getConnection("w/app.Operator");
            // Column 5 is 1 when a password is stored and 0 when it is NULL. DinsideRight is only
            // selected from database version 57 on, so column 7 exists only then.
            try (Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT ID, Name, OperLng, Rights, CASE WHEN OperPassword IS NULL THEN 0 ELSE 1 END , OperLogin "
                         + (G.getDBVersion() >= 57 ? ",DinsideRight " : "")
                         + "FROM Operators WHERE UserNb=" + userNb)) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    String name = rs.getString(2);
                    Language lng = new Language(DBM_LNG.getLocale(rs.getInt(3)));
                    int dbmRights = rs.getInt(4);
                    boolean isPassword = rs.getBoolean(5);
                    String sLogin = rs.getString(6);
                    // Older schemas have no enable flag, so every operator counts as enabled.
                    boolean enabled = G.getDBVersion() >= 57 ? rs.getBoolean(7) : true;

                    return new Operator(name, id, userNb, sLogin, dbmRights,
                            lng, isPassword, enabled);
                }

                // An unknown user number gives null rather than an exception.
                return null;
            }
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    Operator(String name, int id, int userNb, String login, int dbmRights,
             Language lng, boolean passwordValid, boolean enabled) {
        this.name = name;
        this.id = id;
        this.userNb = userNb;
        // A disabled operator keeps no DBM rights, so isAdminDbm and isOperatorDbm are false for
        // it; for example, enabled=false with rights -1 stores 0.
        this.dbmRights = enabled ? dbmRights : 0;
        this.login = login;
        this.lng = lng;
        this.passwordValid = passwordValid;
        this.enabled = enabled;
    }

    public boolean isManager(int entityId) {
        return checkRight(entityId, RIGHT.MANAGER);
    }

    public boolean isAdminDbm() {
        // -1 has every bit set and marks a full DBM administrator; any other nonzero value is an
        // ordinary DBM operator.
        return this.dbmRights == -1;
    }

    public boolean isOperatorDbm() {
        return this.dbmRights != 0;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    static boolean isOperatorAC(int dbmRights) {
        // Tests bits 16 to 19 of the rights mask: 0x10000 gives true, 0xFFFF gives false.
        return (dbmRights & 0xF0000) > 0;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getUserNb() {
        return userNb;
    }

    public boolean checkRight(int entityId, RIGHT r) {
        return getRights(entityId).contains(r);
    }

    public Language getLng() {
        return lng;
    }

    public void setLng(Language lng) throws SQLException, MeldavexException {
        // The language in memory changes before the UPDATE runs, so it stays changed if the
        // statement throws.
        this.lng = lng;

        Connection con = null;
        try {
            con = G.getDB6000().getConnection(getClass().getName());
            try (Statement stmt = con.createStatement()) {
                stmt.executeUpdate("UPDATE Operators SET OperLng=" + DBM_LNG.getDbmValue(lng.getLocale()) + " WHERE ID=" + getId());
            }
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    public int[] getEntities() {
        int[] entityIds = Arrays.toIntArray(mapEntityRights.keySet());
        // Sorted ascending so callers get a fixed order whatever the HashMap iteration order is.
        java.util.Arrays.sort(entityIds);
        return entityIds;
    }

    public void reloadEntities() throws SQLException {
        // Built in a local map and assigned only at the end, so a failure while loading leaves the
        // previous map in place. A disabled operator ends up with an empty map.
        HashMap<Integer, EnumSet<RIGHT>> map = new HashMap<>();
        if (isEnabled()) {
            for (Entity e : G.getEntities()) {
                // Entity 0 takes its rights from the DBM rights mask and is added only when that
                // mask grants at least one right.
                if (e.getId() == 0) {
                    EnumSet<RIGHT> dinsideRights = RIGHT.get(dbmRights);
                    if (!dinsideRights.isEmpty()) {
                        map.put(e.getId(), RIGHT.get(dbmRights));
                    }
                } else if (e.getAdministratorId() == id || (isAdminDbm() && G.O.isAdminDbmWebAccess(e.getId()))) {
                    map.put(e.getId(), EnumSet.allOf(RIGHT.class));
                }
            }

            Connection con = G.getDB6000().getConnection(getName());
            try (Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT EntityID, Rights FROM W_Operator WHERE OperatorID = " + getId())) {
                while (rs.next()) {
                    int entityId = rs.getInt(1);

                    // Rows from W_Operator only fill entities not already set above, so a stored
                    // row never narrows administrator rights.
                    if (!map.containsKey(entityId)) {
                        map.put(entityId, RIGHT.get(rs.getInt(2)));
                    }
                }
            } finally {
                con.release();
            }
        }

        mapEntityRights = map;
    }

    public EnumSet<RIGHT> getRights(int entityID) {
        EnumSet<RIGHT> rights = mapEntityRights.get(entityID);
        if (rights != null) {
            return rights;
        }

        // Entities missing from the map fall back to VIEW and EVENT for a DBM administrator and to
        // no rights otherwise. The fallback is a new set each time, while a mapped entity returns
        // the shared stored set.
        if (isAdminDbm()) {
            return EnumSet.of(RIGHT.VIEW, RIGHT.EVENT);
        } else {
            return EnumSet.noneOf(RIGHT.class);
        }
    }

    public boolean isPasswordValid() {
        return passwordValid;
    }

    public void setPasswordValid() {
        this.passwordValid = true;
    }

    public static void delete(Connection con, int operatorId) throws SQLException {

        // Administrator links in W_Entity are cleared before the operator's rows are removed, and
        // the removal is then logged through ConLogger as a delete on Operators.
        try (Statement stmt = con.createStatement()) {
            stmt.executeUpdate("UPDATE W_Entity SET AdministratorID=NULL WHERE AdministratorID=" + operatorId);
            stmt.executeUpdate("DELETE FROM W_Operator WHERE OperatorID=" + operatorId);
            stmt.executeUpdate("DELETE FROM Operators WHERE ID=" + operatorId);
        }
        ConLogger.write(con, "Operators", operatorId, ConLogger.SQL_DELETE, null);
    }

    public static void clearPassword(Connection con, int operatorId) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            // With a NULL password, Password.seek accepts the operator when the PIN entered equals
            // its user number.
            stmt.executeUpdate("UPDATE Operators SET OperPassword=NULL WHERE ID=" + operatorId);
        }
    }

    /**
     * Detaches an operator from one entity. It deletes the operator entirely when nothing else
     * ties it: no W_Operator rows for other entities, Rights of 0 with DinsideRight set, and no
     * other entity administered. Returns true when the operator was deleted and false when only
     * the link to entityId was removed.
     */
    public static boolean deleteFromEntity(Connection con, int operatorId, int entityId) throws SQLException {
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM W_Operator "
                + "WHERE OperatorID=" + operatorId + " AND COALESCE(EntityID,0)<>" + entityId);
        boolean bLocalOperator = rs.next() && rs.getInt(1) == 0;
        rs.close();
        stmt.close();
        if (bLocalOperator) {
            stmt = con.createStatement();
            rs = stmt.executeQuery("SELECT Rights, DinsideRight FROM Operators WHERE ID=" + operatorId);
            bLocalOperator = rs.next() && rs.getInt(1) == 0 && rs.getBoolean(2);
            rs.close();
            stmt.close();
        }
        if (bLocalOperator) {
            stmt = con.createStatement();
            rs = stmt.executeQuery("SELECT COUNT(*) FROM W_Entity WHERE ID<>" + entityId + " AND AdministratorID=" + operatorId);
            bLocalOperator = rs.next() && rs.getInt(1) == 0;
            rs.close();
            stmt.close();
        }
        if (bLocalOperator) {
            delete(con, operatorId);
            return true;
        } else {
            // Each change is wrapped in ConLogger snapshots of the affected rows, taken before and
            // after the statement.
            ConLogger logger = new ConLogger();
            try {
                logger.setQuery("SELECT ID, Rights FROM W_Operator WHERE OperatorID=" + operatorId + " AND COALESCE(EntityID,0)=" + entityId, "W_Operator");
                logger.checkBeforeUpdate();
                stmt = con.createStatement();
                stmt.executeUpdate("DELETE FROM W_Operator WHERE OperatorID=" + operatorId + " AND COALESCE(EntityID,0)=" + entityId);
                stmt.close();
                logger.checkAfterUpdate(con);

                logger.setQuery("SELECT ID, AdministratorID FROM W_Entity WHERE ID=" + entityId, "W_Entity");
                logger.checkBeforeUpdate();
                stmt = con.createStatement();
                // Drops the administrator role on this entity only; other entities the operator
                // administers keep it.
                stmt.executeUpdate("UPDATE W_Entity SET AdministratorID=NULL WHERE AdministratorID=" + operatorId + " AND ID=" + entityId);
                stmt.close();
                logger.checkAfterUpdate(con);
            } finally {
                logger.release();
            }
            return false;
        }
    }

    public short getPasswordStrenght() {
        return passwordStrenght;
    }

    public void setPasswordStrenght(int passwordStrenght) {
        // Narrowed to short; getUser only ever passes 0 or 1.
        this.passwordStrenght = (short) passwordStrenght;
    }

    public boolean isPwToUpdate() {
        return pwToUpdate;
    }

    public void setPwToUpdate(boolean pwToUpdate) {
        this.pwToUpdate = pwToUpdate;
    }
}
