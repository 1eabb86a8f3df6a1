/*
 * Reads, creates, updates and deletes categories in the Categories table, together with their
 * per-category programs (CategoryProg) and their links to elevator floors in CategFloors. Rows are
 * loaded into an EnumMap keyed by the selected option columns, and only a load of every COLUMN
 * also fetches programs and floor IDs. Changes go through ConLogger, which captures the row before
 * and after a write, and a change that affects the category ends with Server6000.sendCateg for its
 * Pos. Inserting picks the first free Pos below MAXCOUNT before writing the row.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.NameId;
import be.meldavex.dbw6000.utils.ParamException;
import be.meldavex.dbw6000.utils.Parse;
import be.meldavex.dbw6000.utils.SqlFormat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public class Category extends NameId
{
    /**
     * Columns that insert fills with 0 but that are never read back into a Category; each carries
     * the code getSQLType returns for it.
     */
    public enum UNUSED_COLUMN implements DbColumn
    {
        Crisis(-6),
        GuardTour(-7),
        Resident(-7);

        int sqlType;

        UNUSED_COLUMN(int sqlType) { this.sqlType = sqlType; }

        @Override
        public int getSQLType() { return sqlType; }

        @Override
        public String getFqn() { return "Categories." + name(); }

        @Override
        public String getTitle() { return name(); }
    }


    /**
     * Columns read with each category. getCategories reads selected columns from result position 4
     * in EnumSet iteration order, which is declaration order, and insert lists values in the same
     * order, so the select and insert column lists must follow that order too.
     */
    public enum COLUMN implements DbColumn
    {
        AllowedWhenClosed(-7),
        NoAPBControlled(-7),
        PCOperator(-7),
        DinClock(-7),
        Pos(5);

        int sqlType;

        COLUMN(int sqlType) { this.sqlType = sqlType; }

        @Override
        public int getSQLType() { return sqlType; }

        /**
         * Every column except Pos; update and the request insert read each one as a boolean
         * request parameter with the same name.
         */
        public static EnumSet<COLUMN> getCheckBoxOptions()
        {
            return EnumSet.of(AllowedWhenClosed, NoAPBControlled, PCOperator, DinClock);
        }

        @Override
        public String getFqn() { return "Categories." + name(); }

        @Override
        public String getTitle() { return name(); }
    }

    /**
     * Limit on Pos: 1000 when the database version is 41 or higher, otherwise 500; insert rejects
     * a Pos at or above it.
     */
    public static int MAXCOUNT() { return G.getDBVersion() >= 41 ? 1000 : 500; }
    /**
     * Placeholder with ID and entity -1 and an empty option map, since the constructor replaces
     * the null map.
     */
    public static final Category UNDISCLOSED = new Category(-1, "***", -1, null);

    private final int entityId;
    /**
     * Holds only the columns that were selected at load time, so a missing key means the column
     * was not loaded.
     */
    protected final EnumMap<COLUMN, Object> map;
    /**
     * Null until a full load, update or getCategoryProg fills it.
     */
    protected List<CategoryProg> progs;
    /**
     * Null until getFloorIds(Connection) runs; the JSON getter leaves it out while null.
     */
    protected List<Integer> floorIds;

    public Category(int id, String name, int entityId, EnumMap<COLUMN, Object> map)
    {
        super(id, name);
        this.entityId = entityId;
        // An empty map instead of null lets getOption and getObject look up keys without a null
        // check.
        this.map = map != null ? map : new EnumMap<>(COLUMN.class);
    }

    private static String getSqlSelectEntity(int entityId) { return getSqlSelectEntity(entityId, EnumSet.allOf(COLUMN.class)); }

    private static String getSqlSelectAll(@Nullable EnumSet<COLUMN> cols)
    {
        return "SELECT ID, RTRIM(Name) AS Name, EntityID, " + SqlFormat.list(cols) + " FROM Categories ORDER BY Name";
    }

    private static String getSqlSelectEntity(int entityId, @Nullable EnumSet<COLUMN> cols)
    {
        // Entity 0 selects categories with no entity, matched with IS NULL rather than EntityID=0.
        String sqlEntity = entityId != 0 ? "EntityID=" + entityId : "EntityID IS NULL";
        return "SELECT ID, RTRIM(Name) AS Name, EntityID, " + SqlFormat.list(cols) +
                " FROM Categories WHERE " + sqlEntity + " ORDER BY Name";
    }

    /**
     * Selects every COLUMN for one ID; ConLogger also uses it to snapshot the row around updates
     * and inserts.
     */
    private static String getSqlSelectcat(int categoryId)
    {
        return "SELECT ID, RTRIM(Name) AS Name, EntityID, " + SqlFormat.list(COLUMN.values()) +
                " FROM Categories WHERE ID = " + categoryId;
    }

    public int getEntityId() { return entityId; }

    /**
     * Runs a select whose first three columns are ID, Name and EntityID and whose remaining
     * columns match cols in order. With cols null the map stays empty and nothing more is loaded.
     */
    @Nonnull
    protected static List<Category> getCategories(Connection con, String sql, @Nullable EnumSet<COLUMN> cols) throws SQLException
    {
        ArrayList<Category> categories = new ArrayList<>();

        try (Statement stmt = con.createStatementReadOnly();
             ResultSet rs = stmt.executeQuery(sql))
        {
            while (rs.next())
            {
                int id = rs.getInt(1);
                String name = rs.getString(2);
                int entityId = rs.getInt(3);

                EnumMap<COLUMN, Object> map = new EnumMap<>(COLUMN.class);
                if (cols != null)
                {
                    int i = 4;
                    for (COLUMN e: cols)
                        map.put(e, rs.getObject(i++));
                }
                Category cat = new Category(id, name, entityId, map);
                // These two extra queries run per row while rs is still open, so a full load of N
                // categories issues 2N more queries on the same connection.
                if (map.size() == COLUMN.values().length)
                {
                    // only when all columns are selected
                    cat.progs = CategoryProg.getCategoryProgs(con, id);
                    cat.getFloorIds(con);
                }
                categories.add(cat);
            }
        }
        return categories;
    }

    @Nonnull
    public static List<Category> getCategories(Connection con, int entityId) throws SQLException
    {
        return getCategories(con, getSqlSelectEntity(entityId), EnumSet.allOf(COLUMN.class));
    }

    @Nonnull
    public static List<Category> getCategories(Connection con, int entityId, @Nullable EnumSet<COLUMN> cols) throws SQLException
    {
        return getCategories(con, getSqlSelectEntity(entityId, cols), cols);
    }

    @Nonnull
    public static List<Category> getCategories(Connection con, @Nullable EnumSet<COLUMN> cols) throws SQLException
    {
        return getCategories(con, getSqlSelectAll(cols), cols);
    }

    /**
     * ID 0 returns null without a query; a missing row also gives null. A found category is fully
     * loaded, with programs and floor IDs.
     */
    public static Category get(Connection con, int categoryId) throws SQLException
    {
        if (categoryId == 0) return null;

        List<Category> found = getCategories(con, getSqlSelectcat(categoryId), EnumSet.allOf(COLUMN.class));
        return found.size() > 0 ? found.get(0) : null;
    }

    /**
     * Takes its own connection from the global database and releases it in finally. A missing row
     * gives a label instead of null: ID 12 yields "cat 12 ?".
     */
    public static String getName(int catId) throws SQLException
    {
        String name;
        Connection con = G.getDB6000().getConnection("w/cat");
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT RTRIM(Name) FROM Categories WHERE ID =" + catId))
        {
            if (rs.next()) name = rs.getString(1);
            else name = "cat " + catId +" ?";
        }
        finally
        {
            if (con != null) con.release();
        }
        return name;
    }

    /**
     * Collects the floor IDs the form posted, one multi-valued parameter "floors-<elevatorId>" per
     * elevator of the entity. An elevator with no parameter adds nothing, so an entity with
     * elevators but no ticked floors yields an empty list, and update then removes every current
     * link. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    static List<Integer> getReqFloorIds(Connection con, HttpServletRequest request, int entityId) throws SQLException
    {
        List<Elevator> elevators = Elevator.getElevators(con, entityId);
        List<Integer> reqFloorIds = null;
        if (elevators.size() > 0) // stays null when the entity has no elevators
        {
            reqFloorIds = new ArrayList<>();
            for (Elevator e: elevators)
            {
                String[] sfloors = request.getParameterValues("floors-"+e.getId());
                if (sfloors != null)
                {
                    for (String s: sfloors)
                        reqFloorIds.add(Integer.parseInt(s));
                }
            }
        }
        return reqFloorIds;
    }

    /**
     * Saves the name and check-box options, then each program, then the floor links, and sends the
     * category to the controller if any of them changed. The logger's snapshot taken before the
     * UPDATE is compared after it to record the change, and the logger is released in finally even
     * when a step throws.
     */
    public void update(Connection con, HttpServletRequest request, LoggedUser loggedUser) throws SQLException, MeldavexException
    {
        ConLogger logger = null;
        try
        {
            logger = new ConLogger();
            logger.setQuery(getSqlSelectcat(getId()), "Categories");
            logger.checkBeforeUpdate();

            String sName = request.getParameter("name");
            if (sName.trim().length() == 0) sName = loggedUser.getName();

            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE Categories SET Name=?");
            // An absent check box parses as false, so unticked options are written as 0; option
            // values are literal 1 or 0, and only the name is bound as a parameter.
            COLUMN.getCheckBoxOptions().forEach(c -> sb.append(",").append(c.name()).append("=")
                .append(Parse.getBoolean(request.getParameter(c.name()), false) ? "1" : "0"));
            sb.append(" WHERE ID=").append(getId());

            boolean bLoadAC = false;
            try (PreparedStatement pstmt = con.prepareStatement(sb.toString()))
            {
                pstmt.setString(1, sName);
                if (pstmt.executeUpdate() > 0)
                {
                    logger.checkAfterUpdate(con);
                    bLoadAC = true;
                }
            }
            // Loads programs here when this object was built without all columns.
            if (progs == null) progs = CategoryProg.getCategoryProgs(con, getId());
            for (CategoryProg prog: progs)
                bLoadAC |= prog.update(con, request);

            // updateFloorIds diffs against this.floorIds, so floor IDs must already be loaded, as
            // a full load or getFloorIds(con) does.
            List<Integer> reqFloorIds = getReqFloorIds(con, request, entityId);
            if (reqFloorIds != null)
                bLoadAC |= updateFloorIds(con, reqFloorIds);

            // Pos is read from the map, so the category must have been loaded with COLUMN.Pos, or
            // getObject throws.
            if (bLoadAC) Server6000.sendCateg(con, MeldavexRS.getInt(getObject(COLUMN.Pos)));
        }
        finally
        {
            if (logger != null) logger.release();
        }
    }

    /**
     * Inserts the row with a free Pos, the option bits and zeros for UNUSED_COLUMN, and returns
     * the generated ID, or 0 when no row was inserted. Throws ParamException when no Pos below
     * MAXCOUNT is free.
     */
    public static int insert(Connection con, Category cat) throws SQLException, MeldavexException
    {
        int pos;
        // With no category at Pos 0 the query gives -1 and pos becomes 0. Otherwise it gives the
        // lowest Pos whose successor is unused, and pos is that plus one: Pos 0,1,2,5 yields 2, so
        // the new category takes 3.
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(
                "SELECT CASE WHEN (SELECT ID FROM  Categories WHERE Pos = 0) IS NULL THEN - 1 " +
                " ELSE ( SELECT MIN(Cat1.pos) FROM Categories Cat1 LEFT JOIN Categories Cat2 " +
                " ON (Cat2.Pos = Cat1.Pos+1)  WHERE (Cat2.Pos IS NULL) ) END " + con.getDBMS().fromDummy()))
        {
            // Fallback for no result row, which makes the limit check below reject the insert.
            pos = MAXCOUNT();
            if (rs.next()) pos = rs.getInt(1) + 1;
        }
        // With MAXCOUNT 500 and Pos 0 to 499 all used, the query returns 499 and pos 500 is
        // rejected.
        if (pos >= MAXCOUNT()) throw new ParamException( "Maximum number of DBM-6000 categories reached : " + MAXCOUNT());

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO Categories (Name, ");
        // For entity 0 or below the statement leaves EntityId out.
        if (cat.getEntityId() > 0) sb.append("EntityId, ");
        sb.append(SqlFormat.list(COLUMN.values()));
        sb.append(',').append(SqlFormat.list(UNUSED_COLUMN.values()));
        sb.append(")");
        sb.append(" VALUES (?");
        if (cat.getEntityId() > 0) sb.append(", ").append(cat.getEntityId());
        // Values follow COLUMN declaration order, matching the column list built above.
        for (COLUMN c : COLUMN.values())
           if (c == COLUMN.Pos) sb.append(",").append(pos);
           else sb.append(",").append( cat.getOption(c) ? "1" : "0");
        for (UNUSED_COLUMN c : UNUSED_COLUMN.values())
            sb.append(",0");
        sb.append(")");

        try (PreparedStatement stmt = con.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS))
        {
            stmt.setString(1, cat.getName());
            if (stmt.executeUpdate() > 0)
            {
                try(ResultSet rs = stmt.getGeneratedKeys())
                {
                    // A successful insert should yield one generated key; that row is then logged
                    // as an insert.
                    rs.next();
                    int id = rs.getInt(1);
                    ConLogger logger = new ConLogger();
                    logger.setQuery(getSqlSelectcat(id), "Categories");
                    logger.setInsertMode(true);
                    logger.checkAfterUpdate(con);
                    return id;
                }
            }
        }
        return 0;
    }

    /**
     * Builds a category from the form, using the entity's name when the name is blank, inserts it,
     * saves its programs and floor links, then reloads it and sends it to the controller.
     */
    public static Category insert(Connection con, HttpServletRequest request, int entityId) throws SQLException, MeldavexException
    {
        String name = request.getParameter("name");
        if (name.trim().length() == 0) name = G.getEntity(entityId).getName();

        EnumMap<COLUMN, Object> map = new EnumMap<>(COLUMN.class);
        COLUMN.getCheckBoxOptions().forEach(col -> map.put(col, Parse.getBoolean(request.getParameter(col.name()), false)));
        Category cat = new Category(0, name, entityId, map);
        cat.floorIds = new ArrayList<>(0); // for insertfloor id

        int catid = Category.insert(con, cat);

        // Programs for the new ID are read back, then each is filled from the same request, as in
        // update.
        List<CategoryProg> progs = CategoryProg.getCategoryProgs(con, catid);
        for (CategoryProg prog: progs)
            prog.update(con, request);

        List<Integer> reqFloorIds = Category.getReqFloorIds(con, request, entityId);
        if (reqFloorIds != null)
            Category.insertFloorIds(con, catid, reqFloorIds);

        // The reload brings in Pos and the full column set that the local object lacked.
        cat = Category.get(con, catid);
        Server6000.sendCateg(con, MeldavexRS.getInt(cat.getObject(COLUMN.Pos)));

        return cat;
    }

    /**
     * Deletes the row, logs it and notifies the controller for its Pos. Any SQL error is rethrown
     * as a MeldavexException whose message key asks to check who uses the category.
     */
    public void delete(Connection con, LoggedUser loggedUser) throws MeldavexException
    {
        ConLogger logger = null;
        try
        {
            logger = new ConLogger();
            logger.setQuery("SELECT ID FROM Categories WHERE ID=" + getId(), "Categories");
            logger.checkBeforeUpdate();

            try (Statement stmt = con.createStatement())
            {
                stmt.executeUpdate("DELETE FROM categories WHERE ID = " + getId());
            }
            logger.checkAfterUpdate(con);
            Server6000.sendCateg(con, MeldavexRS.getInt(getObject(COLUMN.Pos)));
        }
        catch (SQLException ex)
        {
            throw new MeldavexException("Category_can_not_be_deleted_check_who_is_using_it", ex);
        }
        finally
        {
            if (logger != null) logger.release();
        }

    }
    
    public boolean getOption(COLUMN column)
    {
        Object o = map.get(column);
        return MeldavexRS.getBoolean(o);
    }

    /**
     * Tells a column stored as SQL NULL (key present, returns null) from one never selected (key
     * absent, throws). A DbColumn that is not a COLUMN fails the cast with ClassCastException.
     */
    public Object getObject(DbColumn c) throws IndexOutOfBoundsException
    {
        Object o = map.get((COLUMN) c);
        if (o == null && !map.containsKey((COLUMN) c))
            throw new IndexOutOfBoundsException("COLUMN " + c + " NOT INCLUDED IN ResultSet");

        return o;
    }

    public void setObject(DbColumn c, Object value)
    {
    	map.put((COLUMN)c, value);
    }

    /**
     * n is zero-based; an index past the last program returns null, while a negative n throws from
     * List.get.
     */
    public CategoryProg getCategoryProg(Connection con, int n) throws SQLException
    {
        if (progs == null) progs = CategoryProg.getCategoryProgs(con, getId());
        if (n >= progs.size()) return null;

        return progs.get(n);
    }

    /**
     * Caches on the first call; later calls return the cached list even if CategFloors has changed
     * since.
     */
    public List<Integer> getFloorIds(Connection con) throws SQLException
    {
        if (floorIds == null)
        {
            List<Integer> ids = new ArrayList<>();
            try (Statement  stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT FloorID FROM CategFloors WHERE CategID=" + getId()))
            {
                while (rs.next()) ids.add(rs.getInt(1));
            }
            floorIds = ids;
        }
        return floorIds;
    }

    /**
     * Returns null, left out of JSON, until floor IDs have been loaded.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Integer> getFloorIds() { return floorIds; }

    /**
     * The insert selects from Floors, so requested IDs without a Floors row are skipped, yet every
     * requested ID is still logged. Returns true whenever the list is non-empty, even if no row
     * was inserted.
     */
    public static boolean insertFloorIds(Connection con, int catId, List<Integer> floorIds) throws SQLException
    {
        boolean bModified = false;
        if (floorIds.size() > 0)
        {
            bModified = true;
            try (Statement stmt = con.createStatement())
            {
                stmt.executeUpdate("INSERT INTO CategFloors (CategID, FloorID) " +
                " SELECT " + catId + ", ID FROM Floors WHERE ID IN (" + SqlFormat.list(floorIds) +")");
                for (Integer floorId: floorIds)
                    ConLogger.write(con, "CategFloors", catId, ConLogger.SQL_INSERT,
                            "- FloorID =" + floorId.toString());
            }
        }
        return bModified;
    }

    /**
     * Diffs the requested list against the cached floorIds: cached [1,2,3] and requested [2,4]
     * delete links 1 and 3 and insert 4. Returns true when anything differed.
     */
    public boolean updateFloorIds(Connection con, List<Integer> floorIds) throws SQLException
    {
        boolean bModified = false;
        List<Integer> removedFloors = new ArrayList<>(this.floorIds);
        removedFloors.removeAll(floorIds);

        List<Integer> newFloors = new ArrayList<>(floorIds);
        newFloors.removeAll(this.floorIds);

        if (removedFloors.size() > 0 || newFloors.size() > 0)
        {
            bModified = true;
            try (Statement  stmt = con.createStatement())
            {
                stmt.executeUpdate("DELETE FROM CategFloors WHERE CategID =" + getId() +
                    " AND FloorID IN(" + SqlFormat.list(removedFloors) + ")");
                for (Integer floorId: removedFloors)
                    ConLogger.write(con, "CategFloors", this.getId(), ConLogger.SQL_DELETE,
                        "- FloorID " + floorId.toString());

                stmt.executeUpdate("INSERT INTO CategFloors (CategID, FloorID) " +
                    " SELECT " + this.getId() + ", ID FROM Floors WHERE ID IN (" + SqlFormat.list(newFloors) +")");
                for (Integer floorId: newFloors)
                    ConLogger.write(con, "CategFloors", this.getId(), ConLogger.SQL_INSERT,
                        "- FloorID =" + floorId.toString());
            }
        }
        return bModified;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<CategoryProg> getCategoryProgs() { return progs; }

    /**
     * These getters cast the raw map value to Boolean and return null when the column was not
     * loaded, which JSON then omits; JsonProperty fixes the names dinclock and pcOperator.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("dinclock")
    public Boolean isDinClock() { return (Boolean) map.get(COLUMN.DinClock); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isAllowedWhenClosed() { return (Boolean) map.get(COLUMN.AllowedWhenClosed); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("pcOperator")
    public Boolean isPCOperator() { return (Boolean) map.get(COLUMN.PCOperator); }

    /**
     * Same pattern; the JSON name comes from the getter name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isNoAPBControlled() { return (Boolean) map.get(COLUMN.NoAPBControlled); }
}
