/*
 * Turns one planning row into a plain object for the client. The reading constructor copies the id
 * and name and converts the planning type to its number. It takes the begin and end timestamps
 * from the row's values and asks the row for its door ids through the connection. The empty
 * constructor leaves every field at its default.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.app.RsPlanning;
import be.meldavex.dbw6000.utils.Connection;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Corresponds to JsonNameId with a planned door event: its action (RsPlanning.TYPE value), its
 * period and the ids of the doors it acts on
 */
public class JsonPlanningEvent extends JsonNameId {
    int type;
    Timestamp dateBegin;
    Timestamp dateEnd;
    int[] doorIds;

    public JsonPlanningEvent() {
        super(0, null);
    }

    /**
     * Reads the current row of rs, which may already be closed: the values are kept in its map.
     * The door ids are looked up from the row's controller and door bits.
     */
    public JsonPlanningEvent(Connection con, RsPlanning rs, boolean writable) throws SQLException {
        super(rs.getId(), rs.getName(), writable);
        this.type = rs.getPlanningType().getValue();
        // The values are cast directly, so a non-Timestamp value here fails with a
        // ClassCastException; a NULL column gives a null date.
        this.dateBegin = (Timestamp) rs.getObject(RsPlanning.COLUMN.DateBegin);
        this.dateEnd = (Timestamp) rs.getObject(RsPlanning.COLUMN.DateEnd);
        this.doorIds = rs.getDoorIds(con);
    }

    /**
     * @return the value of the RsPlanning.TYPE action, 1 to 3
     */
    public int getType() {
        return type;
    }

    public Timestamp getDateBegin() {
        return dateBegin;
    }

    public Timestamp getDateEnd() {
        return dateEnd;
    }

    public int[] getDoorIds() {
        return doorIds;
    }
}
