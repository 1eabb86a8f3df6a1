/*
 * Holds one holiday calendar (fixed yearly dates, one-off dated holidays and daylight-saving
 * change days), loaded from the Calendars and CalendarDays tables by the constructor. Fixed and
 * mobile days share the DayY2K column and live in memory as sorted Integer arrays, so the is*Day
 * checks use binary search and every change must re-sort them. update, delete and createCalendar
 * write the tables and then call Server6000.sendCalendar for the calendar's position.
 * computeHolidays turns the arrays into ISO date strings for one year, which the annotated getters
 * expose as JSON.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.lang.Nullable;

public class Holiday {
    /**
     * Cached ID of the calendar at Pos 0. A value of 0 means it has not been found yet, so
     * getSystemCalendarId queries again until a row exists.
     */
    private static int systemCalendarId;

    private int entityId;
    private int calendarId;
    private String name;
    /**
     * Position of the calendar in the Calendars table, passed to Server6000.sendCalendar. It is -1
     * until the constructor finds the row or createCalendar assigns one.
     */
    private int pos = -1;
    /**
     * Sorted ascending, as binarySearch in the checks and in update needs. Holds the negative
     * month/day codes from getFixedDayValue.
     */
    private Integer[] fixedDays;
    /**
     * Sorted ascending; each entry is a day count since 2000-01-01 for a one-off dated holiday.
     */
    private Integer[] mobileDays;
    /**
     * Null when AutoDST is on, and then isDtsDay and computeHolidays fall back to the last-Sunday
     * rule. Otherwise it holds the sorted SummerWinter days.
     */
    private Integer[] dtsDays;

    /**
     * Filled only by computeHolidays, as ISO date strings. They stay null until then and are left
     * out of JSON while null.
     */
    List<String> fixeds;
    List<String> mobiles;
    List<String> dsts;

    private Integer year;


    /**
     * Day zero for the mobile and daylight-saving day offsets.
     */
    static final LocalDate CAL_Y2K = new LocalDate(2000, 1, 1);
    /**
     * createCalendar refuses any position of SIZE or more.
     */
    public static final int SIZE = 50;

    
    static String toStringIso(LocalDate cal) {
        return ISODateTimeFormat.date().print(cal);
    }


    /**
     * A match in either list counts. The fixed code ignores the year, so a date in fixedDays is a
     * holiday in every year.
     */
    public boolean isHoliDay(LocalDate cal) {
        if (Arrays.binarySearch(fixedDays, getFixedDayValue(cal)) >= 0)
            return true;

        return Arrays.binarySearch(mobileDays, getDaysSinceY2K(cal)) >= 0;
    }


    public boolean isFixedHoliDay(LocalDate cal) {
        return Arrays.binarySearch(fixedDays, getFixedDayValue(cal)) >= 0;
    }

    public boolean isDtsDay(LocalDate cal) {
        if (dtsDays == null) {
            // March and October have 31 days, so days 25 to 31 hold exactly one Sunday (Joda day
            // 7), which is the month's last Sunday. For 2024, March 31 is a Sunday and passes,
            // while March 24 fails the day test.
            return ((cal.getMonthOfYear() == 3) || (cal.getMonthOfYear() == 10)) && (cal.getDayOfMonth() >= 25) && (cal.getDayOfWeek() == 7);
        } else {
            return Arrays.binarySearch(dtsDays, getDaysSinceY2K(cal)) >= 0;
        }
    }

    public boolean isMobileHoliDay(LocalDate cal) {
        return Arrays.binarySearch(mobileDays, getDaysSinceY2K(cal)) >= 0;
    }


    public void computeHolidays(int year) {
        this.year = year;

        // With an empty fixedDays, fixeds keeps whatever it held before, which is null on a first
        // call.
        if (fixedDays.length > 0) {
            fixeds = new ArrayList<>(fixedDays.length);
            for (int d : fixedDays) {
                LocalDate cal = getFixedDate(year, d);
                fixeds.add(toStringIso(cal));
            }
        }

        if (mobileDays.length > 0) {

            // Mobile days are absolute dates spread over all years, so only those inside the
            // requested year are listed. For example, year 2001 gives jan1Value 366 and dec31Value
            // 730.
            int jan1Value = getDaysSinceY2K(new LocalDate(year, 1, 1));
            int dec31Value = getDaysSinceY2K(new LocalDate(year, 12, 31));

            mobiles = new ArrayList<>(24);

            for (int d : mobileDays) {
                if ((d < jan1Value) || (d > dec31Value))                    
                    continue;
                LocalDate cal = getMobileDate(d);
                mobiles.add(toStringIso(cal));
            }
        }

        // dtsDays are listed whatever year they fall in, unlike mobile days.
        if (dtsDays != null) {
            dsts = new ArrayList<>(dtsDays.length);
            for (int d : dtsDays) {
                LocalDate cal = getMobileDate(d);
                dsts.add(toStringIso(cal));
            }
        } else {
            dsts = new ArrayList<>(2);

            // These are the same days the isDtsDay rule accepts: the Sunday on or before the
            // month's 31st.
            dsts.add(toStringIso(getClosestSunday(new LocalDate(year, 3, 31))));
            dsts.add(toStringIso(getClosestSunday(new LocalDate(year, 10, 31))));
        }
    }

    LocalDate getClosestSunday(LocalDate cal) {
        // Joda numbers Monday 1 to Sunday 7, so subtracting the weekday lands on the preceding
        // Sunday. Wednesday 31 March 2021 (day 3) minus 3 gives Sunday 28 March.
        if (cal.getDayOfWeek() != 7)
            cal = cal.minusDays(cal.getDayOfWeek());
        return cal;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<String> getFixeds() {
        return fixeds;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<String> getMobiles() {
        return mobiles;
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<String> getDsts() {
        return dsts;
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getYear() {
        return year;
    }


    public static int getDaysSinceY2K(LocalDate cal) {
        return Days.daysBetween(CAL_Y2K, cal).getDays();
    }


    // Fixed days are encoded as -(month * 100 + day), so they sort before the day offsets of mobile days
    static int getFixedDayValue(LocalDate cal) {
        // For example, 15 March gives -315 and 25 December gives -1225.
        return -100 * (cal.getMonthOfYear()) - cal.getDayOfMonth();
    }


    static LocalDate getFixedDate(int year, int fixedDayValue) {
        // Unary minus binds before %, so -1225 gives d = 1225 % 100 = 25 and m = -(-12) = 12.
        int d = (-fixedDayValue % 100);
        int m = (-(fixedDayValue / 100));
        return new LocalDate(year, m, d);
    }


    static LocalDate getMobileDate(int mobileDayValue) {
        // For example, 366 gives 2001-01-01.
        return CAL_Y2K.plusDays(mobileDayValue);
    }


    public int getCalendarId() {
        return calendarId;
    }


    public String getName() {
        return name;
    }


    public int getEntityId() {
        return entityId;
    }

    private void setMobileDays(Integer[] holidays) {
        mobileDays = holidays;

    }

    private void setFixedDays(Integer[] holidays) {
        fixedDays = holidays;

    }


    /**
     * mobile and fixed add the date to that list; delete removes it from whichever list holds it.
     */
    public enum ACTION {
        mobile, fixed, delete
    }


    /**
     * name must be non-null, and nothing runs when it equals the current name. The field changes
     * only after the UPDATE and the log succeed, so a failure keeps the old name.
     */
    public void updateName(Connection con, String name)
        throws SQLException {
        if (!name.equals(getName())) {
            try (PreparedStatement pstmt = con.prepareStatement("UPDATE Calendars SET Name=? WHERE ID=?")) {
                pstmt.setString(1, name);
                pstmt.setInt(2, getCalendarId());
                pstmt.executeUpdate();
                ConLogger.write(con, "Calendars", getCalendarId(), ConLogger.SQL_UPDATE, "- Name (" + getName() + " -> " + name + ")");
                this.name = name;
            }
        }
    }


    /**
     * Changes the in-memory arrays first, then CalendarDays. Adding a value already in its target
     * list returns at once. Deleting a date found in neither list also returns without touching
     * the database, since sb stays null.
     */
    public void update(Connection con, LocalDate cal, ACTION action)
        throws SQLException, MeldavexException {
        int dayValue = getDaysSinceY2K(cal);
        StringBuilder sb = null;

        if (action == ACTION.fixed) {
            dayValue = getFixedDayValue(cal);
            if (Arrays.binarySearch(fixedDays, dayValue) >= 0)
                return;

            // Grows the array by one, appends the value and re-sorts so binary search keeps
            // working.
            fixedDays = Arrays.copyOf(fixedDays, fixedDays.length + 1);
            fixedDays[fixedDays.length - 1] = dayValue;
            Arrays.sort(fixedDays);

            sb = new StringBuilder();
            // Built now but run later. It runs as the final statement when it is the only change,
            // or just before the DELETE when the date moves over from the other list.
            sb.append("INSERT INTO CalendarDays (CalendarID,DayY2K) VALUES (").append(calendarId).append(",").append(dayValue).append(")");

            ConLogger.write(con, "CalendarDays", getCalendarId(), ConLogger.SQL_INSERT, "fixed holiday:" + dayValue);
       } else if (action == ACTION.mobile) {
            dayValue = getDaysSinceY2K(cal);
            if (Arrays.binarySearch(mobileDays, dayValue) >= 0)
                return;

            mobileDays = Arrays.copyOf(mobileDays, mobileDays.length + 1);
            mobileDays[mobileDays.length - 1] = dayValue;
            Arrays.sort(mobileDays);

            sb = new StringBuilder();
            sb.append("INSERT INTO CalendarDays (CalendarID,DayY2K) VALUES (").append(calendarId).append(",").append(dayValue).append(")");

            ConLogger.write(con, "CalendarDays", getCalendarId(), ConLogger.SQL_INSERT, "mobile holiday:" + dayValue);
        }

        // A date lives in one list only: adding it as fixed drops it from the mobile days and the
        // reverse, while delete tries the mobile days first, then the fixed days. dayValue is
        // reassigned to the encoding of whichever list matched; that day sorts to the end and is
        // cut off.
        int i = -1;
        if (action != ACTION.mobile
                && (i = Arrays.binarySearch(mobileDays, dayValue = getDaysSinceY2K(cal))) >= 0) {
            mobileDays[i] = Integer.MAX_VALUE;
            Arrays.sort(mobileDays);
            mobileDays = Arrays.copyOf(mobileDays, mobileDays.length - 1);
        } else if (action != ACTION.fixed
                && (i = Arrays.binarySearch(fixedDays, dayValue = getFixedDayValue(cal))) >= 0) {
            fixedDays[i] = Integer.MAX_VALUE;
            Arrays.sort(fixedDays);
            fixedDays = Arrays.copyOf(fixedDays, fixedDays.length - 1);
        }

        if (i >= 0) {
            if (sb != null) {
                // the day moves to the other list: its INSERT runs now, the DELETE of its old entry below
                try (Statement insert = con.createStatement()) {
                    insert.executeUpdate(sb.toString());
                }
            }
            // The DELETE becomes the final statement. For a move, only its row count decides
            // whether the calendar is resent.
            sb = new StringBuilder();
            sb.append("DELETE FROM CalendarDays WHERE CalendarID=").append(calendarId).append(" AND DayY2K=").append(dayValue);
            if (action == ACTION.delete) {
                ConLogger.write(con, "CalendarDays", getCalendarId(), ConLogger.SQL_DELETE, "delete holiday:" + dayValue);
            }
        }

        if (sb == null)
            return;

        try (Statement stmt = con.createStatement()) {

            boolean bLoadAC = false;
            // The calendar is resent only when the final statement changed at least one row.
            if (stmt.executeUpdate(sb.toString()) > 0)
                bLoadAC = true;

            if (bLoadAC) {
                Server6000.sendCalendar(con, pos);
            }
        }
    }


    /**
     * Deletes the calendar row in one transaction. With a positive entityId, doors that used this
     * calendar are first pointed at the system calendar. Any failure rolls back and is rethrown as
     * SQLException, a failed rollback being ignored, and auto-commit is restored either way.
     */
    public void delete(Connection con, int entityId)
        throws SQLException {
        con.setAutoCommit(false);

        try (Statement stmt = con.createStatement()) {
            if (entityId > 0)
                stmt.executeUpdate("UPDATE Doors SET CalendarID=" + Holiday.getSystemCalendarId() + " WHERE CalendarID=" + getCalendarId());

            stmt.executeUpdate("DELETE FROM Calendars WHERE ID=" + getCalendarId());
            ConLogger.write(con, "Calendars", getCalendarId(), ConLogger.SQL_DELETE, null);

            con.commit();
        } catch (Exception e) {
            try {
                con.rollback();
            } catch (SQLException e1) {
                //failed to rollback
            }
            throw new SQLException(e);
        } finally {
            con.setAutoCommit(true);
        }

        // Runs after the commit and after auto-commit is restored, so these sends follow the
        // committed deletion.
        Server6000.sendCalendar(con, pos);
        if (entityId > 0)
            Server6000.sendPrivateDoors(con, entityId);
    }


    /**
     * Empties both day lists in memory only. createCalendar copies these lists, so calling clear
     * first makes a calendar with no days.
     */
    public void clear() {
        mobileDays = new Integer[0];
        fixedDays = new Integer[0];
    }


    public void createCalendar(Connection con, int entityId, @Nullable String name)
        throws SQLException, MeldavexException {
        try (Statement stmt = con.createStatement()) {

            // The query yields 0 when no calendar sits at Pos 0 or 1; otherwise it yields the
            // lowest Pos whose next Pos is unused. One more than that is the new slot. For
            // example, positions 0, 1, 2 and 4 give 2, so pos becomes 3, and an empty table gives
            // pos 1.
            try (ResultSet rs = stmt.executeQuery("SELECT CASE WHEN (SELECT MIN(ID) FROM  Calendars WHERE Pos <= 1) IS NULL THEN 0  ELSE ( SELECT MIN(Record1.pos) FROM Calendars Record1 LEFT JOIN Calendars Record2  ON (Record2.Pos = Record1.Pos+1)  WHERE (Record2.Pos IS NULL) ) END" + con.getDBMS().fromDummy())) {
                // If no row comes back, pos stays at SIZE and the check below throws.
                pos = SIZE;
                if (rs.next()) {
                    pos = rs.getInt(1) + 1;
                }
            }
        }


        if (pos >= SIZE)
            throw new MeldavexException("Maximum number of DBM-6000 calendars reached : " + SIZE);

        try {
            con.setAutoCommit(false);

            try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO Calendars (EntityID, Pos, Name) VALUES(?,?,?)")) {
                // An entityId of 0 is stored as NULL.
                if (entityId == 0)
                    pstmt.setNull(1, Types.INTEGER);
                else
                    pstmt.setInt(1, entityId);
                pstmt.setInt(2, pos);
                pstmt.setString(3, name);
                pstmt.executeUpdate();
            }
            // ID of the row just inserted, used as CalendarID for the day rows.
            int newCalendarId = con.getInsertedID("Calendars");

            try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO CalendarDays (CalendarID, DayY2K) VALUES(?,?)")) {

                pstmt.setInt(1, newCalendarId);
                // Fixed and mobile codes go into the same DayY2K column; their sign tells them
                // apart when the calendar is reloaded.
                for (int day : fixedDays) {
                    pstmt.setInt(2, day);
                    pstmt.executeUpdate();
                }
                for (int day : mobileDays) {
                    pstmt.setInt(2, day);
                    pstmt.executeUpdate();
                }
            }

            // Sent before the commit, so an SQLException from here or from the log rolls back all
            // the inserts.
            Server6000.sendCalendar(con, pos);

            ConLogger.write(con, "Calendars", newCalendarId, ConLogger.SQL_INSERT, "entity " + entityId);
            con.commit();

            // calendarId changes only after a successful commit.
            calendarId = newCalendarId;
        } catch (SQLException e) {
            con.rollback();
            throw e;
        } finally {
            con.setAutoCommit(true);
        }
    }


    public int getPos() {
        return pos;
    }

    /**
     * Loads name, position and owner from Calendars. An unknown ID leaves pos at -1 and name null.
     */
    public Holiday(Connection con, int calendarId)
        throws SQLException {

        this.calendarId = calendarId;

        try (Statement stmt = con.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT Pos, Name, EntityID FROM Calendars WHERE ID=" + calendarId);
            if (rs.next()) {
                pos = rs.getInt(1);
                name = rs.getString(2);
                entityId = rs.getInt(3);
            } else {
                pos = -1;
            }
            rs.close();

            rs = stmt.executeQuery("SELECT DayY2K FROM CalendarDays WHERE CalendarDays.CalendarID=" + calendarId + " ORDER BY DayY2K");

            ArrayList<Integer> days = new ArrayList<>();

            // negative values are fixed days, the first non-negative one starts the mobile days
            int value = -1;
            while (rs.next()) {
                value = rs.getInt(1);
                if (value >= 0)
                    break;
                days.add(Integer.valueOf(value));
            }
            Integer[] holidays = days.toArray(new Integer[days.size()]);
            // fixedDays starts out null, so this comparison always fails and the array is assigned
            // here.
            if (!Arrays.equals(fixedDays, holidays)) {
                setFixedDays(holidays);
            }

            days.clear();

            // value is non-negative only when the loop stopped on a mobile day. That row was
            // already read, so it is added before the rest.
            if (value >= 0) {
                days.add(Integer.valueOf(value));
                while (rs.next()) {
                    days.add(Integer.valueOf(rs.getInt(1)));
                }
            }
            rs.close();

            holidays = days.toArray(new Integer[days.size()]);
            if (!Arrays.equals(mobileDays, holidays)) {
                setMobileDays(holidays);
            }


            // When AutoDST is above 0, the fixed last-Sunday rule is used. Otherwise the change
            // days come from SummerWinter, which all calendars share since the query has no
            // calendar filter.
            if (GeneralOptions.getInt(null, "AutoDST", 1) > 0) {
                dtsDays = null;
            } else {

                days.clear();

                rs = stmt.executeQuery("SELECT DayY2K FROM SummerWinter ORDER BY DayY2K");
                while (rs.next()) {
                    value = rs.getInt(1);
                    days.add(Integer.valueOf(value));
                }
                rs.close();

                holidays = days.toArray(new Integer[days.size()]);
                if (!Arrays.equals(dtsDays, holidays)) {
                    this.dtsDays = holidays;
                }
            }
        }
    }


    /**
     * Looks up the calendar at Pos 0 once and caches its ID. If none exists it returns 0 and
     * queries again on the next call. It uses its own connection, released in finally.
     */
    public static int getSystemCalendarId()
        throws SQLException {
        if (systemCalendarId == 0) {

            Connection con = G.getDB6000().getConnection("w/data.Holiday");
            try {
                try (Statement stmt = con.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery("SELECT ID FROM Calendars WHERE Pos=0")) {
                        if (rs.next())
                            systemCalendarId = rs.getInt(1);
                    }
                }
            } finally {
                con.release();
            }
        }

        return systemCalendarId;
    }
}
