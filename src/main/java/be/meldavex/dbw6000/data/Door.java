/*
 * Models a door together with its link to one entity, and gathers the SQL that reads and writes
 * doors and their entity links. Most readers build a query string and pass it to the protected
 * getDoors(con, sql), which turns each result row into a Door by column position, so every query
 * has to supply the same fourteen columns in the same order. The writers are update, setCalendar
 * and updateEntity; after rows actually change they call Server6000. Prog holds a door's week and
 * calendar ids and looks up and caches the calendar position on first use.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.DoorType;
import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.json.JsonDoorProg;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DBMS;
import be.meldavex.dbw6000.utils.DbIDs;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.NameId;
import be.meldavex.dbw6000.utils.SqlFormat;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Door extends NameId {

// PROPERTIES
	private final boolean	lockControl;
	/**
	 * Read straight from the link row's PrivateFlag column. The getters for lock control, user
	 * view and entity id all depend on it.
	 */
	private final boolean	privateAccess;
	private final boolean	viewAllUsers;
	/**
	 * For queries made with entity 0, entityId comes from a constant 0 column.
	 */
	private final int		doorSN, entityId;
	private final DoorType	type;
	/**
	 * Null when the IP column is SQL NULL. isIP checks for that.
	 */
	private final String	IP;
	/**
	 * Built once in the constructor. The Door never changes it, even after update writes new
	 * programming to the database.
	 */
	private final Prog		prog;

	/**
	 * Maps the stored AccessType value to a DoorType by ordinal. A negative or too-large value
	 * raises an ArrayIndexOutOfBoundsException, which is an IndexOutOfBoundsException, so any
	 * unknown value falls back to DOOR instead of failing.
	 */
	static DoorType getType(int dbValue) {
		try {
			return DoorType.values()[dbValue];
		} catch (IndexOutOfBoundsException e) {
			return DoorType.DOOR;
		}
	}

// CLASS PROG
	public static class Prog {
		/**
		 * These are primitive ints while the constructor takes Integer, so passing a null argument
		 * throws NullPointerException on unboxing. Door's constructor always passes ints.
		 */
		private final int openedWeekId, closedWeekId, pbWeekId, calendarId;
		/**
		 * -1 means the position has not been loaded yet.
		 */
		private int       calendarPos;

		public Prog(Integer openedWeekId, Integer closedWeekId, Integer pbWeekId, Integer calendarId) {
			this.openedWeekId = openedWeekId;
			this.closedWeekId = closedWeekId;
			this.pbWeekId = pbWeekId;
			this.calendarId = calendarId;
			this.calendarPos = -1;
		}

		public int getOpenedWeekId() {
			return openedWeekId;
		}

		public int getClosedWeekId() {
			return closedWeekId;
		}

		public int getPbWeekId() {
			return pbWeekId;
		}

		/**
		 * Runs the query only while calendarPos is still negative. If no Calendars row matches,
		 * the value stays -1, and the next call queries again and needs a usable connection.
		 */
		public int getCalendarPos(Connection con) throws SQLException {
			if (calendarPos < 0) {
				try (Statement stmt = con.createStatement();
						ResultSet rs = stmt.executeQuery("SELECT Pos FROM Calendars WHERE ID =" + calendarId);) {
					if (rs.next()) {
						calendarPos = rs.getInt(1);
					}
				}
			}
			return calendarPos;
		}

		public int getCalendarId() {
			return calendarId;
		}
	}

	/**
	 * The parameter order matches result columns 2 to 14 as read in getDoors(con, sql). The type
	 * is passed as a raw number and goes through getType.
	 */
	public Door(int id, String name, int entityId, boolean privateAccess, int doorSN, int openedWeekId, int closedWeekId,
			int pbWeekId, int calendarId, int type, boolean lockControl, String IP, boolean viewAllUsers) {
		super(id, name);
		this.entityId = entityId;
		this.doorSN = doorSN;
		this.type = getType(type);
		this.lockControl = lockControl;
		this.privateAccess = privateAccess;
		this.viewAllUsers = viewAllUsers;
		this.IP = IP;
		this.prog = new Prog(openedWeekId, closedWeekId, pbWeekId, calendarId);
	}

	/**
	 * Supplies result column 14. When G.getDBVersion() is below 55 it puts the literal 0 in its
	 * place, so the column still exists and reads as false for viewAllUsers.
	 */
	static String getSqlFieldEventsView() {
		return G.getDBVersion() >= 55 ? "W_Entity_Doors.EventsView" : "0";
	}

	/**
	 * The result always ends in a WHERE clause, so callers can append " AND ...". For entity 0 the
	 * query lists distinct doors that have no link or have a non-private link. Its column 5 yields
	 * 1 only when the left join found no link, because a NULL ID makes the CASE fall to ELSE. So a
	 * door with no link reads as private, and a door with a common link reads as 0.
	 */
	private static String getSqlSelectEntity(int entityId) {
		if (entityId != 0)
			return "SELECT W_Entity_Doors.ID, Doors.ID, RTRIM(Doors.Name) AS Name, W_Entity_Doors.EntityID, W_Entity_Doors.PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, W_Entity_Doors.LockControlFlag , IP, "
					+ getSqlFieldEventsView() + " FROM W_Entity_Doors "
					+ "JOIN  Doors ON (W_Entity_Doors.DoorID = Doors.ID) "
					+ "WHERE (W_Entity_Doors.EntityID = " + entityId + ")";

		return "SELECT DISTINCT 0, Doors.ID, RTRIM(Doors.Name) AS Name, 0, CASE WHEN W_Entity_Doors.ID>0 THEN 0 ELSE 1 END, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, 0, IP, 0 "
				+ "FROM Doors "
				+ "LEFT JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID = Doors.ID) "
				+ "WHERE (W_Entity_Doors.ID IS NULL OR W_Entity_Doors.PrivateFlag = 0)";
	}

// METHODES

	public boolean isPrivateAccess() {
		return privateAccess;
	}

	/**
	 * A private door always counts as lock-controlled, whatever its LockControlFlag says.
	 */
	public boolean isLockControl() {
		return privateAccess || lockControl;
	}

	/**
	 * A private door always counts as visible to all users, whatever its EventsView value.
	 */
	public boolean isViewAllUsers() {
		return privateAccess || viewAllUsers;
	}

	public int getSN() {
		return doorSN;
	}

	/**
	 * Returns 0 for common doors even when the row carried a real entity id.
	 */
	public int getEntityId() {
		if (isPrivateAccess())
			return entityId;
		return 0;
	}

	public Prog getProg() {
		return prog;
	}

	public DoorType getType() {
		return type;
	}

//// INSTANCE ////	
	public void update(Connection con, JsonDoorProg prog) throws SQLException, MeldavexException {
		ConLogger logger = null;
		try {
			logger = new ConLogger();
			logger.setQuery("SELECT ID, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID FROM Doors WHERE ID=" + getId(), "Doors");
			logger.checkBeforeUpdate();
			// An id of 0 or less leaves out the clause entirely, so the stored CalendarID stays
			// unchanged.
			String sqlCalendar = prog.getP().calendarId > 0 ? ",CalendarID=" + prog.getP().calendarId : "";
			try (PreparedStatement pstmt = con.prepareStatement(
					"UPDATE Doors SET OpenedWeekNb=?, ClosedWeekNb=?, PbWeekNb=? " + sqlCalendar + " WHERE ID=" + getId())) {

				this.setIntFK(pstmt, 1, prog.getP().openedWeekId);
				this.setIntFK(pstmt, 2, prog.getP().closedWeekId);
				this.setIntFK(pstmt, 3, prog.getP().pbWeekId);

				// If no door has this ID, the update count is 0 and nothing is logged or sent.
				if (pstmt.executeUpdate() > 0) {
					logger.checkAfterUpdate(con);
					Server6000.sendDoor(con, getId());
				}
			}
		} finally {
			if (logger != null)
				logger.release();
		}
	}

	/**
	 * <p>
	 * Private doors and common doors can be defined for each entity. Private doors
	 * can have different programming times (opened, closed).
	 * </p>
	 * <p>
	 * In the database:</br>
	 * - Common doors are defined in W_Entity_Doors table</br>
	 * - Private doors are defined in Doors table and W_Entity_Doors table
	 * </p>
	 * 
	 * @throws SQLException
	 */
	public static List<Door> getDoors(Connection con, int entityID) throws SQLException {
		// Lists the doors for an entity sorted by name. Entity 0 returns the shared pool described
		// in getSqlSelectEntity.
		return getDoors(con, getSqlSelectEntity(entityID) + " ORDER BY Name");
	}

	public static Door[] getLockControlDoors(Connection con, int entityID) throws SQLException {
		List<Door> doors = getDoors(con, getSqlSelectEntity(entityID) + " ORDER BY Name");
		// Removes doors in place. The index moves forward only when the door is kept, because a
		// removal shifts the next door into the same slot. For example, with [A locked, B not, C
		// locked], B is removed at i=1 and C is then checked at i=1.
		for (int i = 0; i < doors.size();) {
			if (!doors.get(i).isLockControl())
				doors.remove(i);
			else
				i++;
		}
		return doors.toArray(new Door[doors.size()]);
	}

	/**
	 * Gets a door defined in an entity. Don't forget that private doors are only
	 * visible from the entity they belong to.
	 * 
	 * @return the first matching door, or null if none matches
	 * @throws SQLException
	 */
	public static Door getEntityDoor(Connection con, int doorID, int entityID) throws SQLException {
		// There is no ORDER BY here, so if several rows match, the first one in database order is
		// returned.
		String sql = getSqlSelectEntity(entityID) + " AND Doors.ID=" + doorID;
		List<Door> doors = getDoors(con, sql);

		if (doors.size() > 0)
			return doors.get(0);
		return null;
	}

	public static Door getEntityDoorBySN(Connection con, int doorSN, int entityID) throws SQLException {
		// Same approach as getEntityDoor but matches on DoorSN. If several doors share a serial
		// number, whichever the database returns first wins.
		String sql = getSqlSelectEntity(entityID) + " AND Doors.DoorSN=" + doorSN;
		List<Door> doors = getDoors(con, sql);

		if (doors.size() > 0)
			return doors.get(0);
		return null;
	}

	/**
	 * For a real entity this filters on the link's flag. For entity 0, "PrivateFlag IS NULL" keeps
	 * only doors with no link at all, while "=0" keeps doors that have a common link.
	 */
	public static List<Door> getDoors(Connection con, int entityID, boolean bPrivate) throws SQLException {
		if (entityID != 0)
			return getDoors(con, getSqlSelectEntity(entityID) + " AND PrivateFlag = " + (bPrivate ? "1" : "0") + " ORDER BY Name");
		return getDoors(con, getSqlSelectEntity(entityID) + " AND PrivateFlag " + (bPrivate ? " IS NULL" : "=0") + " ORDER BY Name");
	}

	/**
	 * Returns the IDs of the doors available as common doors for the given entity.
	 * 
	 * @throws SQLException
	 */
	public static List<Integer> getAvailableCommonDoorIds(Connection con, int entityId) throws SQLException {
		// Entity 0 is rejected with IllegalArgumentException rather than returning a list.
		if (entityId == 0)
			throw new IllegalArgumentException("Entity not defined !");
		// The join matches private links only. A door with no private link gets a NULL PrivateFlag
		// and is kept, and a door private to this entity is kept through EntityID. A door private
		// to another entity, say entity 5 when asking for entity 3, matches neither test and is
		// dropped.
		final String sql = "SELECT Doors.ID FROM Doors LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID AND PrivateFlag=1) "
				+ "WHERE PrivateFlag IS NULL OR EntityID=" + entityId;
		ArrayList<Integer> ids = new ArrayList<>();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql);) {
			while (rs.next())
				ids.add(rs.getInt(1));
		}
		return ids;
	}

	public static List<Door> getAvailableCommonDoors(Connection con, int entityId) throws SQLException {
		if (entityId == 0)
			throw new IllegalArgumentException("Entity not defined !");
		// Uses the same filter as getAvailableCommonDoorIds but returns full doors. The NULL
		// columns 1 and 4 read as 0 through getInt, a NULL PrivateFlag reads as false, and column
		// 12 is fixed at 0, so lockControl is always false.
		final String sql = "SELECT NULL, Doors.ID, RTRIM(Doors.Name), NULL, PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, 0, IP, "
				+ getSqlFieldEventsView()
				+ " FROM Doors LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID AND PrivateFlag=1) "
				+ "WHERE PrivateFlag IS NULL OR EntityID=" + entityId;
		return getDoors(con, sql);
	}

	public static List<Integer> getAvailablePrivateDoorIds(Connection con, int entityId) throws SQLException {
		if (entityId == 0)
			throw new IllegalArgumentException("Entity not defined !");

		// Excludes doors linked to any other entity (the reserved alias) and doors used in weeks
		// of categories whose entityID is NULL. It then keeps only doors already flagged private
		// here or doors with neither an opened nor a closed week set. DISTINCT removes the
		// duplicate rows these joins can produce.
		final String sql = "SELECT DISTINCT Doors.ID FROM Doors "
				+ " LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID ) "
				+ " LEFT JOIN W_Entity_Doors reserved ON ( reserved.DoorID = Doors.ID AND (reserved.entityId<>" + entityId + ") ) "
				+ " LEFT JOIN ( CategWeekDoors JOIN ( CategoryWeeks JOIN Categories  ON (CategoryWeeks.CategoryNb=Categories.ID AND Categories.entityID IS NULL)) ON (CategWeekDoors.CategWeekID=CategoryWeeks.ID)) "
				+ " ON ( Doors.ID=CategWeekDoors.DoorID ) "
				+ "WHERE (reserved.ID IS NULL) AND (Categories.ID IS NULL) AND (W_Entity_Doors.PrivateFlag=1 OR (OpenedWeekNb IS NULL AND ClosedWeekNb IS NULL ) )";

		ArrayList<Integer> ids = new ArrayList<>();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next())
				ids.add(rs.getInt(1));
		}
		return ids;
	}

	/**
	 * Returns the doors available as private doors for the specified entity.
	 * 
	 * @param usurpateFromSystem
	 *        user is SYSTEM superadmin and wants to see other entity's doors
	 * @throws SQLException
	 */
	public static List<Door> getAvailablePrivateDoors(Connection con, int entityId, boolean usurpateFromSystem) throws SQLException {
		if (entityId == 0)
			throw new IllegalArgumentException("Entity not defined !");

		String sql;
		// When usurpateFromSystem is true, the category and programming filters are dropped,
		// leaving only the exclusion of doors linked to another entity.
		if (usurpateFromSystem) {
			sql = "SELECT DISTINCT NULL, Doors.ID, RTRIM(Doors.Name), NULL, W_Entity_Doors.PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, CalendarID, AccessType, 0, IP, "
					+ getSqlFieldEventsView()
					+ " FROM Doors  "
					+ " LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID ) "
					+ " LEFT JOIN W_Entity_Doors reserved ON ( reserved.DoorID = Doors.ID AND (reserved.entityId<>" + entityId + ") ) "
					+ "WHERE (reserved.ID IS NULL) ";
		} else {
			sql = "SELECT DISTINCT NULL, Doors.ID, RTRIM(Doors.Name), NULL, W_Entity_Doors.PrivateFlag, Doors.DoorSN, OpenedWeekNb, ClosedWeekNb, PbWeekNb, Doors.CalendarID, Doors.AccessType, 0, IP, "
					+ getSqlFieldEventsView()
					+ " FROM Doors  "
					+ " LEFT JOIN W_Entity_Doors ON ( W_Entity_Doors.DoorID = Doors.ID ) "
					+ " LEFT JOIN W_Entity_Doors reserved ON ( reserved.DoorID = Doors.ID AND (reserved.entityId<>" + entityId + ") ) "
					+ " LEFT JOIN ( CategWeekDoors JOIN ( CategoryWeeks JOIN Categories  ON (CategoryWeeks.CategoryNb=Categories.ID AND Categories.entityID IS NULL)) ON (CategWeekDoors.CategWeekID=CategoryWeeks.ID)) "
					+ " ON ( Doors.ID=CategWeekDoors.DoorID ) "
					+ "WHERE (reserved.ID IS NULL) AND (Categories.ID IS NULL) AND (W_Entity_Doors.PrivateFlag=1 OR (OpenedWeekNb IS NULL AND ClosedWeekNb IS NULL ) )";

		}
		return getDoors(con, sql);
	}

	/**
	 * Column 1 is never read. SQL NULL ints read as 0 and NULL booleans as false. Column 14 counts
	 * as true only when it equals 1.
	 */
	protected static List<Door> getDoors(Connection con, String sql) throws SQLException {
		Door d;
		ArrayList<Door> doors = new ArrayList<>();

		try (Statement stmt = con.createStatementReadOnly();
				ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				// Each column position must line up with the constructor parameters. Adding or
				// moving a column in any query above shifts every later field.
				d = new Door(rs.getInt(2),
						rs.getString(3),
						rs.getInt(4),
						rs.getBoolean(5),
						rs.getInt(6),
						rs.getInt(7),
						rs.getInt(8),
						rs.getInt(9),
						rs.getInt(10),
						rs.getInt(11),
						rs.getBoolean(12),
						rs.getString(13),
						rs.getInt(14) == 1);

				doors.add(d);
			}
		}
		return doors;
	}

	/**
	 * Assigns the given calendar to the entity's private doors that still use the
	 * system calendar.
	 * 
	 * @param calendarId
	 *        new calendar
	 * @throws SQLException
	 */
	public static void setCalendar(Connection con, int entityId, int calendarId) throws SQLException {
		// Only private doors of the entity that still point to the system calendar are changed.
		// Doors with any other calendar keep it.
		String sql;
		final int sysCalendarId = Holiday.getSystemCalendarId();

		// Each DBMS needs its own syntax for an update limited by a join: Oracle uses a subquery,
		// MySQL a multi-table UPDATE, and the default uses UPDATE ... FROM with a join.
		switch (con.getDBMS()) {
			case ORACLE:
				sql = "UPDATE Doors SET CalendarID=" + calendarId + "WHERE CalendarID=" + sysCalendarId
						+ " AND ID IN (SELECT DoorID FROM W_Entity_Doors ed WHERE ed.PrivateFlag=1 AND ed.EntityID=" + entityId + ")";
				break;
			case MYSQL:
				sql = "UPDATE Doors, W_Entity_Doors SET Doors.CalendarID= " + calendarId + " WHERE (Doors.CalendarID=" + sysCalendarId
						+ ") AND (W_Entity_Doors.DoorID = Doors.ID) AND W_Entity_Doors.PrivateFlag=1 AND W_Entity_Doors.EntityID=" + entityId;
				break;
			default:
				sql = "UPDATE Doors SET CalendarID= " + calendarId + " FROM Doors "
						+ "LEFT JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID = Doors.ID) "
						+ "WHERE Doors.CalendarID=" + sysCalendarId + " AND PrivateFlag=1 AND W_Entity_Doors.EntityID=" + entityId;
						
		}

		try (Statement stmt = con.createStatement()) {
			// The private doors are sent to Server6000 only when at least one row changed.
			if (stmt.executeUpdate(sql) > 0) {
				Server6000.sendPrivateDoors(con, entityId);
			}
		}
	}

	/**
	 * 
	 * @param _privateIds
	 *        can be null
	 * @param _commonIds
	 *        can be null
	 * @throws SQLException
	 */
	public static void updateEntity(Connection con, LoggedUser loggedUser, int entityId, int[] _privateIds, int[] _commonIds,
			int[] _lockControlIds, int[] _EventsViewDids) throws SQLException {
		// Entity 0 is rejected before any query runs.
		if (entityId == 0)
			throw new IllegalArgumentException("Entity not defined !");

		// calendar of the entity (1 when the entity has none)
		int calendarId;
		try (Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT ID FROM Calendars WHERE EntityID=" + entityId)) {
			calendarId = 1;
			if (rs.next()) {
				calendarId = rs.getInt(1);
			}
		}

		ConLogger logger = null;
		// Holds the last statement text so the rethrown SQLException names it. If the failure
		// comes before the first statement is built, the message is "Error".
		String sql = "Error";
		PreparedStatement pstmt = null;
		try {
			// Null arrays become empty lists, so the contains checks and SqlFormat.list calls
			// below never see null.
			ArrayList<Integer> privateIds = new ArrayList<Integer>();
			if (_privateIds != null)
				for (int doorId : _privateIds)
					privateIds.add(doorId);

			ArrayList<Integer> commonIds = new ArrayList<Integer>();
			if (_commonIds != null)
				for (int doorId : _commonIds)
					commonIds.add(doorId);

			ArrayList<Integer> removedPrivateDoors = new ArrayList<Integer>();
			ArrayList<Integer> commonToPrivateDoors = new ArrayList<Integer>();
			ArrayList<Integer> insertedPrivateDoors = new ArrayList<Integer>();
			ArrayList<Integer> insertedCommonDoors = new ArrayList<Integer>();
			// Look for doors that are no longer private
			final List<Door> oldDoors = getDoors(con, entityId);

			// A door that moves from private to common is also added to removedPrivateDoors. For
			// example, if door 7 was private and now appears only in commonIds, its programming is
			// reset as a removed private door.
			for (Door d : oldDoors) {
				if (d.isPrivateAccess() && !privateIds.contains(d.getId())) {
					// was private but is no longer private
					removedPrivateDoors.add(d.getId());
				} else if (!d.isPrivateAccess() && privateIds.contains(d.getId()))
					// was common but is now private
					commonToPrivateDoors.add(d.getId());
			}

			// Look for new Doors
			for (int id : privateIds) {
				// not in oldDoors
				if (DbIDs.findElement(id, oldDoors) == null)
					insertedPrivateDoors.add(id);
			}
			// Look for new Doors
			for (int id : commonIds) {
				// not in oldDoors
				if (DbIDs.findElement(id, oldDoors) == null)
					insertedCommonDoors.add(id);
			}

			logger = new ConLogger();
			// The before-snapshot lists the entity's link rows by link ID, so checkAfterUpdate can
			// compare against the same query.
			logger.setQuery(getSqlSelectEntity(entityId) + " ORDER BY W_Entity_Doors.ID", "W_Entity_Doors");
			logger.checkBeforeUpdate();

			// The categories are read before auto-commit is turned off. They drive the
			// CategWeekDoors cleanup below.
			List<Category> cats = Category.getCategories(con, entityId);
			// Every statement from here to the commit runs in one transaction.
			con.setAutoCommit(false);

			// Remove doors
			sql = "DELETE FROM W_Entity_Doors WHERE EntityID=" + entityId + " AND DoorID NOT IN(" + SqlFormat.list(privateIds) + "," + SqlFormat.list(commonIds) + ")";
			pstmt = con.prepareStatement(sql);
			pstmt.executeUpdate();

			// Update private doors
			sql = "UPDATE W_Entity_Doors SET PrivateFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN(" + SqlFormat.list(privateIds) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.setBoolean(1, true);
			pstmt.executeUpdate();

			// Update common doors
			sql = "UPDATE W_Entity_Doors SET PrivateFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN(" + SqlFormat.list(commonIds) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.setBoolean(1, false);
			pstmt.executeUpdate();

			// Insert new doors
			sql = "INSERT INTO W_Entity_Doors (EntityID, PrivateFlag, DoorID) VALUES (" + entityId + ", ?, ?)";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			for (int id : insertedPrivateDoors) {
				pstmt.setBoolean(1, true);
				pstmt.setInt(2, id);
				pstmt.addBatch();
			}
			for (int id : insertedCommonDoors) {
				pstmt.setBoolean(1, false);
				pstmt.setInt(2, id);
				pstmt.addBatch();
			}
			pstmt.executeBatch();

			sql = "UPDATE W_Entity_Doors SET LockControlFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN (" + SqlFormat.list(_lockControlIds) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.setBoolean(1, true);
			pstmt.executeUpdate();

			// Only common doors have their lock-control flag cleared here. Private doors keep
			// their stored flag, and isLockControl treats them as lock-controlled regardless.
			sql = "UPDATE W_Entity_Doors SET LockControlFlag = ? WHERE EntityID=" + entityId + " AND DoorID IN (" + SqlFormat.list(commonIds)
					+ ") AND DoorID NOT IN (" + SqlFormat.list(_lockControlIds) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.setBoolean(1, false);
			pstmt.executeUpdate();

			// Uses the same version test as getSqlFieldEventsView, so the EventsView column is
			// written only when it is also read.
			if (G.getDBVersion() >= 55) {
				// EVENTS VIEW
				sql = "UPDATE W_Entity_Doors SET EventsView = 1 WHERE EntityID=" + entityId + " AND DoorID IN (" + SqlFormat.list(_EventsViewDids) + ")";
				pstmt.close();
				pstmt = con.prepareStatement(sql);
				pstmt.executeUpdate();

				// IN common doors unchecked events view
				sql = "UPDATE W_Entity_Doors SET EventsView = 0 WHERE EntityID=" + entityId + " AND DoorID IN (" + SqlFormat.list(commonIds)
						+ ") AND DoorID NOT IN (" + SqlFormat.list(_EventsViewDids) + ")";
				pstmt.close();
				pstmt = con.prepareStatement(sql);
				pstmt.executeUpdate();
			}

			// Delete automatically from Category definition when a door is no longer
			// present
			if (con.getDBMS() == DBMS.ORACLE) {
				sql = "DELETE FROM CategWeekDoors " + "WHERE CategWeekID IN (SELECT ID FROM CategoryWeeks WHERE CategoryNb IN (" + SqlFormat.listIds(cats)
						+ ")) " + "AND DoorID NOT IN(" + SqlFormat.list(privateIds) + "," + SqlFormat.list(commonIds) + ")";
			} else {
				sql = "DELETE CategWeekDoors FROM CategWeekDoors, CategoryWeeks  "
						+ "WHERE CategoryWeeks.CategoryNb IN (" + SqlFormat.listIds(cats) + ") " + "AND DoorID NOT IN(" + SqlFormat.list(privateIds) + ","
						+ SqlFormat.list(commonIds) + ") " + "AND (CategWeekDoors.CategWeekID = CategoryWeeks.ID)";
			}

			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.executeUpdate();

			// reset months, week and calendar programming when door has been removed
			sql = "UPDATE Doors SET OpenedWeekNb=NULL, ClosedWeekNb=NULL, PbWeekNb=NULL, CalendarID=" + Holiday.getSystemCalendarId() + " WHERE ID IN("
					+ SqlFormat.list(removedPrivateDoors) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.executeUpdate();
			// if week programmed, it should be 24 on 24
			sql = "UPDATE Doors SET PbWeekNb=" + Week.getWEEK2424Id() + " WHERE PbWeekNb IS NOT NULL AND ID IN(" + SqlFormat.list(removedPrivateDoors) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.executeUpdate();

			// reset months, week and calendar programming when door changes from common to
			// private (or new inserted private door)
			sql = "UPDATE Doors SET OpenedWeekNb=NULL, ClosedWeekNb=NULL, CalendarID=" + calendarId + " WHERE ID IN(" + SqlFormat.list(commonToPrivateDoors)
					+ "," + SqlFormat.list(insertedPrivateDoors) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.executeUpdate();
			// if week programmed, it should be 24 on 24
			sql = "UPDATE Doors SET PbWeekNb=" + Week.getWEEK2424Id() + " WHERE PbWeekNb IS NOT NULL AND ID IN(" + SqlFormat.list(commonToPrivateDoors) + ","
					+ SqlFormat.list(insertedPrivateDoors) + ")";
			pstmt.close();
			pstmt = con.prepareStatement(sql);
			pstmt.executeUpdate();

			pstmt.close();

			// Auto-commit is restored before the after-snapshot, and the snapshot is taken only
			// after a successful commit.
			con.commit();
			con.setAutoCommit(true);
			logger.checkAfterUpdate(con);
		} catch (SQLException ex) {
			if (!con.getAutoCommit()) {
				con.rollback();
				con.setAutoCommit(true);
			}
			throw new SQLException(sql, ex);
		} finally {
			if (pstmt != null)
				pstmt.close();
			if (logger != null)
				logger.release();
		}
	}

	/**
	 * Keeps the raw address out of Jackson's JSON output.
	 */
	@JsonIgnore
	public String getIP() {
		return IP;
	}

	public boolean isIP() {
		// True only for doors that are not APERIO and have a non-empty IP, so a null or "" address
		// gives false.
		return (getType() != DoorType.APERIO) && IP != null && IP.length() > 0;
	}

}
