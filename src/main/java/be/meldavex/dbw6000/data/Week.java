package be.meldavex.dbw6000.data;

import be.meldavex.utils.StringHelper;
import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.json.JsonWeek;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.DbID;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.ParamException;
import be.meldavex.dbw6000.utils.SqlFormat;
import be.meldavex.dbw6000.utils.TR;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * Represents a record of table Weeks
 *
 * @see JsonWeek
 */
public class Week extends MeldavexRS implements DbID {

  private static int week2424Id;

  /**
   * Maximum number of entries (zero based)
   */
  public static final int SIZE = 250;
  private int entityId;
  private final int id;
  private String name;

  protected EnumMap<COLUMN, Object> map;
  protected EnumSet<COLUMN> modifieds;


  /**
   * The enum used by the EnumMap map.
   *
   * @see Week#map
   */
  public enum COLUMN implements DbColumn {
    MondayTZNb(Types.INTEGER),
    TuesdayTZNb(Types.INTEGER),
    WednesdayTZNb(Types.INTEGER),
    ThursdayTZNb(Types.INTEGER),
    FridayTZNb(Types.INTEGER),
    SaterdayTZNb(Types.INTEGER),
    SundayTZNb(Types.INTEGER),
    HolidayTZNb(Types.INTEGER),
    Pos(Types.SMALLINT);


    int sqlType;

    COLUMN(int sqlType) {
      this.sqlType = sqlType;
    }

    /**
     * Get an EnumSet with all weekdays.
     * Convenience method for iteration in a loop through all 8 days of the week.
     *
     * @return An EnumSet with timezone days ( not pos !)
     */
    public static EnumSet<COLUMN> getDays() {
      // Relies on declaration order: Monday through Holiday gives 8 columns and leaves Pos out,
      // matching the 8 slots of getTimeZones().
      return EnumSet.range(MondayTZNb, COLUMN.HolidayTZNb);
    }

    @Override
    public int getSQLType() {
      return sqlType;
    }

    /**
     * Get the name of the day
     *
     * @param lng The language
     * @return The name of the day for the LNG speaking locale
     */
    public String getTitle(Language lng) {

      // getWeekdays() is indexed by Calendar constants (1 = Sunday, 2 = Monday), so Monday
      // (ordinal 0) maps to index 2 and Saturday (ordinal 5) to index 7.
      if (ordinal() < COLUMN.SundayTZNb.ordinal()) {
        DateFormatSymbols dfs = new DateFormatSymbols(lng.getLocale());
        return dfs.getWeekdays()[ordinal() + 2];
      } else if (this == COLUMN.SundayTZNb) {
        DateFormatSymbols dfs = new DateFormatSymbols(lng.getLocale());
        return dfs.getWeekdays()[1];
      } else if (this == COLUMN.HolidayTZNb) {
        return lng.get("holiday");
      }
      // Only Pos reaches this, since it is not a day.
      return "???";
    }

    @Override
    public String getFqn() {
      return "Weeks." + name();
    }

    @Override
    public String getTitle() {
      return getTitle(new Language());
    }
  }

  /**
   * @param id       The ID of the record
   * @param name     The name of the week
   * @param entityId The parent entity, can be 0 ( main)
   * @param map      The mapped values for fast acess
   */
  public Week(int id, String name, int entityId, EnumMap<COLUMN, Object> map) {
    this.id = id;
    this.name = name;
    this.entityId = entityId;
    // A null map is replaced with an empty one, so map is never null.
    this.map = (map != null) ? map : new EnumMap<>(COLUMN.class);
  }

  /**
   * @param id The ID of the record
   */
  public Week(int id) {
    this.id = id;
    map = new EnumMap<>(COLUMN.class);
  }

  /**
   * Get the SQL statement for selection of all weeks for one entity
   *
   * @param entityId The entity ID
   * @return The select SQL statement
   */
  private static String getSqlSelectEntity(int entityId) {

    // A non-zero entity sees its own weeks plus the shared 24/24 week at Pos 255.
    if (entityId != 0) {
      return "SELECT ID, RTRIM(Name), EntityID, " + SqlFormat.list(Week.COLUMN.values()) +
        " FROM Weeks WHERE ( EntityID = " + entityId + " OR Pos=255) ORDER BY Name";
    }

    return "SELECT ID, RTRIM(Name), EntityID, " + SqlFormat.list(Week.COLUMN.values()) +
      " FROM Weeks WHERE ( EntityID IS NULL ) ORDER BY Name";
  }

  /**
   * Get the SQL statement to select one week record
   *
   * @param weekId The ID of the record
   * @return The SQL statement
   */
  private static String getSqlSelectWeek(int weekId) {
    // Columns are ID, Name, EntityID, then COLUMN values in enum order; next() reads them by
    // position.
    return "SELECT ID, RTRIM(Name) AS Name, EntityID, " + SqlFormat.list(Week.COLUMN.values()) +
      " FROM Weeks WHERE ID = " + weekId;

  }

  /**
   * @return The entity ID. Can be 0
   */
  public int getEntityId() {
    return entityId;
  }

  /**
   * @return The ID
   */
  @Override
  public int getId() {
    return id;
  }

  /**
   * @return The name of a week, or an empty string if none is set.
   */
  public String getName() {
    if (name == null) {
      return "";
    }
    return name;
  }

  /**
   * Get the time zone id needed by the server
   *
   * @param column The day, or HolidayTZNb
   * @return The timezone ID in DBM-6000 or zero is weekday is not an active day within a week.
   */
  public int getTimeZoneId(COLUMN column) {
    Object o = map.get(column);
    // A missing or NULL value gives 0, meaning the day is not active.
    return o != null ? StringHelper.parseInt(map.get(column).toString(), 0) : 0;
  }

  /**
   * @return True if this is the 24/24 week (position 255)
   */
  public boolean is24h24() {
    // Position 255 lies outside the 0 to 249 range used when inserting.
    return getInt(COLUMN.Pos) == 255;
  }

  /**
   * Get the ID of the week suitable for 24/24 24/7
   *
   * @return The ID of the week at position 255
   * @throws SQLException If an error occurs
   */
  public static int getWEEK2424Id() throws SQLException {

    // 0 means not yet read; the ID is cached after the first successful lookup.
    if (week2424Id <= 0) {
      Connection con = G.getDB6000().getConnection("w/data.Week");
      try (Statement stmt = con.createStatement();
           ResultSet rs = stmt.executeQuery("SELECT ID FROM Weeks WHERE Pos=255")) {
        rs.next();
        week2424Id = rs.getInt(1);
      } finally {
        con.release();
      }

    }
    return week2424Id;
  }

  /**
   * @return An array of int numbers with 8 timezone id's for the DBM-6000 server
   */
  public int[] getTimeZones() {
    int[] tz = new int[8];
    int i = 0;
    for (COLUMN c : COLUMN.getDays()) {
      tz[i++] = getTimeZoneId(c);
    }
    return tz;
  }

  /**
   * @param rs A result set used for consecutive calls
   * @return An initialized Week object
   * @throws SQLException If an error occurs
   */
  static Week next(ResultSet rs) throws SQLException {

    // Returns null once the result set is exhausted, which ends the loop in getWeeks.
    if (!rs.next()) {
      return null;
    }

    Week w = new Week(rs.getInt(1));
    w.name = rs.getString(2);
    // A NULL EntityID reads as 0 through getInt, so 0 means the main entity.
    w.entityId = rs.getInt(3);
    w.map = new EnumMap<>(COLUMN.class);

    int i = 4;
    // Reads from column 4 on, in the same COLUMN.values() order used to build the select list.
    for (COLUMN column : COLUMN.values()) {
      w.map.put(column, rs.getObject(i++));
    }
    return w;
  }

  /**
   * Convenience method to read weeks with a given SQL statement
   *
   * @param con Connection to the database
   * @param sql The SQL statement
   * @return A List of weeks, in the order of the SQL statement
   * @throws SQLException If an error occurs
   */
  protected static List<Week> getWeeks(
    Connection con,
    String sql)
    throws SQLException {

    List<Week> weeks = new ArrayList<>();

    try (Statement stmt = con.createStatementReadOnly(); ResultSet rs = stmt.executeQuery(sql)) {
      Week week;
      while ((week = Week.next(rs)) != null) {
        weeks.add(week);
      }
    }
    return weeks;
  }

  /**
   * Get a list of all weeks in one installation, individual and common
   *
   * @param con      Connection to the database
   * @param entityId The parent entity, can be 0
   * @return A list of all objects, ordered by name
   * @throws SQLException If an error occurs
   */
  public static List<Week> getWeeks(Connection con, int entityId) throws SQLException {
    return getWeeks(con, Week.getSqlSelectEntity(entityId));
  }

  /**
   * Get one week by its ID
   *
   * @param con    Connection to the database
   * @param weekId The ID of the week in the Weeks table
   * @return Week object if found, null if not found
   * @throws SQLException If an error occurs
   */
  public static Week get(Connection con, int weekId) throws SQLException {
    List<Week> found = getWeeks(con, Week.getSqlSelectWeek(weekId));
    // An ID matches at most one row; an empty result gives null.
    return found.size() > 0 ? found.get(0) : null;
  }

  /**
   * Update the defintion of a weekly program in the database and in the DBM-6000 generator
   *
   * @param con  The open connection to the database
   * @param week The parsed JSON data
   * @throws SQLException   If an error occurs
   * @throws MeldavexException If another error occurs
   */
  public void update(Connection con, JsonWeek week) throws SQLException, MeldavexException {

    ConLogger logger = null;
    try {
      logger = new ConLogger();
      // The logger captures the row before the update so it can be compared afterwards.
      logger.setQuery(getSqlSelectWeek(getId()), "Weeks");
      logger.checkBeforeUpdate();

      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE Weeks SET Name=?");
      // Placeholders follow getDays() order, so the time zones must be bound in that same order;
      // Pos is not changed.
      for (COLUMN c : COLUMN.getDays()) {
        sb.append(",").append(c.name()).append("=?");
      }
      sb.append(" WHERE ID=?");

      try (PreparedStatement stmt = con.prepareStatement(sb.toString())) {
        int param = 1;
        stmt.setString(param++, week.getName().trim());
        for (int tzid : week.getTimeZones()) {
          // A zero time zone ID is stored as NULL, marking the day inactive.
          if (tzid != 0) {
            stmt.setInt(param++, tzid);
          } else {
            stmt.setNull(param++, Types.INTEGER);
          }
        }
        stmt.setInt(param++, getId());
        // The change is logged and the generator is sent the week's position only if a row was
        // actually updated.
        if (stmt.executeUpdate() > 0) {
          logger.checkAfterUpdate(con);
          Server6000.sendWeek(con, getInt(COLUMN.Pos));
        }
      }
    } finally {
      if (logger != null) {
        logger.release();
      }
    }
  }

  /**
   * Insert a new weekly program into the database and into the generator
   *
   * @param con      The  connection
   * @param entityId The parent entity ID for whom the week is created
   * @param week     The JSON data
   * @return The ID if the new entry into the table
   * @throws SQLException   If an error occurs
   * @throws MeldavexException If another error occurs
   */
  public static int insert(Connection con, int entityId, JsonWeek week) throws SQLException, MeldavexException {
    try (Statement stmt = con.createStatement()) {

      // Find an available position
      int pos;
      // Yields -1 when Pos 0 is free, else the lowest Pos whose successor is empty. Example:
      // positions 0, 1, 2, 5 give 2, so the new week takes 3.
      try (ResultSet rs = stmt.executeQuery(
        "SELECT CASE WHEN (SELECT ID FROM  Weeks WHERE Pos = 0) IS NULL THEN - 1" +
          "  ELSE ( SELECT MIN(Record1.pos) FROM Weeks Record1 LEFT JOIN Weeks Record2 " +
          "ON (Record2.Pos = " +
          "Record1.Pos + 1) WHERE (Record2.Pos IS NULL) ) END" + con.getDBMS().fromDummy())) {
        // With no row, pos stays SIZE and the insert is rejected below.
        pos = SIZE;
        if (rs.next()) {
          pos = rs.getInt(1) + 1;
        }
      }

      // New weeks take positions 0 to 249; 255 is kept for the 24/24 week.
      if (pos >= SIZE) {
        throw new ParamException("Maximum number of DBM-6000 weeks reached : " + SIZE);
      }

      StringBuilder sb = new StringBuilder();
      sb.append("INSERT INTO Weeks (Name, Pos, ");
      // For entity 0 EntityId is left out so it stays NULL, which is what the entity-0 select
      // matches with IS NULL.
      if (entityId != 0) {
        sb.append("EntityId, ");
      }
      sb.append(SqlFormat.list(Week.COLUMN.getDays())).append(")");
      sb.append(" VALUES (?, ?");
      if (entityId != 0) {
        sb.append(", ").append(entityId);
      }
      for (int timezoneId : week.getTimeZones()) {
        // Time zone IDs are inlined, and any value of 0 or less is stored as NULL (inactive day).
        if (timezoneId > 0) {
          sb.append(",").append(timezoneId);
        } else {
          sb.append(",NULL");
        }
      }
      sb.append(")");

      try (PreparedStatement pstmt = con.prepareStatement(sb.toString())) {
        int param = 1;
        pstmt.setString(param++, week.getName().trim());
        pstmt.setInt(param++, pos);
        pstmt.executeUpdate();

        int id = G.getDB6000().getDbms().getInsertedID(con, "Weeks");

        // In insert mode only the new row is logged, since there is no earlier state.
        ConLogger logger = new ConLogger();
        logger.setQuery(getSqlSelectWeek(id), "week");
        logger.setInsertMode(true);
        logger.checkAfterUpdate(con);
        Server6000.sendWeek(con, pos);
        return id;
      }
    }
  }

  /**
   * Delete the week from the table and the generator.
   *
   * @param con The open connection to the database
   * @throws MeldavexException Checked exception
   */
  public void delete(Connection con) throws MeldavexException {
    ConLogger logger = null;
    try {
      logger = new ConLogger();
      logger.setQuery("SELECT ID FROM Weeks WHERE ID=" + getId(), "Weeks");
      logger.checkBeforeUpdate();
      try (Statement stmt = con.createStatement()) {
        if (stmt.executeUpdate("DELETE FROM weeks WHERE ID = " + getId()) > 0) {
          logger.checkAfterUpdate(con);
          // The position comes from the map loaded with this week, not from the deleted row.
          Server6000.sendWeek(con, getInt(COLUMN.Pos));
        }
      }
    } catch (SQLException ex) {
      // Every SQL failure is reported as a translated "delete is impossible" error, keeping the
      // cause.
      throw new MeldavexException(new Language().tr(TR.Delete_is_impossible), ex);
    } finally {
      if (logger != null) {
        logger.release();
      }
    }
  }

  @Override
  public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
    // A null value is a stored SQL NULL when the key is present; an absent key means the column
    // was not loaded.
    Object o = map.get((Week.COLUMN) c);
    if (o == null) {
      if (!map.containsKey((Week.COLUMN) c)) {
        throw new IndexOutOfBoundsException("COLUMN " + c + " NOT INCLUDED IN ResultSet");
      }
    }
    return o;
  }

  @Override
  public void setObject(DbColumn c, Object value) {
    // Changed columns are tracked, and the set is only created on the first change.
    if (modifieds == null) {
      modifieds = EnumSet.of((Week.COLUMN) c);
    } else {
      modifieds.add((Week.COLUMN) c);
    }
    map.put((Week.COLUMN) c, value);
  }
}
