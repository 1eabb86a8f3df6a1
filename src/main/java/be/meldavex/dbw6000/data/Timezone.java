/*
 * Stores access time zones in the TimeZones table, each a day of 96 quarter-hour slots packed into
 * 12 bytes, least significant bit first. The constructor unpacks the stored bytes, and getTZ packs
 * slots back for writing. Insert picks the lowest free controller position below SIZE. Update,
 * insert and delete log through ConLogger and then send the zone at its position to Server6000.
 * Position 255 marks the 24-hour zone, which is listed with every entity.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.json.JsonTimezone;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.NameId;
import be.meldavex.dbw6000.utils.ParamException;
import be.meldavex.dbw6000.utils.TR;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class Timezone extends NameId {
	/**
	 * Positions 0 to 249 can be given to new zones.
	 */
	public static final int SIZE = 250;
	private int entityId;
	private boolean[] timeSlots;
	/**
	 * Controller slot of this zone, used when sending it to Server6000.
	 */
	private int pos;

	public Timezone(int id, String name, int entityId, byte[] TZ, int pos) {
		super(id, name);
		this.entityId = entityId;
		timeSlots = new boolean[96];
		int iSlot = 0;
		this.pos = pos;
		// Each byte holds 8 quarter-hour slots, least significant bit first
		for (byte b : TZ) {
			for (int i = 0; i < 8; i++) {
				timeSlots[iSlot++] = (b & (1 << i)) != 0;
			}
		}
	}

	public boolean is24h24() {
		return pos == 255;
	}

	/**
	 * Keeps the given array as is, with position 0.
	 */
	public Timezone(int id, String name, int entityId, boolean[] slots) {
		super(id, name);
		this.entityId = entityId;
		this.timeSlots = slots;
	}

	public Timezone() {
		super(0, "");
	}

	public boolean isTimeSlot(int quartHour) {
		if (timeSlots == null) {
			return false;
		}
		return timeSlots[quartHour];
	}

	public boolean[] getTimeSlots() {
		if (timeSlots == null) {
			// A zone built with no slots gets an all-closed day here, which then stays in the
			// object.
			timeSlots = new boolean[96];
			for (int i = 0; i < timeSlots.length; i++) {
				timeSlots[i] = false;
			}
		}
		return timeSlots;
	}

	public byte[] getTZ() {
		return getTZ(getTimeSlots());
	}

	/**
	 * Reverses the constructor: slot i becomes bit i%8 of byte i/8. Slots 0 and 2 set give a first
	 * byte of 5. Needs at least 96 slots.
	 */
	public static byte[] getTZ(boolean[] slots) {
		byte[] TZ = new byte[12];
		int i = 0;
		for (int by = 0; by < 12; by++) {
			int v = 0;
			for (int shift = 1; shift <= 128; shift <<= 1) {
				if (slots[i++]) {
					v |= shift;
				}
			}
			TZ[by] = (byte) v;
		}
		return TZ;
	}

	private static String getSqlSelectEntity(int entityId) {
		if (entityId != 0) {
			// An entity sees its own zones plus the 24-hour zone at position 255.
			return "SELECT ID, RTRIM(Name), EntityID, TZ, Pos FROM TimeZones WHERE ( EntityID = " + entityId + " OR Pos=255) ORDER BY Name";
		}
		// Entity ID 0 selects the zones that belong to no entity.
		return "SELECT ID, RTRIM(Name), EntityID, TZ, Pos FROM TimeZones WHERE ( EntityID IS NULL ) ORDER BY Name";
	}

	private static String getSqlSelectTimezone(int timezoneId) {
		return "SELECT ID, RTRIM(Name) AS Name, EntityID, TZ, Pos FROM TimeZones WHERE ID = " + timezoneId;
	}

	public int getEntityId() {
		return entityId;
	}

	protected static List<Timezone> getTimezones(Connection con, String sql) throws SQLException {
		final ArrayList<Timezone> timezones = new ArrayList<Timezone>();

		try (final Statement stmt = con.createStatementReadOnly(); final ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				// A NULL EntityID is read by JDBC as 0, which matches the no-entity case.
				final Timezone tz = new Timezone(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getBytes(4), rs.getInt(5));
				timezones.add(tz);
			}
		}
		return timezones;
	}

	public static List<Timezone> getTimezones(Connection con, int entityId) throws SQLException {
		return getTimezones(con, getSqlSelectEntity(entityId));
	}

	public static Timezone get(Connection con, int timezoneId) throws SQLException {
		final List<Timezone> found = getTimezones(con, getSqlSelectTimezone(timezoneId));
		return found.size() > 0 ? found.get(0) : null;
	}

	/**
	 * Changes only the name and the slots. Position and entity are kept, and the zone is resent to
	 * its stored position only when a row changed.
	 */
	public void update(Connection con, JsonTimezone timezone) throws SQLException, MeldavexException {

		ConLogger logger = null;
		try {
			logger = new ConLogger();
			logger.setQuery(getSqlSelectTimezone(getId()), "TimeZones");
			logger.checkBeforeUpdate();
			try (PreparedStatement stmt = con.prepareStatement("UPDATE TimeZones SET Name=?, TZ=? WHERE ID=?")) {
				int param = 1;
				stmt.setString(param++, timezone.getName().trim());
				stmt.setBytes(param++, getTZ(timezone.getTimeslots()));
				stmt.setInt(param++, getId());
				if (stmt.executeUpdate() > 0) {
					logger.checkAfterUpdate(con);
					Server6000.sendTZ(con, pos);
				}
			}
		} finally {
			if (logger != null) {
				logger.release();
			}
		}
	}

	public static int insert(Connection con, int entityId, JsonTimezone tz) throws SQLException, MeldavexException {
		int pos;
		// Find the first free position: 0 if unused, otherwise the first gap after an occupied one
		try (Statement stmt = con.createStatement()) {
			// Yields -1 when position 0 is unused, otherwise the lowest used position whose
			// successor is unused. With positions 0, 1, 2 and 5 taken, the result is 2, so the new
			// zone gets position 3.
			try (ResultSet rs = stmt.executeQuery("SELECT CASE WHEN (SELECT ID FROM  TimeZones WHERE Pos = 0) IS NULL THEN - 1 "
					+ " ELSE ( SELECT MIN(Record1.pos) FROM TimeZones Record1 LEFT JOIN TimeZones Record2 " + " ON (Record2.Pos = Record1.Pos+1) " + " WHERE (Record2.Pos IS NULL) ) END"
					+ con.getDBMS().fromDummy())) {
				// If the query returns no row, position stays at SIZE and the insert is refused
				// below.
				pos = Timezone.SIZE;
				if (rs.next()) {
					pos = rs.getInt(1) + 1;
				}
			}
		}

		if (pos >= SIZE) {
			throw new ParamException("Maximum number of DBM-6000 timezones reached : " + Timezone.SIZE);
		} else {
			try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO TimeZones (Name, Pos, EntityId, TZ) VALUES (?, ?, ?, ?)")) {
				int param = 1;
				pstmt.setString(param++, tz.getName().trim());
				pstmt.setInt(param++, pos);
				if (entityId != 0) {
					pstmt.setInt(param++, entityId);
				} else {
					// Entity ID 0 is stored as NULL, so the zone belongs to no entity.
					pstmt.setNull(param++, Types.INTEGER);
				}
				pstmt.setBytes(param++, getTZ(tz.getTimeslots()));
				pstmt.executeUpdate();
				// Reads the generated ID after the insert so it can be logged and returned.
				final int id = G.getDB6000().getDbms().getInsertedID(con, "TimeZones");
				ConLogger logger = new ConLogger();
				logger.setQuery(getSqlSelectTimezone(id), "timezone");
				logger.setInsertMode(true);
				logger.checkAfterUpdate(con);
				Server6000.sendTZ(con, pos);
				return id;
			}
		}
	}

	public void delete(Connection con) throws MeldavexException {
		ConLogger logger = null;
		try {
			logger = new ConLogger();
			logger.setQuery("SELECT ID FROM TimeZones WHERE ID=" + getId(), "TimeZones");
			logger.checkBeforeUpdate();
			try (final Statement stmt = con.createStatement()) {
				// The after-update log entry is written only when a row was deleted.
				if (stmt.executeUpdate("DELETE FROM timezones WHERE ID = " + getId()) > 0) {
					logger.checkAfterUpdate(con);
				}
			}
			// Sent even when no row was deleted. A failing delete surfaces as a translated
			// MeldavexException.
			Server6000.sendTZ(con, pos);
		} catch (SQLException ex) {
			final Language l = new Language();
			throw new MeldavexException(l.tr(TR.Delete_is_impossible), ex);
		} finally {
			if (logger != null) {
				logger.release();
			}
		}
	}

	public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
		return null;
	}

	public void setObject(DbColumn c, Object value) {
	}
}
