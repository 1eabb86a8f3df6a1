/*
 * Reads, inserts, updates and deletes rows of the Planning table, keeping one row's values in an
 * EnumMap keyed by column. A row gets into the map either from the constructor that loads by ID,
 * or from executeQuery followed by next(), which steps through an entity's events. For writes,
 * fillMap first copies a JSON event into the map; setDoorIds turns door IDs into a bitmask and
 * works out the controller. The SQL is then built from the COLUMN enum in declaration order.
 * Changes are recorded through ConLogger, and checkUploadController sends the planning to the
 * controller when the event falls within about three days.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.json.JsonPlanningEvent;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.SqlFormat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;

/**
 *
 * Planning
 * 
 */
public final class RsPlanning extends MeldavexRS {
	
	/**
	 * Cursor opened by executeQuery or the loading constructor; next() reads from it and close()
	 * releases it. It stays null until one of those runs.
	 */
	private ResultSet rs;
	/**
	 * Sets the size of the door bitmask: 200 bits make 25 bytes, and door positions at 200 or
	 * above are dropped by setDoorIds.
	 */
	public static final int NB_MAX_DOOR = 200;
	protected EnumMap<COLUMN, Object> map;
	/**
	 * Used as the filter in executeQuery; when an event is loaded by ID it is taken from that
	 * row's EntityId column.
	 */
	final int entityId;   // entity the planned events belong to

	public enum TYPE {
		PLANNED_ACTION_LOCKED(1), 
		PLANNED_ACTION_FREE(2), 
		PLANNED_ACTION_CANCELFREE(3); 
		private final int value;
		TYPE(int value){
			this.value = value;
		}
		
		/**
		 * Maps a stored PlanningType number to a constant by position n-1, so declaration order
		 * must stay 1, 2, 3. Any other number, such as 0 (index -1) or 4, falls back to
		 * PLANNED_ACTION_LOCKED.
		 */
		public static TYPE get(int n) {
			try {
				return values()[n-1];
			} catch (IndexOutOfBoundsException e){
				return PLANNED_ACTION_LOCKED;
			}
		}

		public String getImage() {
			switch (this) {
			case PLANNED_ACTION_LOCKED:
				return "<img src='images/D_CL.gif'>";
			case PLANNED_ACTION_FREE:
				return "<img src='images/D_UL.gif'>";
			case PLANNED_ACTION_CANCELFREE:
				return "<img src='images/D_NORMAL.gif'>";
			default:
				return "<img height='20'>";
			}
		}

		public int getValue() {
			return value;
		}
	}
	
	
	/**
	 * Declaration order matters: next() reads result columns by position in this order, and
	 * insert/update bind parameters in the same order.
	 */
	public enum COLUMN implements DbColumn {
		ID(Types.INTEGER),
		CtrlID(Types.INTEGER),
		DateBegin(Types.TIMESTAMP),
		DateEnd(Types.TIMESTAMP),
		PlanningType(Types.TINYINT), // Free, Unlock, LockAfterFree
		ListOfDoors(Types.BINARY), // first door=>bit0
		EntityId(Types.INTEGER), // detail of reader or controller or door.Section to which the event is assigned to or 0 if compe controller
		Name(Types.VARCHAR);

		int sqlType;
		
		private COLUMN(int sqlType){
			this.sqlType = sqlType;
		}
		
		@Override
		public int getSQLType() {
			return sqlType;
		}

		/**
		 * The "Planning.<name>" form serves both as the fully qualified column name and as the
		 * translation key in getTitle.
		 */
		@Override
		public String toString(){
			return "Planning."+name();
		}

		public String getTitle(Language lng) {
			return lng.get(toString());
		}

		@Override
		public String getTitle() {
			return this.getTitle(new Language());
		}

		@Override
		public String getFqn() {
			return toString();
		}

	}

	/**
	 * Casts to COLUMN, so passing a DbColumn of another enum throws ClassCastException.
	 */
	@Override
	public Object getObject(DbColumn c) {
		return map.get((COLUMN)c);
	}

	@Override
	public void setObject(DbColumn c, Object value) {
		map.put((COLUMN)c, value);
	}

	/**
	 * Leaves the map empty until next() or fillMap fills it.
	 */
	public RsPlanning(int entityId) {
		this.entityId = entityId;
		this.map = new EnumMap<>(COLUMN.class);
	}

	public RsPlanning(Connection con, int id) throws SQLException, MeldavexException {
		this.map = new EnumMap<>(COLUMN.class);
		try (Statement stmt = con.createStatementReadOnly()) {
			StringBuilder sb = new StringBuilder("SELECT ");
			sb.append(SqlFormat.list(COLUMN.values()));
			sb.append(" FROM Planning ");
			sb.append(" WHERE ID=").append(id);
		
			rs = stmt.executeQuery(sb.toString());
			// The map must be filled by next() before entityId can be read from it. When no row is
			// found, the exception leaves the final field unassigned, which is legal.
			if (!this.next()) {
				throw new MeldavexException("Planned event " + id + " not found");
			}
			this.entityId = getInt(COLUMN.EntityId);
			this.close();
		}
	}

	/**
	 * Matches this.entityId against EntityID after COALESCE turns null into 0. An entityId of 0
	 * therefore lists events stored with a null EntityId, which insert writes for entityId <= 0.
	 * When bShowPassed is false, only events ending after now are kept.
	 */
	public void executeQuery(Connection con, boolean bShowPassed) throws SQLException {
		StringBuilder sb = new StringBuilder("SELECT ");
		sb.append(SqlFormat.list(COLUMN.values()));
		sb.append(" FROM Planning ");
		sb.append(" WHERE COALESCE(EntityID,0)=").append(entityId);
		if (!bShowPassed) {
			sb.append(" AND DateEnd > ?");
		}
		sb.append(" ORDER BY DateBegin ASC ");

		PreparedStatement pstmt = con.prepareStatement(sb.toString());
		// The statement is not closed in this method. Because of closeOnCompletion, close() on the
		// result set later releases it too.
		pstmt.closeOnCompletion(); // close() then closes the statement with the result set
		if (!bShowPassed){
			pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
		}	
		
		rs = pstmt.executeQuery();
	}

	/**
	 * Copies every column by position. TIMESTAMP columns are read with getTimestamp, so the later
	 * casts to Timestamp in checkUploadController hold.
	 */
	public boolean next() throws SQLException {
		if (!rs.next())
			return false;
		int i = 1;
		for (COLUMN e : COLUMN.values()) {
			if (e.getSQLType() == Types.TIMESTAMP) {
				map.put(e, rs.getTimestamp(i++));
			} else {
				map.put(e, rs.getObject(i++));
			}
		}
		return true;
	}

	public void close() throws SQLException {
		if (rs != null) {
			rs.close();
		}
	}

	/**
	 * Leaves ID and EntityId untouched. setDoorIds also sets CtrlID and ListOfDoors and runs
	 * queries on con.
	 */
	void fillMap(Connection con, JsonPlanningEvent event) throws SQLException, MeldavexException {
		map.put(COLUMN.Name, event.getName());
		map.put(COLUMN.PlanningType, event.getType());
		setDoorIds(con, event.getDoorIds());
		map.put(COLUMN.DateBegin, event.getDateBegin());
		map.put(COLUMN.DateEnd, event.getDateEnd());
	}

	/**
	 * To upload to controller a planning event If within 3 days (approx.)
	 * 
	 * @param con
	 * @return
	 */
	public boolean checkUploadController(Connection con) {
		// Returns false when the event ended before now or begins more than 3 days ahead; a null
		// date does not exclude it. Otherwise it sends the planning for the CtrlID in the map and
		// returns true, even when the send fails.
		long millis = System.currentTimeMillis();

		Timestamp timeEnd = (Timestamp) map.get(COLUMN.DateEnd);
		if (timeEnd != null && timeEnd.getTime() < millis) {
			return false;
		}
		// 3*24*3600*1000 = 259,200,000 ms, which still fits in an int.
		millis += 3 * 24 * 3600 * 1000; // 3 Days
		Timestamp timeBegin = (Timestamp) map.get(COLUMN.DateBegin);
		if (timeBegin != null && timeBegin.getTime() > millis) {
			return false;
		}
		try {
			Server6000.sendPlanning(con, getInt(COLUMN.CtrlID));
		} catch (SQLException ex) {
			// The send failure is only logged and not passed to the caller.
			LogManager.getLogger(LOG.JDBC).error(ex);
		}
		return true;
	}

	/**
	 * Inserts a new Planning
	 * 
	 * @param con
	 * @param event
	 * @param entityId
	 * @return
	 * @throws SQLException
	 * @throws MeldavexException
	 */
	public int insert(Connection con, JsonPlanningEvent event, int entityId) throws SQLException, MeldavexException {
		fillMap(con, event);
		// The entityId parameter is used here, not the field; values <= 0 are stored as NULL.
		map.put(COLUMN.EntityId, entityId>0 ? entityId : null);
		// EnumSet iterates in declaration order, so the column list and the parameter binding
		// below line up. Eight columns minus ID give seven placeholders.
		EnumSet<COLUMN> fields = EnumSet.complementOf(EnumSet.of(COLUMN.ID)); // All columns	except ID
		StringBuilder sb = new StringBuilder("INSERT INTO Planning (");
		fields.forEach((c) -> { sb.append(c.name()).append(','); }); 
		sb.setLength(sb.length()-1); // remove last ','
		sb.append(") VALUES (");
		for (int i=0; i<fields.size(); i++){
			sb.append("?,");
		}
		sb.setLength(sb.length()-1); // remove last ','
		sb.append(")");

		try (PreparedStatement pstmt = con.prepareStatement(sb.toString(), PreparedStatement.RETURN_GENERATED_KEYS)) {
			int i = 1;
			for (COLUMN c : fields){
				Object o = map.get(c);
				if (o != null){
					pstmt.setObject(i++, o, c.getSQLType());
				} else {
					pstmt.setNull(i++, c.getSQLType());
				}
			}
			pstmt.executeUpdate();
			
			// Reads the generated ID, then has ConLogger record the newly inserted row.
			try (ResultSet keys = pstmt.getGeneratedKeys()) {
				keys.next();
				final int id = keys.getInt(1);
				
				// ---- Logger ----- after SQL update 
				ConLogger logger = new ConLogger();
				logger.setQuery("SELECT ID," + SqlFormat.list(fields) + " FROM Planning WHERE ID = " + id, "Planning");
				logger.setInsertMode(true);
				logger.checkAfterUpdate(con);
				
				return id;
			}
		}
	}

	public void update(Connection con, JsonPlanningEvent event, LoggedUser loggedUser) throws SQLException, MeldavexException {
		// This first call uses the CtrlID and dates still in the map before fillMap replaces them.
		// The call after a successful update uses the new values, so both the old and the new
		// controller get the planning.
		checkUploadController(con);
		fillMap(con, event);

		// Leaving out EntityId means an update never moves an event to another entity.
		EnumSet<COLUMN> fields = EnumSet.complementOf(EnumSet.of(COLUMN.ID, COLUMN.EntityId)); // All columns except ID, EntityId
		StringBuilder sb = new StringBuilder("UPDATE Planning SET ");
		// Null values are written as a literal NULL with no placeholder, so the binding loop skips
		// nulls to keep indexes aligned. With DateEnd null, the six fields need only five
		// parameters.
		fields.forEach((c) -> { sb.append(c.name()).append(getObject(c)!=null ? "=?," : "=NULL,");});
		sb.setLength(sb.length()-1); // remove last ','
		// ID comes from the map, so a row must already have been loaded through the constructor or
		// next().
		sb.append(" WHERE ID = ").append(map.get(COLUMN.ID));
		PreparedStatement pstmt = con.prepareStatement(sb.toString());
		int i = 1;
		for (COLUMN c : fields){
			Object o = map.get(c);
			if (o != null) {
				pstmt.setObject(i++, o, c.getSQLType());
			}
		}
		
		// ---- Logger ----- before SQL update 
		ConLogger logger = null;
		// ConLogger takes its snapshot before the update and compares after it. release() runs in
		// the finally block even when the update throws.
		try {
			logger = new ConLogger();
			logger.setQuery("SELECT " + SqlFormat.list(fields) + " FROM Planning WHERE ID = " + getId(), "Planning");
			logger.checkBeforeUpdate();
	
			if (pstmt.executeUpdate() > 0) {
				pstmt.close();
				logger.checkAfterUpdate(con);
				checkUploadController(con);
			}
		} finally {
			if (logger!= null){
				logger.release();
			}
			pstmt.close();
		}
	}

	/**
	 * Any SQLException is wrapped under a translation key. The controller is told only when a row
	 * was actually deleted, using the CtrlID and dates still in the map.
	 */
	public void delete(Connection con, LoggedUser loggedUser) throws MeldavexException { // remove planning
		ConLogger logger = null;
		try {
			// ---- Logger ----- before SQL update 
			logger = new ConLogger();
			logger.setQuery("SELECT ID FROM Planning WHERE ID=" + getId(), "Planning");
			logger.checkBeforeUpdate();
			try (Statement stmt = con.createStatement()) {
				if (stmt.executeUpdate("DELETE FROM Planning WHERE ID = " + getId()) > 0) {
					// ---- Logger ----- after SQL update 
					logger.checkAfterUpdate(con);
					checkUploadController(con);
				}
			}
		} catch (SQLException ex) {
			throw new MeldavexException("Planned_event_can_not_be_deleted", ex);
		} finally {
			if (logger!= null){
				logger.release();
			}
		}
	}

	/**
	 * These getters read the map, so a row must have been loaded or filled first.
	 */
	public int getId() {
		return getInt(COLUMN.ID);
	}

	public String getName() {
		return getString(COLUMN.Name);
	}

	public int getEntityId() {
		return getInt(COLUMN.EntityId);
	}
    
	/** 
	 * @return Free, Unlock, LockAfterFree 
	 */
	public TYPE getPlanningType(){
		return TYPE.get(getInt(COLUMN.PlanningType));
	}

	/**
	 * Bit k of byte i stands for door position 8*i+k. For example, byte 0 = 0x05 and byte 1 = 0x01
	 * give positions 0, 2 and 8. Those positions are then matched to door IDs on this controller.
	 * The result follows database row order, and slots without a matching door stay 0.
	 */
	public int[] getDoorIds(Connection con) throws SQLException {
		byte[] doorBits =  (byte[])getObject(COLUMN.ListOfDoors);
		if (doorBits == null) {
			return new int[0]; // compe entity. All the compe doors are included
		} else {
			ArrayList<Integer> doorPos = new ArrayList<>();
			int iPos = 0;
			for (int i = 0; i < doorBits.length; i++) {
				// The shift goes 1, 2, ... 128, which is eight passes per byte, and iPos advances
				// once per bit whether it is set or not.
				for (int shift = 1; shift <= 128; shift <<= 1) {
					if ((doorBits[i] & shift) != 0) {
						doorPos.add(iPos);
					}
					iPos++;
				}
			}
			int[] doorIds = new int[doorPos.size()];
			if (doorPos.size() > 0) {
				try (Statement stmt = con.createStatement()) {
					try (ResultSet doorRs = stmt
							.executeQuery("SELECT ID FROM Doors WHERE CtrlID=" + getInt(COLUMN.CtrlID) + " AND Pos IN ("
									+ SqlFormat.list(doorPos) + ")")) {
						int i = 0;
						while (doorRs.next()) {
							doorIds[i++] = doorRs.getInt(1);
						}
					}
				}
			}
			return doorIds;
		}
	}

	/**
	 * Builds a 25-byte mask from the doors' positions; nPos 10, for example, sets byte 1 to the
	 * value 4. Every door must belong to one controller, otherwise a translated exception is
	 * thrown. A null doorIds leaves the mask all zero.
	 */
	public void setDoorIds(Connection con, int[] doorIds) throws SQLException, MeldavexException {
		int nCtrlID = 0;
		byte[] doorBits = new byte[NB_MAX_DOOR/8];
		Arrays.fill(doorBits, (byte) 0);
		if (doorIds != null) {
			try (Statement stmt = con.createStatement()) {
				ResultSet doorRs = stmt
						.executeQuery("SELECT CtrlID, Pos FROM Doors WHERE ID IN (" + SqlFormat.list(doorIds) + ")");
				while (doorRs.next()) {
					// The first row fixes the controller; a door with CtrlID 0 is treated as if
					// none had been fixed yet.
					if (nCtrlID==0) {
						nCtrlID = doorRs.getInt(1);
					} else if (nCtrlID != doorRs.getInt(1)){
						throw new MeldavexException(new Language().tr("PLANNED_EVENT_MULTIPLE_CTRL_CANCELLED"));
					}  				
					int nPos = doorRs.getInt(2);
					if (nPos < NB_MAX_DOOR) {
						doorBits[nPos/8] |= (1<<(nPos % 8));
					}
				}
				doorRs.close();
			}
		}
		map.put(COLUMN.ListOfDoors, doorBits);
		
		if (nCtrlID == 0) { // no controller found from the doors: keep the current one or take the first controller of the doors
			// For an event with no CtrlID yet, the controller is taken from the single row that
			// the connection's DBMS helper limits the Doors query to.
			if (map.get(COLUMN.CtrlID) == null) {
				Statement stmt = con.createStatement();
				ResultSet doorRs = stmt.executeQuery(con.getDBMS().getTop("SELECT CtrlID FROM Doors", 1));
				doorRs.next();
				nCtrlID = doorRs.getInt(1);
				doorRs.close();
				stmt.close();
				map.put(COLUMN.CtrlID, nCtrlID);
			}
		} else {
			map.put(COLUMN.CtrlID, nCtrlID);
		}
	}

}
