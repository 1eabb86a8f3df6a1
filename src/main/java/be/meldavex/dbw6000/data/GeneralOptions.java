/*
 * Reads and writes named options in the GeneralOption table, where each row is keyed by an owner
 * (null for system-wide, "Entity<n>" for an entity, a bare number for an operator) and a name.
 * System-wide options whose names start with "W_", other than the password format, are served from
 * an in-memory TreeMap. reload fills that map from the table and setOption patches it, so until
 * reload runs those getters return their defaults. Every other lookup queries the table on each
 * call. Integer, entity, keypad and user-field helpers add parsing, defaults and fallbacks on top
 * of these two lookup paths.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.LOG;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.Language;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;

public class GeneralOptions { //NOSONAR (too much methods is OK)
	/**
	 * The map is never changed after it is published: reload and setOption build a new copy under
	 * the class lock and then swap the reference. A reader holding the old reference therefore
	 * always sees a complete snapshot.
	 */
	static volatile TreeMap<String,String> map = new TreeMap<String, String>();

	/**
	 * Assigned only by reload, so the Dinlink-based methods below need reload to have run first.
	 */
	static Dinlink dinlink;
	
	/**
	 * This name starts with "W_" but is kept out of the cache, so it is always read from the
	 * table.
	 */
	static final String PWD_FORMAT = "W_PwdFormat";
	
	/**
	 * Yields the integers of a comma-separated list whose items are single numbers or inclusive
	 * ranges. For example, "3, 7-5" yields 3, 5, 6, 7, because "7-5" fails parseInt, matches the
	 * range pattern, and IntRange swaps the bounds. hasNext does the parsing, so it must be called
	 * before each next.
	 */
	static class IntListIterator implements Iterator<Integer> {
		
		StringTokenizer st;
		
		/**
		 * Inclusive bounds; the constructor stores them in ascending order whichever way they were
		 * given.
		 */
		class IntRange { //NOSONAR (null range is checked before call)
			int iFrom;
			int iTo;
			int iCur;

			public IntRange(int iFrom, int iTo) {
				if(iFrom<=iTo) {
					this.iFrom=iFrom;
					this.iTo=iTo;
				} else {
					this.iFrom=iTo;
					this.iTo=iFrom;
				}
				iCur=this.iFrom;
			}

			public boolean hasNext() {
				return iCur <= iTo;
			}

			public int next() {
				return iCur++;
			}
		}
		
		IntRange range;

		int iNext;

		public IntListIterator(String sOption) {
			st = new StringTokenizer(sOption,",");
		}

		@Override
		public boolean hasNext() {
			// Drains the current range before taking a new token. Clearing range makes next fall
			// back to iNext for single numbers.
			if(range != null && range.hasNext()) {
				return true;
			}
			range = null;

			if(!st.hasMoreElements()) {
				return false;
			}
			String s = st.nextToken();
			try {
				iNext = Integer.parseInt(s.trim());
			} catch(NumberFormatException e) { 
				// Ranges accept only unsigned digits, while a single "-3" already passed parseInt.
				// A token that is neither form ends the iteration, and any tokens after it are
				// never read.
				Pattern pattern = Pattern.compile("\\s*(\\d+)\\s*-\\s*(\\d+)\\s*");
				Matcher m = pattern.matcher(s);
				if(!m.matches()) {
					return false;
				}
				range = new IntRange(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
				return true;
			}
			return true;
		}

		@Override
		public Integer next() {			
			if(range != null) {
				return range.next();
			}
			return iNext;
		}

		@Override
		public void remove() {
		}
	}
	
	/**
	 * Returns null rather than an empty iterator when the system-wide option is missing or empty,
	 * or when the query fails, so callers must check for null.
	 */
	public static Iterator<Integer> getIntListIterator(String sOption) {
		try {
			String val = GeneralOptions.getOption(null, sOption, null);
			if(val == null || val.isEmpty()) {
				return null;
			}
			return new GeneralOptions.IntListIterator(val);
		} catch (SQLException e) {
			return null;
		}
	}
	
	/**
	 * A stored value that is not numeric, including an empty string, makes parseInt throw
	 * NumberFormatException. The default is used only when there is no value at all.
	 */
	public static int getInt(Connection con,String owner, String sOption,int nDefault) throws SQLException {
		String val = GeneralOptions.getOption(con, owner, sOption, null);
		if(val==null) {
			return(nDefault);
		}
		return(Integer.parseInt(val));
	}

	public static int getInt(String owner, String sOption,int nDefault) throws SQLException {
		return GeneralOptions.getInt(null, owner, sOption, nDefault);
	}

	/**
	 * Reads only the cache, and treats an empty string the same as a missing value.
	 */
	public static int getDawInt(SYSTEM_OP option,int nDefault) {
		String val = GeneralOptions.getDawOption(option.name(), null);
		if(val==null || val.isEmpty()) {
			return(nDefault);
		}
		return(Integer.parseInt(val));
	}

	/**
	 * Accepts only cached names; any other name throws IllegalArgumentException instead of
	 * querying the table.
	 */
	public static String getDawOption(String sOption,String sDefault) {
		if(GeneralOptions.isDinAccessWebOption(sOption)) {
			if(map==null) {
				LogManager.getLogger(LOG.STANDARD).info("map is null");
				return(null);
			}
			String val = map.get(sOption);
			if(val==null) {
				return(sDefault);
			}
			return(val);
		}
		throw new IllegalArgumentException(sOption);
	}


	/**
	 * Entity 4 is stored under owner "Entity4", whereas operator 12 is stored under plain "12".
	 */
	public static String getOwnerEntity(int entityId) {
		return "Entity" + entityId;
	}

	public static String getOwnerOperator(int operatorId) {
		return String.valueOf(operatorId);
	}

	public static int getEntityInt(int entityId, ENTITY_OP option, int nDefault) throws SQLException {
		return GeneralOptions.getInt(getOwnerEntity(entityId), option.toSql(), nDefault);
	}

	/**
	 * The option name comes from toSql(index), so each index reads its own row under the same
	 * entity owner.
	 */
	public static int getEntityInt(int entityId, ENTITY_OP option, int index, int nDefault) throws SQLException {
		return GeneralOptions.getInt(getOwnerEntity(entityId), option.toSql(index), nDefault);
	}

	public static boolean setEntityInt(Connection con, int entityId, ENTITY_OP option, int value, boolean bLogChange) throws SQLException {
		return GeneralOptions.setOption(con, getOwnerEntity(entityId), option.toSql(), String.valueOf(value), bLogChange);
	}

	public static boolean setEntityInt(Connection con, int entityId, ENTITY_OP option, int index, int value, boolean bLogChange) throws SQLException {
		return GeneralOptions.setOption(con, getOwnerEntity(entityId), option.toSql(index), String.valueOf(value), bLogChange);
	}

	public static String getEntityOption(int entityId, ENTITY_OP option, String sDefault) throws SQLException {
		return GeneralOptions.getOption(getOwnerEntity(entityId), option.name(), sDefault);
	}

	public static boolean setEntityOption(Connection con, int entityId, ENTITY_OP option, String value, boolean bLogChange) throws SQLException {
		return GeneralOptions.setOption(con, getOwnerEntity(entityId), option.toSql(), value, bLogChange);
	}

	/**
	 * Cached names with a null owner never touch the database. Otherwise a connection is taken
	 * from the argument, then from the thread, and only as a last resort from the pool. Only the
	 * pooled one is released here.
	 */
	public static String getOption(@Nullable Connection con, String owner, String sOption,String sDefault) throws SQLException {
		String value=null;

		if(owner==null && GeneralOptions.isDinAccessWebOption(sOption)) {
			if(map==null) {
				LogManager.getLogger(LOG.STANDARD).info("map is null");
				return(null);
			}
			value = map.get(sOption);
		} else {
			// SQL "= NULL" never matches, so a null owner needs IS NULL. The owner placeholder is
			// then absent, and the name shifts to parameter 1.
			String sql = "SELECT RTRIM(OptData) FROM GeneralOption WHERE "+(owner == null ? "Owner IS NULL" : "Owner = ?") +" AND Name=?"; //NOSONAR
			boolean bLocalCon = false;
			if (con == null) {
				con = Connection.getThreadCon();
				if (con == null) {
					con = G.getDB6000().getConnection("w/data.GeneralOptions");
					bLocalCon = true;
				}
			}
			try {
				try (PreparedStatement pstmt = con.prepareStatement(sql)) {
					int param = 1;
					if (owner != null) {
						pstmt.setString(param++, owner);
					}
					pstmt.setString(param++, sOption);
					try (ResultSet rs = pstmt.executeQuery()) {
						// Only the first row is read. A missing row and a NULL OptData both yield
						// sDefault.
						if (rs.next()) {
							value = rs.getString(1);
						}
					}
					
				}
			} finally {
				if (bLocalCon) {
					con.release();
				}
			}
		}

		return value == null ? sDefault : value;
	}

	public static String getOption(String owner, String sOption,String sDefault) throws SQLException {
		return GeneralOptions.getOption(null, owner, sOption, sDefault);
	}

	public static boolean isDinAccessWebOption(String option) {
		return(option.startsWith("W_") && !option.equals(GeneralOptions.PWD_FORMAT));
	}

	/**
	 * Pairs with the parameter arrays below, which leave out the owner when it is null so the
	 * placeholders still line up.
	 */
	static final String equal(String value) {
		return value==null ? " IS NULL" : "=?";
	}

	/**
	 * Checks whether the row exists, then deletes it (null value), updates it, or inserts it. A
	 * missing row with a null value does nothing. The result is true only when logging is active
	 * and checkAfterUpdate reports a change, so the no-log path always returns false.
	 */
	private static boolean setOption(Connection con, String owner, String option, String value,boolean bLogAction) throws SQLException { //NOSONAR (this method is complex)
		boolean bExist;
		boolean bLocalCon = con == null;
		boolean bChange = false;
		ConLogger logger = null;

		try {
			if (con == null) {
				con = G.getDB6000().getConnection("w/data.GeneralOptions");
				// Logging is turned off whenever the connection is acquired here.
				bLogAction = false;
			}

			String sql = "SELECT 1, RTRIM(Name) AS Name, OptData FROM GeneralOption WHERE Owner "+GeneralOptions.equal(owner)+" AND Name=? ORDER BY Name";
			String[] params1 = (owner != null) //NOSONAR
					? new String[] { owner, option}
					: new String[] { option };
			
			// With logging on, the ConLogger runs the existence query itself, so it has the state
			// from before the update to compare against afterwards.
			if(bLogAction) {
				logger = new ConLogger();
				logger.setQuery(sql, "GeneralOption", params1);
				bExist = logger.checkBeforeUpdate();
			} else {
				try (PreparedStatement pstmt = con.getPreparedStatement(sql, params1); ResultSet rs = pstmt.executeQuery()) {
					bExist = rs.next();
				}
			}
			sql = null;
			String[] params2 = null;
			if (bExist) {
				if (value == null) {
					sql = "DELETE FROM GeneralOption WHERE Owner "+GeneralOptions.equal(owner)+" AND Name=?";
					params2 = (owner != null)
							? new String[] { owner, option }
							: new String[] { option };
				} else {
					sql = "UPDATE GeneralOption SET OptData=? WHERE Owner "+GeneralOptions.equal(owner)+" AND Name=?";
					params2 = (owner != null)
							? new String[] { value, owner, option }
							: new String[] { value, option };
				}
			} else {
				if (value != null) {
					sql = "INSERT INTO GeneralOption (Owner,Name,OptData) VALUES (?,?,?)";
					params2 = new String[] { owner, option, value };
				}
			}
			if (params2 != null) {
				try (PreparedStatement pstmt = con.getPreparedStatement(sql,params2)) {
					pstmt.executeUpdate();
				}
				if (logger != null) {
					bChange = logger.checkAfterUpdate(con)>0;
				}
			}
			// Keeps the cache in step with the table without a reload; a null value stored here
			// makes getDawOption return its default. Like reload, it swaps in a changed copy.
			if (owner == null && GeneralOptions.isDinAccessWebOption(option)) {
				// This is the same lock that the synchronized reload holds. Two writers therefore
				// cannot each copy the old map and drop the other's change.
				synchronized (GeneralOptions.class) {
					TreeMap<String, String> _map = new TreeMap<String, String>(map);
					_map.put(option, value);
					map = _map;
				}
			}

			return bChange;
		} finally {
			// Releases only a connection acquired by this method; a connection passed in by the
			// caller stays open.
			if (bLocalCon && con!=null) {
				con.release();
			}
			if(logger !=null) {
				logger.release();
			}
		}
	}

	public static boolean setOption(Connection con, String owner, String option, String value) throws SQLException {
		return GeneralOptions.setOption(con, owner, option, value, true);
	}

	public static boolean setOptionNoLog(Connection con, String owner, String option, String value) throws SQLException {
		return GeneralOptions.setOption(con, owner, option, value, false);
	}

	/**
	 * Delegates to the logging variant and discards its change flag.
	 */
	public static void setOption(Connection con, String owner, String option, int value) throws SQLException {
		GeneralOptions.setOption(con, owner, option, String.valueOf(value));
	}

	public static boolean isDbm6000WebAccessAllowed() {
		return(true);
	}

	/**
	 * Entity 0 counts as visible unless a value of 0 or below is stored; the default of 1 applies
	 * when nothing is stored.
	 */
	public static boolean isSystemEntityVisible() throws SQLException {
		return GeneralOptions.getEntityInt(0, ENTITY_OP.Visible,1) > 0;
	}

	/**
	 * Reads the cache directly and falls back to the translated "Out_of_entity" text.
	 */
	public static String getSystemEntityName() {
		String s = map.get("W_SystemEntityName");
		return s==null ? (new Language()).get("Out_of_entity") : s;
	}

	/**
	 * Rebuilds the cache from all system-wide rows and returns VersionDB, or 0 when it is absent.
	 * Names that are neither cached nor VersionDB are ignored. The caller's connection is not
	 * released here.
	 */
	public synchronized static int reload(Connection con) throws SQLException {
		int versionDB = 0;

		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT RTRIM(Name), RTRIM(OptData) FROM GeneralOption WHERE Owner IS NULL AND Name IS NOT NULL")) {
			TreeMap<String, String> _map = new TreeMap<String, String>();

			while(rs.next()) {
				String name = rs.getString(1);
				if(isDinAccessWebOption(name)) { //NOSONAR (?)
					_map.put(name,rs.getString(2));
				} else if(name.equals("VersionDB")) {
					// If VersionDB is not numeric, the exception escapes before the swap, leaving
					// the previous map and Dinlink in place.
					versionDB=Integer.parseInt(rs.getString(2));
				}
			}
			// The swap happens only after the whole result set has been read, so readers never see
			// a half-filled map.
			map = _map;
		}
		
		dinlink = new Dinlink();

		return versionDB;
	}

	public static Dinlink getDinlink() {
		return dinlink;
	}

	public static boolean isDinlink(int userNb) throws SQLException {
		return dinlink.isDinlink(userNb);
	}

	public static boolean isDinlink() {
		return dinlink.isSet();
	}

	/**
	 * EnumSet.range builds a new set on each call covering AuxCateg1 through AuxCateg12 in
	 * declaration order. The overload below can therefore remove from it freely.
	 */
	public static final EnumSet<RsUser.COLUMN> getSharedWritingUserFields() throws SQLException {
		return EnumSet.range(RsUser.COLUMN.AuxCateg1, RsUser.COLUMN.AuxCateg12);
	}

	public static EnumSet<RsUser.COLUMN> getSharedWritingUserFields(int userNb) throws SQLException {
		EnumSet<RsUser.COLUMN> unlockeds = getSharedWritingUserFields();
		// Takes away the columns that Dinlink reports for this user, leaving only those still
		// writable.
		unlockeds.removeAll(dinlink.getColumns(userNb));
		return unlockeds;
	}

	/**
	 * In single-entity mode nothing is disclosable. In multi-entity mode the fixed identity
	 * columns are always included, plus the comma-separated names in W_DisclosableUserFields, each
	 * resolved through valueOfFqn without trimming.
	 */
	public static EnumSet<RsUser.COLUMN> getDisclosableUserFields() { //NOSONAR
		if (!G.isModeMultiEntity()) {
			return EnumSet.noneOf(RsUser.COLUMN.class);
		}
		EnumSet<RsUser.COLUMN> visibles = EnumSet.of(RsUser.COLUMN.UserNb, RsUser.COLUMN.Name, RsUser.COLUMN.Rights, RsUser.COLUMN.EntityID, RsUser.COLUMN.OperatorID, RsUser.COLUMN.OperEnabled);
		
		String fields = getDawOption("W_DisclosableUserFields", null);
		if (fields != null) {
			for(String field : fields.split(",")) {
				visibles.add(RsUser.COLUMN.valueOfFqn(field));
			}
		}
		return visibles;
	}

	/**
	 * An invisible entity discloses no fields at all.
	 */
	public static EnumSet<RsUser.COLUMN> getDisclosableUserFields(int entityId) throws SQLException {
		return G.getEntity(entityId).isVisible() ?
				getDisclosableUserFields() :
				EnumSet.noneOf(RsUser.COLUMN.class);
	}

	/**
	 * In single-entity mode this is every column, because the disclosable set is empty.
	 */
	public static EnumSet<RsUser.COLUMN> getPrivateUserFields() {
		return EnumSet.complementOf(getDisclosableUserFields());
	}

	/**
	 * Returns the smallest code with the configured number of digits. For example, a length of 4
	 * multiplies 1 by 10 three times, giving 1000. A length of 0 or below means there is no
	 * minimum.
	 */
	public static int getMinKeypadCode() throws SQLException {
		int kpLen = getDawInt(SYSTEM_OP.W_MinKpCodeLen, 0);				// 0: all code allowed
		if (kpLen <= 0) {
			return 0;
		}
		int kpMin = 1;
		for(int i=1; i<kpLen; ++i) {
			kpMin *= 10;
		}
		return kpMin;
	}

	public static int getMaxKeypadCode() throws SQLException {
		return 99999999;
	}
	
	static boolean isAdminDbmWebAccess() {
		return getDawInt(SYSTEM_OP.W_AdminWebAccess, 1) == 1;
	}
	
	/**
	 * A stored -1, or no row at all, inherits the system-wide setting. Any other value enables
	 * access only when it equals 1.
	 */
	public static boolean isAdminDbmWebAccess(int entityId) throws SQLException {
		int adminAccess = getEntityInt(entityId, ENTITY_OP.AdminWebAccess, -1);
		return adminAccess == -1 ? isAdminDbmWebAccess() : adminAccess == 1;
	}
	
	/**
	 * With fewer than two entities in use, the system entity is always enabled. Otherwise a stored
	 * 1 is required, and a missing row means disabled.
	 */
	public static boolean isBeelockEnabled(int entityId) throws SQLException {
		if (entityId == 0 && G.getNbUsedEntities() < 2) {
			return true;
		}
		return getEntityInt(entityId, ENTITY_OP.BeelockEnabled, -1) == 1;
	}

	/**
	 * In multi-entity mode the Beelock category is public only when BeeLockCategID is among the
	 * disclosable fields.
	 */
	public static boolean isBeelockPublic() throws SQLException {
		if (!G.isModeMultiEntity()) {
			return true;
		}
		return getDisclosableUserFields().contains(RsUser.COLUMN.BeeLockCategID);
	}
	
	/**
	 * Always queries the table because PWD_FORMAT is kept out of the cache. The literal is
	 * returned only when no system-wide row exists.
	 */
	public static String getPasswordFormat() throws SQLException {
		return getOption(null, PWD_FORMAT, "aA1?????");
	}
}
