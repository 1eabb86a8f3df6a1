/*
 * Reads the floors of one elevator from Floors into id-and-name pairs.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.NameId;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.lang.NonNull;

/**
 * One floor served by an elevator, stored in Floors. Categories give access to floors through
 * CategFloors.
 */
public class Floor extends NameId
{
	public Floor(int id, String name) { super(id, name); }

	/**
	 * The floors of one elevator, in the order they were created. An unknown elevator gives an
	 * empty list.
	 */
	@NonNull
	public static List<Floor> getFloors(Connection con, int elevatorId) throws SQLException
	{
		ArrayList<Floor> floors = new ArrayList<>();
		// RTRIM strips trailing padding from the stored name, and ORDER BY ID gives the creation
		// order.
		try (PreparedStatement pstmt = con.prepareStatement("SELECT ID, RTRIM(Name) FROM Floors WHERE ElevatorID=? ORDER BY ID"))
		{
			pstmt.setInt(1, elevatorId);
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
					floors.add(new Floor(rs.getInt(1), rs.getString(2)));
			}
		}
		return floors;
	}
}
