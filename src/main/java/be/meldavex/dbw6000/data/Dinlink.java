/*
 * Reads the link's number range and owned user columns from the general options once, in the
 * constructor. It then answers which users and which fields the link owns. isSet gates every user
 * check. isDinlink tries the range first and only then queries the Users row, on the thread's
 * connection or a borrowed one. getColumns hands out copies, so callers cannot change the stored
 * set.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Connection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;

/**
 * Settings of the synchronization link, which keeps users of an external source in a reserved
 * range of user numbers and owns some of their fields. They are read once, when the general options
 * are reloaded, from the ownerless options DinLinkFrom, DinLinkTo (the range, bounds included) and
 * DinLinkFields (comma-separated user columns, e.g. "Name,Free1"). The link is set when the range
 * holds at least one number.
 */
public class Dinlink {
	static final String OPTION_FROM = "DinLinkFrom";
	static final String OPTION_TO = "DinLinkTo";
	static final String OPTION_FIELDS = "DinLinkFields";

	private final int rangeFrom;
	private final int rangeTo;
	private final EnumSet<RsUser.COLUMN> columns;

	public Dinlink() throws SQLException {
		// Owner null selects the ownerless options; a missing option gives 0, which leaves the
		// link unset.
		rangeFrom = GeneralOptions.getInt(null, OPTION_FROM, 0);
		rangeTo = GeneralOptions.getInt(null, OPTION_TO, 0);
		// The link ID itself is always the link's own field.
		columns = EnumSet.of(RsUser.COLUMN.DinLinkID);
		String fields = GeneralOptions.getOption(null, OPTION_FIELDS, null);
		if (fields != null) {
			for (String field : fields.split(",")) {
				if (!field.trim().isEmpty()) {
					try {
						columns.add(RsUser.COLUMN.valueOfFqn(field.trim()));
					} catch (IllegalArgumentException e) {
						// An unknown name is skipped, so one typo does not lose the other fields.
						LogManager.getLogger().warn(OPTION_FIELDS + ": unknown user column " + field);
					}
				}
			}
		}
	}

	public boolean isSet() {
		// From 100 to 199 counts as set; from 0, or a reversed range such as 200 to 100, does not.
		return rangeFrom > 0 && rangeTo >= rangeFrom;
	}

	public int getRangeFrom() {
		return rangeFrom;
	}

	public int getRangeTo() {
		return rangeTo;
	}

	/**
	 * @return a copy of the user columns owned by the link
	 */
	public EnumSet<RsUser.COLUMN> getColumns() {
		return EnumSet.copyOf(columns);
	}

	/**
	 * @return the columns the link owns for that user: all of them for a linked user, none
	 * otherwise
	 */
	public EnumSet<RsUser.COLUMN> getColumns(int userNb) throws SQLException {
		return isDinlink(userNb) ? getColumns() : EnumSet.noneOf(RsUser.COLUMN.class);
	}

	public boolean contains(RsUser.COLUMN column) {
		return columns.contains(column);
	}

	/**
	 * A user is linked when the link is set and the user's number lies in the range, or the user
	 * row carries a DinLinkID.
	 */
	public boolean isDinlink(int userNb) throws SQLException {
		if (!isSet()) {
			return false;
		}
		// Numbers inside the range, bounds included, count as linked without a query.
		if (userNb >= rangeFrom && userNb <= rangeTo) {
			return true;
		}
		// Same connection policy as GeneralOptions.getOption: the thread's one, else a borrowed
		// one that is released here.
		Connection con = Connection.getThreadCon();
		boolean bLocalCon = false;
		// A borrowed connection must be released, which the finally below does whether the query
		// succeeds or throws.
		if (con == null) {
			con = G.getDB6000().getConnection("w/data.Dinlink");
			bLocalCon = true;
		}
		try (PreparedStatement pstmt = con.prepareStatement("SELECT DinLinkID FROM Users WHERE UserNb=?")) {
			pstmt.setInt(1, userNb);
			try (ResultSet rs = pstmt.executeQuery()) {
				// No user row, or a NULL DinLinkID, means the user is not linked.
				return rs.next() && rs.getObject(1) != null;
			}
		} finally {
			if (bLocalCon) {
				con.release();
			}
		}
	}
}
