/*
 * Loads Beelock category rows (ID and trimmed name) from the BeelockCateg table, either one by ID
 * or all of them, through a shared helper that turns any select into a list. Loading the full list
 * also records whether any row exists, and isDeviceBeelock reports that flag, so it reads true
 * until the full list has been fetched once.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.NameId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public class BeelockCateg extends NameId
{
    static boolean enabled = true;

    public BeelockCateg(int id, String name) { super(id, name); }

    private static final String SQL_SELECT = "SELECT ID, RTRIM(Name) FROM BeelockCateg";

    private static String getSqlSelect(int id) { return SQL_SELECT + " WHERE ID = " + id; }

    protected static List<BeelockCateg> getBeelockCategs(Connection con, String sql) throws SQLException
    {
        ArrayList<BeelockCateg> cats = new ArrayList<>();

        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(sql))
        {
            while (rs.next())
            {
                BeelockCateg cat = new BeelockCateg(rs.getInt(1), rs.getString(2));
                cats.add(cat);
            }
        }
        return cats;
    }

    @Nullable
    public static BeelockCateg get(Connection con, int id) throws SQLException
    {
        // Returns null when no row has this ID.
        List<BeelockCateg> found = getBeelockCategs(con, getSqlSelect(id));
        return found.size() > 0 ? found.get(0) : null;
    }

    @NonNull
    public static List<BeelockCateg> get(Connection con) throws SQLException
    {
        List<BeelockCateg> found = getBeelockCategs(con, SQL_SELECT);
        // An empty table turns the flag off, and a later load that finds rows turns it back on.
        enabled = !found.isEmpty();
        return found;
    }

    public static boolean isDeviceBeelock()
    {
        return enabled ;

    }
}
