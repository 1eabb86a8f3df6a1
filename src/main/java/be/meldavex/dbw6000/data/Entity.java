package be.meldavex.dbw6000.data;

import be.meldavex.utils.StringHelper;
import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.json.JsonTimezone;
import be.meldavex.dbw6000.json.JsonWeek;
import be.meldavex.dbw6000.portal.mustache.Mustache;
import be.meldavex.dbw6000.user.MultipleRsUser;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexDate;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.NameId;
import be.meldavex.dbw6000.utils.ParamException;
import be.meldavex.dbw6000.utils.SqlFormat;
import be.meldavex.dbw6000.utils.TR;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;

/**
 * Bean for an Entity
 *
 */
public class Entity extends NameId implements Serializable {

    private int administratorId, nbCategories, nbWeeks, nbTimezones, nbUsers, firstUserLabelID;
    private Timestamp timeFrom;
    /**
     * Null means not read yet. Cached by getKeypadPrefix and replaced by setKeypadPrefix.
     */
    private String keypadPrefix;
    /**
     * Final: fixed for the lifetime of the object, so a range change needs a reloaded Entity.
     */
    private final boolean bFixedRange;
    /**
     * Null until getRange() loads it lazily from general options.
     */
    private Range range;
    /**
     * Null until loadLabels() runs.
     */
    private List<Label> labels;
    private boolean enabled = true;
    private boolean visible;
    private int nbDinlinked;

    /**
     * Global variable number of the entities
     */
    private static final int GVAR_ENTITY = 21;
    /**
     * 21 << 16 = 0x150000. The entity id goes into the low 16 bits.
     */
    private static final int GVAR_ENTITY_MASK = GVAR_ENTITY << 16;

    /**
     * Description of user range related to this entity.
     * Maximum 3 ranges can be defined, shown separated by comma in the form 1-20, 50-89
     */
    public static class Range {

        final boolean bFixedRange;
        final int[] from;
        final int[] to;

        Range(boolean bExclusive) {
            this.bFixedRange = bExclusive;
            this.from = new int[3];
            this.to = new int[3];
        }

        Range(Range range, int offset) {
            this(range.bFixedRange);
            if (bFixedRange) {
                // no offset if it fits at least twice into the width of the first range
                if (offset * 2 <= range.to[0] - range.from[0]) {
                    offset = 0;
                }
                for (int i = 0; i < 3; i++) {
                    // Only entries with from < to are copied. The others stay 0, and andSql and
                    // getText skip them.
                    if (range.from[i] < range.to[i]) {
                        from[i] = range.from[i] + offset;
                        to[i] = range.to[i] + offset;
                    }
                }
            }
        }

        public int[] getFroms() {
            return this.from;
        }

        public int[] getTos() {
            return this.to;
        }

        /**
         * @return Sql 'AND' satement to filter user range
         */
        public String andSql() {
            // Without a fixed range no filtering applies, so the empty string leaves the caller's
            // WHERE clause unchanged.
            if (!bFixedRange) {
                return "";
            }

            StringBuilder sb = new StringBuilder(40);
            sb.append(" AND (");
            boolean bOR = false;
            for (int i = 0; i < 3; i++) {
                // Only entries with from > 0 and to >= from count. Ranges 1-20 and 50-89 give "
                // AND (Users.UserNb BETWEEN 1 AND 20 OR Users.UserNb BETWEEN 50 AND 89)".
                if (from[i] > 0 && to[i] >= from[i]) {
                    if (bOR) {
                        sb.append(" OR ");
                    } else {
                        bOR = true;
                    }
                    sb.append("Users.UserNb BETWEEN ").append(from[i]).append(" AND ").append(to[i]);
                }
            }
            // A fixed range with no valid entry matches no user at all rather than every user.
            if (!bOR) {
                sb.append("1=0"); // no result
            }
            sb.append(')');
            return sb.toString();
        }

        public String andNotIn() {
            if (!isFixed()) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                if (from[i] > 0 && to[i] >= from[i]) {
                    sb.append(" AND Users.UserNb NOT BETWEEN ").append(from[i])
                            .append(" AND ").append(to[i]);
                }
            }
            return sb.toString();
        }

        public boolean isFixed() {
            return bFixedRange;
        }

        public String getText() {
            if (!bFixedRange) {
                return "-";
            }

            StringBuilder sb = null;
            for (int i = 0; i < 3; i++) {
                if (from[i] > 0 && to[i] >= from[i]) {
                    if (sb == null) {
                        sb = new StringBuilder(30);
                    } else {
                        sb.append(", ");
                    }
                    sb.append(from[i]).append("-").append(to[i]);
                }
            }
            // "-" means no fixed range. "Error" means fixed, but none of the three entries is
            // valid.
            return (sb != null ? sb.toString() : "Error");
        }
    }

    /**
     * @param rs
     * @throws java.sql.SQLException
     */
    public Entity(ResultSet rs) throws SQLException {
        // Column order follows getSqlFields(): column 7 is firstUserID, and any positive value
        // makes the range fixed.
        super(rs.getInt(1), rs.getString(2));
        administratorId = rs.getInt(3);
        nbCategories = rs.getInt(4);
        nbWeeks = rs.getInt(5);
        nbTimezones = rs.getInt(6);
        bFixedRange = rs.getInt(7) > 0;
        nbUsers = rs.getInt(8);
        firstUserLabelID = rs.getInt(9);
        timeFrom = rs.getTimestamp(10);
        visible = rs.getBoolean(11);
        // A NULL DateFrom falls back to a fixed default. GregorianCalendar months are zero-based.
        if (timeFrom == null) {
            GregorianCalendar cal = new GregorianCalendar(2007, 7, 1);
            timeFrom = new Timestamp(cal.getTimeInMillis());
        }
        // nbDinlinked is filled only in Dinlink mode and stays 0 otherwise, so isDinlinked() is
        // then false.
        if (G.O.isDinlink()) {
            getNbDinlinked(rs.getStatement().getConnection());
        }
    }

    public void loadRange(Connection con) throws SQLException {
    }

    public Entity(int id, String name, int administratorId, int nbCategories, int nbWeeks, int nbTimezones, int firstUserID, int nbUsers,
            int firstUserLabelID, Timestamp timeFrom, boolean visible) {
        super(id, name);
        this.administratorId = administratorId;
        this.nbCategories = nbCategories;
        this.nbWeeks = nbWeeks;
        this.nbTimezones = nbTimezones;
        // Only the sign of firstUserID matters here. The actual bounds are loaded by getRange().
        this.bFixedRange = firstUserID > 0;
        this.nbUsers = nbUsers;
        this.firstUserLabelID = firstUserLabelID;
        if (timeFrom == null) {
            GregorianCalendar cal = new GregorianCalendar(2000, 2 - 1, 1);
            this.timeFrom = new Timestamp(cal.getTimeInMillis());
        } else {
            this.timeFrom = timeFrom;
        }
        this.range = bFixedRange ? null : new Range(bFixedRange);
        this.visible = visible;
    }

    static String getSqlFields() {
        return "ID, Name, AdministratorID, nbCategories, nbWeeks, nbTimezones, firstUserID, nbUsers, firstUserLabelID, DateFrom, UsersPublic";
    }

    /**
     * Loads labels of this Entity into the cache
     *
     * @param con
     * @throws java.sql.SQLException
     */
    public void loadLabels(Connection con) throws SQLException {
        labels = Label.getLabels(con, this);
    }

    /**
     * @return labels belonging to this entity
     */
    @JsonIgnore
    public List<Label> getLabels() {
        return labels;
    }

    /**
     * Figures out the dirty columns: those having a value for at least one
     * named user of this entity. The fixed user columns are always dirty.
     *
     * @param con
     * @param columns
     * @return EnumSet of dirty columns
     * @throws SQLException
     */
    public EnumSet<RsUser.COLUMN> getDirtyFields(Connection con, EnumSet<RsUser.COLUMN> columns) throws SQLException {
        EnumSet<RsUser.COLUMN> dirties = EnumSet.noneOf(RsUser.COLUMN.class);

        try (Statement stmt = con.createStatement()) {
            // The system entity's users are stored with EntityID NULL.
            String sql0 = "SELECT 1 FROM users WHERE EntityID " + (getId() == 0 ? "IS NULL" : "=" + getId()) + " AND Name IS NOT NULL ";
            for (RsUser.COLUMN c : columns) {
                // These fields are always in the dirty set
                if (c != RsUser.COLUMN.Name && c != RsUser.COLUMN.UserNb && c != RsUser.COLUMN.OperatorID
                        && c != RsUser.COLUMN.OperLogin && c != RsUser.COLUMN.Rights && c != RsUser.COLUMN.EntityID
                        && c != RsUser.COLUMN.OperEnabled) {
                    // A BLOB column counts when it is non-NULL. Other columns need a non-empty
                    // value, so an empty string does not mark the column dirty.
                    String sql = sql0 + (c.getSQLType() == Types.BLOB
                            ? " AND " + c.name() + " IS NOT NULL"
                            : " AND LEN(" + c.name() + ")>0");
                    con.getDBMS().getTop(sql, 1);
                    try (ResultSet rs = stmt.executeQuery(sql);) {
                        if (!rs.next()) {
                            // No user has a value, so the column stays out of the dirty set.
                            continue;
                        }
                    }
                }
                dirties.add(c);
            }
        }
        return dirties;
    }

    /**
     * @param column
     * @return a title of the column if the column depend on labels and returns
     * the right one
     */
    public String getTitle(RsUser.COLUMN column) {
        if (column.isSubset(RsUser.COLUMN.SUBSET.Free)) {
            // labels is null until loadLabels or refreshCache has run. Free columns are titled by
            // the label whose number equals the column's subset index.
            for (Label l : labels) {
                if (l.getNumber() == column.getSubsetIndex()) {
                    return l.getName();
                }
            }
        }
        return column.getTitle();
    }

    public void refreshCache() {
        Connection con = null;
        try {
            con = G.getDB6000().getConnection("w/refresh");
            loadLabels(con);
        } catch (SQLException ex) {
            // Errors are only logged, and the labels keep their previous value.
            LogManager.getLogger(Entity.class.getName()).error(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    @Override
    public String getName() {
        // An empty name shows as "Entity <id>", e.g. "Entity 3". The generated category, week and
        // timezone names use this form too.
        return super.getName().isEmpty() ? "Entity " + getId() : super.getName();
    }

    /**
     *
     * @return administrator ID for this entity
     */
    public int getAdministratorId() {
        return administratorId;
    }

    /**
     * @return maximal number of categories possible or assigned to this entity
     */
    public int getNbCategories() {
        return nbCategories;
    }

    private String getFilteredSQL(String sql) {
        StringBuilder sb = new StringBuilder(sql.length() + 25);
        sb.append(sql);
        // The system entity (id 0) matches EntityID IS NULL, e.g. " WHERE EntityID=3" versus "
        // WHERE EntityID IS NULL".
        sb.append(" WHERE EntityID");
        if (getId() != 0) {
            sb.append('=').append(getId());
        } else {
            sb.append(" IS NULL");
        }
        return sb.toString();
    }

    /**
     * @param con
     * @return number of categories belonging to this(!) entity
     * @throws SQLException
     */
    public int getNbCategoriesUsed(Connection con) throws SQLException {
        int nb;
        String sql = getFilteredSQL("SELECT COUNT(*) FROM Categories");
        try (Statement stmt = con.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(sql);) {
                rs.next();
                nb = rs.getInt(1);
            }
        }
        return nb;
    }

    /**
     *
     * @return number of weeks possible or assigned to this entity
     */
    public int getNbWeeks() {
        return nbWeeks;
    }

    /**
     * @return number of weeks belonging to this(!) entity
     * @param con
     * @throws SQLException
     */
    public int getNbWeeksUsed(Connection con) throws SQLException {
        int nb;
        String sql = getFilteredSQL("SELECT COUNT(*) FROM Weeks");
        try (Statement stmt = con.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(sql);) {
                rs.next();
                nb = rs.getInt(1);
            }
        }
        return nb;
    }

    /**
     *
     * @return number of timezones possible or assigned to this entity
     */
    public int getNbTimezones() {
        return nbTimezones;
    }

    /**
     * @return the number of timezones assigned to this(!) entity
     * @param con
     * @throws SQLException
     */
    public int getNbTimezonesUsed(Connection con) throws SQLException {
        int nb;
        String sql = getFilteredSQL("SELECT COUNT(*) FROM Timezones");
        try (Statement stmt = con.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(sql);) {
                rs.next();
                nb = rs.getInt(1);
            }
        }
        return nb;
    }

    /**
     * @return total number of calendars possible for this entity
     */
    public int getNbCalendars() {
        // The system entity may hold 50 calendars, any other entity 1.
        return isSystem() ? 50 : 1;
    }

    /**
     *
     * @param con
     * @return number of used calendars for this entity
     * @throws SQLException
     */
    public int getNbCalendarsUsed(Connection con) throws SQLException {
        String sql = getFilteredSQL("SELECT COUNT(*) FROM Calendars");
        try (Statement stmt = con.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(sql);) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     *
     * @return User range defined for this entity or 3 x 0 if the Entity is not
     * fixed
     * @throws java.sql.SQLException
     */
    @JsonIgnore
    public Range getRange() throws SQLException {
        if (range == null) {
            range = new Range(bFixedRange);
            if (bFixedRange) {
                for (int i = 0; i < 3; i++) {
                    // Each range bound is read from general options by index, defaulting to 0. The
                    // result is cached in this instance, so later option changes show up only
                    // after the entities are reloaded.
                    range.from[i] = GeneralOptions.getEntityInt(getId(), ENTITY_OP.RangeFrom, i, 0);
                    range.to[i] = GeneralOptions.getEntityInt(getId(), ENTITY_OP.RangeTo, i, 0);
                }
            }
        }
        return range;
    }

    /**
     * @param con
     * @return usernumber or 0 if there is no one
     * @throws SQLException
     */
    public int getFirstFreeUserId(Connection con) throws SQLException {
        int userNb = 0;
        try (Statement stmt = con.createStatementReadOnly()) {
            // Only users with NULL name; users with NULL EntityID are least preferred
            StringBuilder sb = new StringBuilder("SELECT UserNb");
            if (getId() == 0) {
                sb.append(" FROM Users");
                sb.append(" WHERE Name IS NULL AND EntityID IS NULL");
                if (G.O.isDinlink()) {
                    Dinlink dinlink = G.O.getDinlink();
                    sb.append(" AND (Users.UserNb<").append(dinlink.getRangeFrom()).append(" OR Users.UserNb>").append(dinlink.getRangeTo()).append(")");
                }
                // The system entity takes only unassigned users outside the Dinlink band and
                // outside ranges held by other entities, lowest number first.
                sb.append(G.getSqlNotInEntitiesRange()); // Do not consider range of users blocked by other entities
                sb.append(" ORDER BY UserNb");
            } else { // non-System entity
                // Users already assigned to this entity sort before unassigned ones (NULLS_LAST 0
                // before 1).
                sb.append(", CASE WHEN EntityID IS NULL THEN 1 ELSE 0 END AS NULLS_LAST");
                sb.append(" FROM Users");
                sb.append(" WHERE Name IS NULL");
                // EntityID IS NULL only when inside the range!
                sb.append(" AND (EntityID=").append(getId()).append(" OR (EntityID IS NULL").append(getRange().andSql()).append("))");
                if (G.O.isDinlink()) {
                    Dinlink dinlink = G.O.getDinlink();
                    sb.append(" AND (UserNb<").append(dinlink.getRangeFrom()).append(" OR UserNb>").append(dinlink.getRangeTo()).append(")");
                }
                sb.append(" ORDER BY NULLS_LAST ");
            }

            con.getDBMS().getTop(sb.toString(), 1);
            try (ResultSet rs = stmt.executeQuery(sb.toString())) {
                if (rs.next()) {
                    userNb = rs.getInt(1);
                }
            }
        }
        // 0 when no free user was found.
        return userNb;
    }

    /**
     *
     * @return number of users defined for this entity at the last update or 0
     * if there is no 'Range'
     */
    public int getNbUsers() {
        return nbUsers;
    }

    /**
     * @param con
     * @param activeUsersOnly If true requires that Name is not NULL
     * @return number of Users used ! ONLY THE NUMBER REAL INSIDE THE ENTITY
     * List is not taken into account !
     * @throws SQLException
     */
    public int getNbUsedUsers(Connection con, boolean activeUsersOnly) throws SQLException {
        int nbUsed = 0;
        try (Statement stmt = con.createStatementReadOnly()) {
            StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM Users WHERE EntityID");
            if (getId() != 0) {
                sb.append('=').append(getId());
            } else {
                sb.append(" IS NULL");
            }
            // For the system entity, unassigned users also have EntityID NULL. Requiring a name
            // keeps the free pool out of the count.
            if (activeUsersOnly || getId() == 0) {
                sb.append(" AND Name IS NOT NULL");
            }
            try (ResultSet rs = stmt.executeQuery(sb.toString())) {
                if (rs.next()) {
                    nbUsed = rs.getInt(1);
                }
            }
        }
        return nbUsed;
    }

    /**
     * @param con
     * @return number of public users in this entity
     * @throws SQLException
     */
    public int getNbPublicUsers(Connection con) throws SQLException {
        int nbPublicUsers = 0;
        try (Statement stmt = con.createStatementReadOnly()) {
            String matchEntity = (getId() == 0 ? " IS NULL" : "=" + getId());
            // A user is public if a category of another entity is assigned to him
            // or his operator is linked to another entity
            StringBuilder sb = new StringBuilder(500);
            sb.append("SELECT COUNT(*) FROM Users WHERE EntityID").append(matchEntity).append(
                    " AND( Users.UserNb IN ( SELECT DISTINCT UserNb FROM Users U JOIN Categories cat ON (U.CategoryNb=cat.ID OR U.AuxCateg1=cat.ID OR U.AuxCateg2=cat.ID OR U.AuxCateg3=cat.ID OR U.AuxCateg4=cat.ID OR U.AuxCateg5=cat.ID OR U.AuxCateg6=cat.ID OR U.AuxCateg7=cat.ID OR U.AuxCateg8=cat.ID OR U.AuxCateg9=cat.ID OR U.AuxCateg10=cat.ID OR U.AuxCateg11=cat.ID OR U.AuxCateg12=cat.ID) "
                    + " WHERE COALESCE(cat.EntityID,0)<>").append(getId()).append(") ");
            sb.append(" OR Users.UserNb IN (SELECT DISTINCT Op.UserNb FROM W_Operator wop JOIN Operators op on (op.ID = wop.OperatorID)"
                    + " WHERE COALESCE(wop.EntityID,0) <>").append(getId()).append("))");
            try (ResultSet rs = stmt.executeQuery(sb.toString())) {
                if (rs.next()) {
                    nbPublicUsers = rs.getInt(1);
                }
            }
        }
        return nbPublicUsers;
    }

    /**
     * Returns the number of available accounts: the accounts used by this
     * entity plus the free accounts without DinLink (inside the range for a
     * non-System entity), limited to getNbUsers()
     *
     * @param con
     * @return number of available accounts
     * @throws java.sql.SQLException
     */
    public int getNbAvailableUsers(Connection con) throws SQLException {

        int nbAvailableUsers = getNbUsedUsers(con, false);
        // The count is capped at getNbUsers(). With nbUsers 50, 30 used and 40 free, the result is
        // 50. The free-pool query is skipped once the limit is already reached.
        if (nbAvailableUsers < getNbUsers()) {
            try (Statement stmt = con.createStatementReadOnly()) {
                // free users with NULL name
                StringBuilder sb = new StringBuilder(
                        "SELECT COUNT(*) FROM Users "
                        + " WHERE DinLinkID IS NULL AND EntityID IS NULL AND Name IS NULL");

                // The system entity counts every free user. Other entities count only free users
                // inside their range.
                if (getId() != 0) {
                    // EntityID IS NULL only when inside the range!
                    sb.append(getRange().andSql());
                }
                try (ResultSet rs = stmt.executeQuery(sb.toString())) {
                    if (rs.next()) {
                        nbAvailableUsers += rs.getInt(1);
                        if (nbAvailableUsers > getNbUsers()) {
                            nbAvailableUsers = getNbUsers();
                        }
                    }
                }
            }
        }
        return nbAvailableUsers;
    }

    /**
     * @param userId
     * @return true if the range is not fixed or the user is inside one of the
     * ranges
     */
    public boolean isUserInRange(int userId) {
        if (!bFixedRange) {
            return true;
        }

        // getRange() declares SQLException, so it is wrapped to keep this method free of checked
        // exceptions.
        for (int i = 0; i < 3; i++) {
            try {
                if (userId >= getRange().from[i] && userId <= getRange().to[i]) {
                    return true;
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
        return false;
    }

    /**
     * @return isRange
     */
    public boolean isRange() {
        return bFixedRange;
    }

    /**
     * @return First label ID for 'custom' User labels.
     */
    @JsonIgnore
    public int getFirstUserLabelID() {
        return firstUserLabelID;
    }

    @JsonIgnore
    public Timestamp getTimeFrom() {
        return timeFrom;
    }

    /**
     * Updates entity in the DB according to the servlet request
     *
     * @param con
     * @param request
     * @param loggedUser
     * @throws SQLException
     * @throws MeldavexException
     */
    public void update(Connection con, HttpServletRequest request, LoggedUser loggedUser) throws SQLException, MeldavexException {
        ConLogger logger = null;
        try {
            setName(request.getParameter("name"));
            boolean visibleNew = "true".equals(request.getParameter(ENTITY_OP.Visible.name()));

            boolean updateVisibility = true;
            // Visibility cannot be switched off while public users exist. A warning is added and
            // the old value is kept.
            if (this.visible && !visibleNew) { // not hidden while public users exist
                int nbPublicUsers = getNbPublicUsers(con);
                if (nbPublicUsers > 0) {
                    loggedUser.addAlert(new Language().tr(TR.Message_public_users_found)
                            .replace("$count", String.valueOf(nbPublicUsers)).replace("$name", getName()), AlertMessage.TYPE.WARNING);
                    updateVisibility = false;
                }
            }
            if (updateVisibility) {
                this.visible = visibleNew;
            }
            // For the system entity only the name, visibility, Beelock flag and keypad prefix are
            // stored. Limits and user ranges are edited only for other entities.
            if (isSystem()) {
                // The system entity name is stored as a general option
                G.O.setOption(con, null, "W_SystemEntityName", getName());
                GeneralOptions.setEntityInt(con, 0, ENTITY_OP.Visible, visible ? 1 : 0, true);
            } else {
                administratorId = StringHelper.parseInt(request.getParameter("administratorId"), 0);
                nbCategories = StringHelper.parseInt(request.getParameter("nbCategories"), 0);
                nbWeeks = StringHelper.parseInt(request.getParameter("nbWeeks"), 0);
                nbTimezones = StringHelper.parseInt(request.getParameter("nbTimezones"), 0);
                int firstUserID = "true".equals(request.getParameter("rangeEnabled")) ? 1 : 0;
                nbUsers = StringHelper.parseInt(request.getParameter("nbUsers"), 0);

                logger = new ConLogger();
                logger.setQuery("SELECT " + getSqlFields() + " FROM W_Entity WHERE ID=" + getId(), "W_Entity");
                logger.checkBeforeUpdate();
                try (PreparedStatement pstmt = con.prepareStatement(
                        "UPDATE W_Entity SET Name=?, AdministratorID=" + (administratorId > 0 ? administratorId : "NULL") + ", nbCategories=" + nbCategories
                        + ", nbWeeks=" + nbWeeks + ", nbTimezones=" + nbTimezones
                        + ", firstUserID=" + firstUserID + ", nbUsers=" + nbUsers + ", UsersPublic=? WHERE ID=" + getId());) {
                    pstmt.setString(1, getName());
                    pstmt.setBoolean(2, visible);

                    pstmt.executeUpdate();
                }
                logger.checkAfterUpdate(con);

                // Three range pairs are read from the request parameters RangeFrom0..2 and
                // RangeTo0..2. Missing ones are stored as 0.
                for (int i = 0; i < 3; i++) {
                    GeneralOptions.setEntityInt(con, getId(), ENTITY_OP.RangeFrom, i, StringHelper.parseInt(request.getParameter(ENTITY_OP.RangeFrom + "" + i), 0), true);
                    GeneralOptions.setEntityInt(con, getId(), ENTITY_OP.RangeTo, i, StringHelper.parseInt(request.getParameter(ENTITY_OP.RangeTo + "" + i), 0), true);
                }
            }

            GeneralOptions.setEntityInt(con, getId(), ENTITY_OP.BeelockEnabled, "true".equals(request.getParameter(ENTITY_OP.BeelockEnabled.name())) ? 1 : 0, true);
            AlertMessage am = setKeypadPrefix(con, request.getParameter("keypadPrefix"), true);
            if (am != null) {
                loggedUser.addAlert(am);
            }
            // The cached entities are reloaded so other requests see the new values.
            G.reloadEntities(con);

        } finally {
            if (logger != null) {
                logger.release();
            }
        }
    }

    /**
     * Inserts entity in the DB according to the servlet request. It also
     * inserts all necessary default categories, weeks and timezones
     *
     * @param con
     * @param request servlet request
     * @return Entity created
     * @throws MeldavexException
     * @throws SQLException
     */
    public static Entity insert(Connection con, HttpServletRequest request) throws MeldavexException, SQLException {
        String name = request.getParameter("name");
        int administratorId = StringHelper.parseInt(request.getParameter("administratorId"), 0);
        int nbCategories = StringHelper.parseInt(request.getParameter("nbCategories"), 0);
        int nbWeeks = StringHelper.parseInt(request.getParameter("nbWeeks"), 0);
        int nbTimezones = StringHelper.parseInt(request.getParameter("nbTimezones"), 0);
        int firstUserID = StringHelper.parseInt(request.getParameter("firstUserID"), 0);
        int nbUsers = StringHelper.parseInt(request.getParameter("nbUsers"), 0);
        boolean visible = "true".equals(request.getParameter(ENTITY_OP.Visible.name()));

        // first user label ID follows those of the existing entities
        int firstUserLabelID = 1001;
        if (G.getEntities().size() > 0) {
            for (Entity en : G.getEntities()) {
                if (en.getFirstUserLabelID() >= firstUserLabelID) {
                    firstUserLabelID = en.getFirstUserLabelID() + 100;
                }
            }
        }

        MeldavexDate timeFrom = new MeldavexDate();
        try {
            int nbDbmUsers = G.getNbUsers(con);
            // The last user number of the range must exist in the DBM. firstUserID 901 with
            // nbUsers 100 ends at 1000, which passes with 1000 DBM users. nbUsers 101 fails.
            if (firstUserID + nbUsers - 1 > nbDbmUsers) {
                throw new ParamException(new Language().get("Users range"), String.valueOf(nbDbmUsers));
            }
            con.setAutoCommit(false);
            con.setThreadCon();

            String sql = "INSERT INTO W_Entity (Name, AdministratorID, nbCategories, nbWeeks, nbTimezones, firstUserID, nbUsers"
                    + ", firstUserLabelID, DateFrom, UsersPublic) VALUES (?,"
                    + (administratorId > 0 ? administratorId : "NULL")
                    + "," + nbCategories + "," + nbWeeks + "," + nbTimezones
                    + "," + firstUserID + "," + nbUsers
                    + "," + firstUserLabelID + ",?,?)";
            int id;
            try (PreparedStatement pstmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);) {
                pstmt.setString(1, name);
                pstmt.setTimestamp(2, new Timestamp(timeFrom.getTimeInMillis()));
                pstmt.setBoolean(3, visible);
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys();) {
                    rs.next();
                    id = rs.getInt(1);
                }
            }

            ConLogger logger = new ConLogger(); // log insert only
            logger.setQuery("SELECT " + getSqlFields() + " FROM W_Entity WHERE ID=" + id, "W_Entity");
            logger.setInsertMode(true);
            logger.checkAfterUpdate(con);

            for (int i = 0; i < 3; i++) {
                GeneralOptions.setEntityInt(con, id, ENTITY_OP.RangeFrom, i, StringHelper.parseInt(request.getParameter(ENTITY_OP.RangeFrom + "" + i), 0), false);
                GeneralOptions.setEntityInt(con, id, ENTITY_OP.RangeTo, i, StringHelper.parseInt(request.getParameter(ENTITY_OP.RangeTo + "" + i), 0), false);
            }

            // Entities are reloaded inside the transaction so the new entity can be looked up. The
            // catch block reloads them again, so the cache does not keep a rolled-back entity.
            G.reloadEntities(con);
            Entity en = G.getEntity(id);
            AlertMessage am = en.setKeypadPrefix(con, request.getParameter("keypadPrefix"), false);
            if (am != null) {
                LoggedUser.get(request.getSession()).addAlert(am);
            }

            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumIntegerDigits(2);
            // Default resources are named after the entity with a two-digit index, e.g. "North
            // C01", "North Wk01", "North DTZ01".
            for (int i = 0; i < en.getNbCategories(); i++) {
                Category.insert(con, new Category(0, en.getName() + " C" + nf.format(i + 1), en.getId(), null));
            }
            for (int i = 0; i < en.getNbWeeks(); i++) {
                Week.insert(con, en.getId(), new JsonWeek(0, en.getName() + " Wk" + nf.format(i + 1)));
            }
            for (int i = 0; i < en.getNbTimezones(); i++) {
                Timezone.insert(con, en.getId(), new JsonTimezone(0, en.getName() + " DTZ" + nf.format(i + 1)));
            }
            GeneralOptions.setEntityInt(con, id, ENTITY_OP.Visible, visible ? 1 : 0, false);
            con.commit();
            con.setAutoCommit(true);
            return en;
        } catch (Exception ex) {
            // Any failure after autoCommit was switched off rolls back the entity row, its options
            // and its default resources together.
            if (!con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(true);
            }
            G.reloadEntities(con);
            throw new MeldavexException(ex);
        } finally {
            con.releaseThreadCon();
        }
    }

    /**
     * @param con
     * @param loggedUser
     * @throws MeldavexException
     * @throws SQLException
     */
    public void delete(Connection con, LoggedUser loggedUser) throws MeldavexException, SQLException {
        // The system entity (id 0) cannot be deleted.
        if (getId() == 0) {
            throw new MeldavexException("Entity not defined!");
        }
        ConLogger logger = null;
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID FROM W_Entity WHERE ID=" + getId(), "W_Entity");
            logger.checkBeforeUpdate();
            con.setAutoCommit(false);

            //delete owned labels
            for (Label l : getLabels()) {
                l.delete(con);
            }
            try (Statement stmt = con.createStatement();) {
                // Unnamed users of the entity go back to the free pool (EntityID NULL). Named
                // users keep their EntityID.
                stmt.executeUpdate("Update Users SET EntityID=NULL WHERE Name IS NULL AND EntityID = " + getId());
                stmt.executeUpdate("DELETE FROM W_Entity WHERE ID = " + getId());
                stmt.executeUpdate("DELETE FROM W_Entity WHERE ID = " + getId());
                // Removes the entity's own options whose names start with "W_", then the
                // per-entity "W_UsersColumns<id>." options.
                stmt.executeUpdate("DELETE FROM GeneralOption"
                        + " WHERE Owner='" + GeneralOptions.getOwnerEntity(getId())
                        + "' AND " + con.getDBMS().substring("Name", 1, 2) + "='W_'");
                String sOptName = "W_UsersColumns" + getId() + ".";
                String sql = "DELETE FROM GeneralOption"
                        + " WHERE " + con.getDBMS().substring("Name", 1, sOptName.length()) + "='" + sOptName + "'";
                stmt.executeUpdate(sql);
            }
            con.commit();
            con.setAutoCommit(true);
            // Entities are reloaded only when the logger sees the row actually changed.
            if (logger.checkAfterUpdate(con) > 0) {
                G.reloadEntities(con);
            }
        } catch (SQLException ex) {
            con.rollback();
            con.setAutoCommit(true);
            throw new MeldavexException("Entity_can_not_be_deleted", ex);
        } finally {
            if (logger != null) {
                logger.release();
            }
        }
    }

    /**
     * Removes all users, categories, weeks... which belong to the entity.
     *
     * @param con
     * @throws MeldavexException
     * @throws SQLException
     */
    public void purge(Connection con) throws MeldavexException, SQLException {
        // The system entity (id 0) cannot be purged.
        if (getId() == 0) {
            throw new MeldavexException("The system entity can not be purged!");
        }

        ConLogger logger = null;
        // Writes go through a second connection, conUpdate, while con still iterates the users
        // result set below. Everything on conUpdate commits or rolls back as one unit.
        Connection conUpdate = G.getDB6000().getConnection(con.getOperatorName());
        try {
            logger = new ConLogger();
            logger.setQuery("SELECT ID, 'all users and resources' FROM W_Entity WHERE ID=" + getId(), "W_Entity");
            logger.checkBeforeUpdate();

            conUpdate.setAutoCommit(false);

            // first delete all users
            MultipleRsUser users = new MultipleRsUser(EnumSet.of(RsUser.COLUMN.OperatorID), getId(), getId());
            users.executeQuery(con);
            // A Comm6000Exception for one user is swallowed so the purge goes on with the
            // remaining users and the tables below.
            while (users.next()) {
                try {
                    users.deleteNoLoad(conUpdate);
                } catch (Comm6000Exception ex) {
                    // send exceptions are ignored...
                }
            }

            try (Statement stmt = conUpdate.createStatement();) {
                List<Category> cats = Category.getCategories(con, getId());
                // Category references in every category column are cleared before the categories
                // themselves are deleted below.
                for (RsUser.COLUMN col : RsUser.COLUMN.getCategories()) {
                    stmt.executeUpdate("UPDATE Users SET " + col.name() + "=NULL WHERE " + col.name() + " IN (" + SqlFormat.listIds(cats) + ")");
                }

                // now detach doors from the weeks and calendars of the entity
                stmt.executeUpdate("UPDATE Doors SET OpenedWeekNb=NULL WHERE OpenedWeekNb IN (SELECT ID FROM Weeks WHERE EntityID=" + getId() + ")");
                stmt.executeUpdate("UPDATE Doors SET ClosedWeekNb=NULL WHERE ClosedWeekNb IN (SELECT ID FROM Weeks WHERE EntityID=" + getId() + ")");
                stmt.executeUpdate("UPDATE Doors SET PbWeekNb=" + Week.getWEEK2424Id() + " WHERE PbWeekNb IN (SELECT ID FROM Weeks WHERE EntityID=" + getId() + ")");
                stmt.executeUpdate("UPDATE Doors SET CalendarID=" + Holiday.getSystemCalendarId() + " WHERE CalendarID IN (SELECT ID FROM Calendars WHERE EntityID=" + getId() + ")");
                //now delete all categories, weeks....

                stmt.executeUpdate("DELETE FROM Calendars WHERE EntityID = " + getId());
                stmt.executeUpdate("DELETE FROM Categories WHERE EntityID = " + getId());
                stmt.executeUpdate("DELETE FROM Weeks WHERE EntityID = " + getId());
                stmt.executeUpdate("DELETE FROM TimeZones WHERE EntityID = " + getId());
                stmt.executeUpdate("DELETE FROM Planning WHERE EntityID = " + getId());
            }
            Label.delete(con, this);

            //reset timeFrom
            try (PreparedStatement pstmt = conUpdate.prepareStatement("UPDATE W_Entity SET DateFrom=? WHERE ID=" + getId());) {
                // DateFrom restarts at the purge time.
                pstmt.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                pstmt.executeUpdate();
            }
            logger.setQuery("SELECT ID, 'purged' FROM W_Entity WHERE ID=" + getId(), "W_Entity");
            logger.checkAfterUpdate(conUpdate);

            conUpdate.commit();

            G.reloadEntities(con);
            conUpdate.setAutoCommit(true);
        } catch (SQLException ex) {
            throw new MeldavexException("Entity_could_not_be_cleared", ex);
        } finally {
            // autoCommit is still false here only when commit was not reached, so the rollback
            // never undoes a committed purge.
            if (!conUpdate.getAutoCommit()) {
                // reset the con mode only if not commited!
                conUpdate.rollback();
                conUpdate.setAutoCommit(true);
            }
            conUpdate.release();
            if (logger != null) {
                logger.release();
            }
        }
    }

    /**
     * @param con connection used to read the option, may be null
     * @return keypad prefix of this entity, empty when not in multi-entity
     * mode or when disabled
     * @throws java.sql.SQLException
     */
    @NotNull
    public String getKeypadPrefix(@Nullable Connection con) throws SQLException {
        if (G.isModeMultiEntity()) {
            if (keypadPrefix == null) {
                // Defaults to id+1, e.g. "1" for the system entity and "5" for entity 4. A stored
                // "0" means disabled and becomes the empty string. The value is cached in
                // keypadPrefix after the first read.
                keypadPrefix = GeneralOptions.getOption(con, GeneralOptions.getOwnerEntity(getId()), "W_KeypadPrefix",
                        String.valueOf(getId() + 1));
                if ("0".equals(keypadPrefix)) {
                    keypadPrefix = "";
                }
            }
            return keypadPrefix;
        } else {
            return "";
        }
    }

    /**
     * @param con DB connection to read and write
     * @param keypadPrefix non-empty string to be used to tnot reuse of Keypad
     * code or null to set inactive
     * @param bLogChange
     * @return warning alert message in case the prefix has conflicts with
     * existing non-empty keypads
     * @throws SQLException
     * @throws ParamException
     */
    public AlertMessage setKeypadPrefix(Connection con, @Nullable String keypadPrefix, boolean bLogChange) throws SQLException, ParamException {
        AlertMessage am = null;
        // keypadPrefix = null means to switch off the automatic keypad number / or explicit request
        if (keypadPrefix != null) {
            for (Entity en : G.getEntities()) {
                if (en.getId() != getId()) {
                    String extPrefix = en.getKeypadPrefix(con);
                    // either inside other range
                    if (!extPrefix.isEmpty() && (extPrefix.startsWith(keypadPrefix) || keypadPrefix.startsWith(extPrefix))) {
                        return new AlertMessage(new Language().tr(TR.Risk_of_keypads_codes_conflicts_with)
                                .replace("$name", en.getName()), AlertMessage.TYPE.ERROR);
                    }
                }
            }

            // look for conflicting Users (including user with Name NULL)
            int prefixLength = keypadPrefix.length();
            ArrayList<String> prefixUsers = null;

            int total = 0, MAX_ENUMERATED = 10;
            Language lng = new Language();
            StringBuilder sb = new StringBuilder("SELECT UserNB FROM Users WHERE ");
            // COALESCE maps the system entity's NULL EntityID to 0, so users of every entity
            // except this one are checked.
            sb.append(con.getDBMS().coalesce("EntityID", "0")).append("<>").append(getId()); // users of other entities
            sb.append(" AND Keypad IS NOT NULL");
            // Special Keypads are out of range
            sb.append(" AND Keypad>=").append(GeneralOptions.getMinKeypadCode());
            // Compares the leading prefixLength characters of the keypad code with the prefix. For
            // prefix "5", keypad 5123 matches.
            sb.append(" AND ").append(con.getDBMS().substring("CAST(Keypad AS CHAR(10))", 1, prefixLength)).append("=?");
            try (PreparedStatement pstmt = con.prepareStatement(sb.toString());) {
                pstmt.setString(1, keypadPrefix);
                try (ResultSet rs = pstmt.executeQuery();) {
                    if (rs.next()) {
                        prefixUsers = new ArrayList<>();
                        do {
                            if (++total <= MAX_ENUMERATED) {
                                prefixUsers.add(" " + lng.tr(TR.Nr) + rs.getString(1));
                            }
                        } while (rs.next());
                    }
                }
            }

            if (prefixUsers != null) {
                String msg = lng.tr(TR.This_prefix_is_used_by_non_entity_users).replace("$name", getName()) + ": ";
                int more = total - MAX_ENUMERATED;
                if (more > 0) {
                    // With more than MAX_ENUMERATED users, entries are dropped from the list until
                    // at least 3 are counted as "others". For total=11, more starts at 1, two
                    // entries are removed, and the message lists 8 users "and 3 others". For
                    // total=15 nothing is removed and it lists 10 "and 5 others".
                    for (; more < 3; more++) { // mention at least 3 others
                        prefixUsers.remove(prefixUsers.size() - 1);
                    }
                }
                msg += lng.tr(prefixUsers.size() == 1 ? TR.User : TR.Users);
                msg += SqlFormat.list(prefixUsers.toArray());
                if (more > 0) {
                    msg += " " + lng.tr(TR.and) + " " + more + " " + lng.tr(TR.others);
                }
                am = new AlertMessage(msg, AlertMessage.TYPE.WARNING);
            }
        }

        // The prefix is stored even when the user-conflict warning was built. Only an entity
        // conflict returns earlier. A null prefix is stored as is and clears the cached value, so
        // getKeypadPrefix reads the option again.
        GeneralOptions.setEntityOption(con, getId(), ENTITY_OP.KeypadPrefix, keypadPrefix, bLogChange);
        this.keypadPrefix = keypadPrefix;
        return am;
    }

    /**
     * @return true for system entity (Enitity.getId()==0)
     */
    public boolean isSystem() {
        return getId() == 0;
    }

    /**
     * @return true if the users of the entity are public (UsersPublic)
     * @throws java.sql.SQLException
     */
    public boolean isVisible() throws SQLException {
        return visible;
    }

    @Override
    public String toString() {
        return Mustache.toStringJson(this);
    }

    /**
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true if Entity is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return true if Entity has Beelock enabled
     * @throws java.sql.SQLException
     */
    public boolean isBeelock() throws SQLException {
        return G.O.isBeelockEnabled(getId());
    }

    /**
     * Returns number of doors where the entity is enabled
     *
     * @param con
     * @return number of doors enabled for the entity
     * @throws SQLException
     */
    public int getNbDoors(Connection con) throws SQLException {
        String sql;
        if (getId() > 0) {
            sql = "SELECT COUNT(*) FROM W_Entity_Doors WHERE EntityID=" + getId();
        } else { // all doors except those private to an entity
            // The system entity counts all doors except those private to some entity.
            sql = "SELECT COUNT(*)-(SELECT COUNT(*) FROM W_Entity_Doors WHERE PrivateFlag=1 ) FROM Doors";
        }
        try (Statement stmt = con.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(sql);) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Returns number of doors private to the entity (for the system entity
     * the doors not assigned to any entity)
     *
     * @param con
     * @return number of private doors of the entity
     * @throws SQLException
     */
    public int getNbDoorsPrivate(Connection con) throws SQLException {
        String sql;
        if (getId() > 0) {
            sql = "SELECT COUNT(*) FROM W_Entity_Doors WHERE PrivateFlag=1 AND EntityID=" + getId();
        } else { //return doors not assigned to any entity
            // The system entity counts the doors that appear in no W_Entity_Doors row.
            sql = "SELECT COUNT(*)-(SELECT COUNT(DISTINCT DoorID) FROM W_Entity_Doors ) FROM Doors";
        }
        try (Statement stmt = con.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(sql);) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * @return has Dinlink defined at least for one user
     */
    public boolean isDinlinked() {
        return nbDinlinked > 0;
    }

    /**
     * Final because the constructor calls it.
     */
    public final int getNbDinlinked(java.sql.Connection con) throws SQLException {
        // The system entity's users are those with EntityID NULL.
        String sql = getId() == 0 ? "SELECT COUNT(*) FROM Users WHERE DinLinkID IS NOT NULL AND EntityID IS NULL"
                : "SELECT COUNT(*) FROM Users WHERE DinLinkID IS NOT NULL AND EntityID =" + getId();
        try (Statement stmt = con.createStatement();) {
            try (ResultSet rs = stmt.executeQuery(sql);) {
                rs.next();
                nbDinlinked = rs.getInt(1);
            }
        }
        return nbDinlinked;
    }

    public final int getGVarId() {
        // Entity 5 gives 0x150005. Ids above 0xFFFF do not fit and yield the same value as the
        // system entity.
        return GVAR_ENTITY_MASK | (getId() > 0xFFFF ? 0 : getId());
    }
}
