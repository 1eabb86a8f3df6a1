/*
 * Loads and saves the week-and-doors lines of one category as a list of slots. getCategoryProgs
 * reads the category's entity, its CategoryWeeks rows and all their doors, then pads the list with
 * empty slots. Each object remembers its slot index, database id, current week and doors. update
 * compares one slot's request parameters with that state and issues only the inserts, updates and
 * deletes needed. It logs each change through ConLogger and keeps the object in step with the
 * database.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbIDs;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.ParamException;
import be.meldavex.utils.StringHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * One programming line of a category: a week and the doors where it applies. A line is a
 * CategoryWeeks row (CategoryNb, WeekNb) with one CategWeekDoors row per door.
 * <p>
 * A category always shows NBSLOTS lines, the missing ones as empty slots (id 0), so the form can
 * fill a slot by its index n with the request parameters "week-n" and "doors-n".
 * </p>
 */
public class CategoryProg
{
    static final int NBSLOTS = 8;

    /**
     * Entity of the category, read once; it limits the weeks and doors a line may use.
     */
    private final int categoryId;
    private final int entityId;
    /**
     * Position in the list, which names this slot's request parameters "week-n" and "doors-n".
     */
    private final int index;
    /**
     * CategoryWeeks.ID, 0 while the slot has no row; an insert in update sets it and clear resets
     * it.
     */
    private int id;
    private int weekId;
    /**
     * Door ids in CategWeekDoors order; updateDoorIds and clear replace the list rather than
     * modify it.
     */
    private List<Integer> doorIds;

    private CategoryProg(int categoryId, int entityId, int index, int id, int weekId)
    {
        this.categoryId = categoryId;
        this.entityId = entityId;
        this.index = index;
        this.id = id;
        this.weekId = weekId;
        this.doorIds = new ArrayList<>();
    }

    /**
     * The lines of the category in the order they were created, completed with empty slots up
     * to NBSLOTS. A category with more lines keeps them all.
     */
    @Nonnull
    public static List<CategoryProg> getCategoryProgs(Connection con, int categoryId) throws SQLException
    {
        // Stays 0 when the category row is missing, so an unknown category gets the same entity as
        // the system one.
        int entityId = 0;
        try (PreparedStatement pstmt = con.prepareStatement("SELECT EntityID FROM Categories WHERE ID=?"))
        {
            pstmt.setInt(1, categoryId);
            try (ResultSet rs = pstmt.executeQuery())
            {
                // NULL, the system entity, reads as 0.
                if (rs.next()) entityId = rs.getInt(1);
            }
        }

        List<CategoryProg> progs = new ArrayList<>();
        try (PreparedStatement pstmt = con.prepareStatement("SELECT ID, WeekNb FROM CategoryWeeks WHERE CategoryNb=? ORDER BY ID"))
        {
            pstmt.setInt(1, categoryId);
            try (ResultSet rs = pstmt.executeQuery())
            {
                // Taking progs.size() before each add numbers the slots 0, 1, 2 in ID order.
                while (rs.next())
                    progs.add(new CategoryProg(categoryId, entityId, progs.size(), rs.getInt(1), rs.getInt(2)));
            }
        }

        // One query for the doors of every line of the category.
        if (!progs.isEmpty())
        {
            try (PreparedStatement pstmt = con.prepareStatement("SELECT CategWeekDoors.CategWeekID, CategWeekDoors.DoorID FROM CategWeekDoors"
                    + " JOIN CategoryWeeks ON (CategWeekDoors.CategWeekID = CategoryWeeks.ID) WHERE CategoryWeeks.CategoryNb=? ORDER BY CategWeekDoors.ID"))
            {
                pstmt.setInt(1, categoryId);
                try (ResultSet rs = pstmt.executeQuery())
                {
                    while (rs.next())
                    {
                        int lineId = rs.getInt(1);
                        // Each door row is matched to its line by a linear scan on id; ordering by
                        // CategWeekDoors.ID keeps each line's doors in insertion order.
                        for (CategoryProg prog: progs)
                            if (prog.id == lineId) prog.doorIds.add(rs.getInt(2));
                    }
                }
            }
        }

        // With 3 stored lines, slots 3 to 7 are added with id 0 and week 0; with 10 lines none are
        // added and all 10 are returned.
        while (progs.size() < NBSLOTS)
            progs.add(new CategoryProg(categoryId, entityId, progs.size(), 0, 0));
        return progs;
    }

    /**
     * @return the week, 0 for an empty slot
     */
    public int getWeekId() { return weekId; }

    public List<Integer> getDoorIds() { return doorIds; }

    /**
     * Applies the request to this line. Without a "week-n" parameter the line is left as it is.
     * A week of 0 or empty clears the line; otherwise the line gets that week and the doors listed
     * in "doors-n" (none when absent). Doors that the entity of the category does not see are
     * dropped; a week it does not see is refused.
     *
     * @return true when the database was changed, so the category has to be sent again
     */
    public boolean update(Connection con, HttpServletRequest request) throws SQLException, MeldavexException
    {
        String sWeek = request.getParameter("week-" + index);
        // An absent parameter leaves the line alone, while an empty one clears it.
        if (sWeek == null) return false;

        int newWeekId = StringHelper.parseInt(sWeek.trim(), 0);
        // Any value at or below 0, negatives included, clears the line.
        if (newWeekId <= 0) return clear(con);

        Week week = Week.get(con, newWeekId);
        // A week of another entity is accepted only when is24h24 is true. A missing or foreign
        // week throws before anything is written, so the line stays unchanged.
        if (week == null || (week.getEntityId() != entityId && !week.is24h24()))
            throw new ParamException("week-" + index, sWeek, "not found in the entity");

        // Doors are checked against those the category's entity sees.
        List<Door> doors = Door.getDoors(con, entityId);
        List<Integer> newDoorIds = new ArrayList<>();
        String[] sDoors = request.getParameterValues("doors-" + index);
        if (sDoors != null)
        {
            for (String s: sDoors)
            {
                int doorId = StringHelper.parseInt(s.trim(), 0);
                // Unseen door ids and duplicates are skipped without error: "doors-n" values [5,
                // 5, 99] with door 99 unseen give [5].
                if (DbIDs.findElement(doorId, doors) != null && !newDoorIds.contains(doorId))
                    newDoorIds.add(doorId);
            }
        }

        boolean bModified = false;
        // An empty slot first gets its CategoryWeeks row, because its generated key becomes the id
        // that updateDoorIds writes into the door rows.
        if (id == 0)
        {
            try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO CategoryWeeks (CategoryNb, WeekNb) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS))
            {
                pstmt.setInt(1, categoryId);
                pstmt.setInt(2, newWeekId);
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys())
                {
                    rs.next();
                    id = rs.getInt(1);
                }
            }
            ConLogger.write(con, "CategoryWeeks", categoryId, ConLogger.SQL_INSERT, "- WeekNb =" + newWeekId);
            bModified = true;
        }
        else if (weekId != newWeekId)
        {
            // Only a changed week is written; the same week falls through to the door comparison.
            try (PreparedStatement pstmt = con.prepareStatement("UPDATE CategoryWeeks SET WeekNb=? WHERE ID=?"))
            {
                pstmt.setInt(1, newWeekId);
                pstmt.setInt(2, id);
                pstmt.executeUpdate();
            }
            ConLogger.write(con, "CategoryWeeks", categoryId, ConLogger.SQL_UPDATE, "- WeekNb " + weekId + " -> " + newWeekId);
            bModified = true;
        }
        // Assigned only after the update has logged the old week, as in "- WeekNb 3 -> 5".
        weekId = newWeekId;

        // updateDoorIds stands first so that || cannot skip it when the week already changed; with
        // the operands reversed the doors would go unsaved.
        return updateDoorIds(con, newDoorIds) || bModified;
    }

    /**
     * Same set difference as Category.updateFloorIds: current [1, 2, 3] and requested [2, 4]
     * remove 1 and 3 and add 4.
     */
    private boolean updateDoorIds(Connection con, List<Integer> newDoorIds) throws SQLException
    {
        // Both differences are taken from the state before any write, and removeAll compares the
        // Integer values with equals.
        List<Integer> removedDoors = new ArrayList<>(doorIds);
        removedDoors.removeAll(newDoorIds);
        List<Integer> addedDoors = new ArrayList<>(newDoorIds);
        addedDoors.removeAll(doorIds);

        // Deletes door by door, so untouched doors keep their CategWeekDoors rows and ids.
        if (!removedDoors.isEmpty())
        {
            try (PreparedStatement pstmt = con.prepareStatement("DELETE FROM CategWeekDoors WHERE CategWeekID=? AND DoorID=?"))
            {
                for (Integer doorId: removedDoors)
                {
                    pstmt.setInt(1, id);
                    pstmt.setInt(2, doorId);
                    pstmt.executeUpdate();
                    ConLogger.write(con, "CategWeekDoors", categoryId, ConLogger.SQL_DELETE, "- DoorID " + doorId);
                }
            }
        }
        if (!addedDoors.isEmpty())
        {
            try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO CategWeekDoors (CategWeekID, DoorID) VALUES (?,?)"))
            {
                for (Integer doorId: addedDoors)
                {
                    pstmt.setInt(1, id);
                    pstmt.setInt(2, doorId);
                    pstmt.executeUpdate();
                    ConLogger.write(con, "CategWeekDoors", categoryId, ConLogger.SQL_INSERT, "- DoorID =" + doorId);
                }
            }
        }
        // newDoorIds already holds no duplicates or unseen doors, so it becomes the state after
        // the writes.
        doorIds = newDoorIds;
        return !removedDoors.isEmpty() || !addedDoors.isEmpty();
    }

    /**
     * Removes the line and its doors; an empty slot stays as it is.
     */
    private boolean clear(Connection con) throws SQLException
    {
        // Clearing a slot that has no row changes nothing and reports false.
        if (id == 0) return false;

        // The door rows point at the line through CategWeekID, so they are deleted before the
        // CategoryWeeks row.
        try (PreparedStatement pstmt = con.prepareStatement("DELETE FROM CategWeekDoors WHERE CategWeekID=?"))
        {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
        }
        try (PreparedStatement pstmt = con.prepareStatement("DELETE FROM CategoryWeeks WHERE ID=?"))
        {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
        }
        ConLogger.write(con, "CategoryWeeks", categoryId, ConLogger.SQL_DELETE, "- WeekNb " + weekId);
        // Resets the object to an empty slot at the same index, so a later update on it inserts a
        // new row.
        id = 0;
        weekId = 0;
        doorIds = new ArrayList<>();
        return true;
    }
}
