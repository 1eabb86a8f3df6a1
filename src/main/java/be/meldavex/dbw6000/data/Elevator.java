/*
 * Lists the elevators an entity may see by loading every elevator and filtering them in Java
 * against the entity's doors from Door.getDoors.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbIDs;
import be.meldavex.dbw6000.utils.NameId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.lang.NonNull;

/**
 * An elevator, stored in Elevators. It is driven by the reader of one door, so an entity sees the
 * elevators of the doors it sees (see Door.getDoors).
 */
public class Elevator extends NameId
{
	public Elevator(int id, String name) { super(id, name); }

	/**
	 * The elevators whose door belongs to the entity, private or common, ordered by name. For
	 * entity 0 these are the elevators of the doors no entity holds as private, and those without
	 * door.
	 */
	@NonNull
	public static List<Elevator> getElevators(Connection con, int entityId) throws SQLException
	{
		List<Door> doors = Door.getDoors(con, entityId);
		ArrayList<Elevator> elevators = new ArrayList<>();
		// Reads every elevator and filters in memory, so the result keeps the name order of the
		// query.
		try (Statement stmt = con.createStatementReadOnly();
			 ResultSet rs = stmt.executeQuery("SELECT ID, RTRIM(Name), DoorID FROM Elevators ORDER BY Name"))
		{
			while (rs.next())
			{
				// getInt gives 0 for a NULL DoorID; wasNull tells an elevator without a door from
				// one on door 0, and it must follow this read directly.
				int doorId = rs.getInt(3);
				// An elevator without door belongs to the system entity only, like a door no
				// entity holds.
				boolean visible = rs.wasNull() ? entityId == 0 : DbIDs.findElement(doorId, doors) != null;
				if (visible)
					elevators.add(new Elevator(rs.getInt(1), rs.getString(2)));
			}
		}
		return elevators;
	}
}
