/*
 * Reads and writes the numbered free-field labels of an entity in the Labels table, where a
 * label's row ID is the entity's first user label ID plus its number minus one. Rows are read into
 * Label objects through one shared query runner. Update writes a label's name, mandatory flag and
 * pipe-joined options. When a system entity's label is also a disclosable common field, the same
 * values are pushed to the label with that number in every non-system entity. Changes are recorded
 * through ConLogger before and after each write.
 */
package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.json.JsonFreefield;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DBMS;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.DbID;
import be.meldavex.dbw6000.utils.MeldavexException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class Label implements DbID {
	/**
	 * Position of the label within its entity, counted from 1, derived from or turned into the row
	 * ID.
	 */
	private final int number;
	private boolean mandatory;
	private String[] options;
	/**
	 * False only for a label built in memory for a row not yet stored, which makes update insert
	 * instead of update.
	 */
	private final boolean existing;

	private final int id;
	private String name;

	public Label(int id, String name, boolean mandatory, String auxdata, int firstLabelId) {
		this.id = id;
		this.name = name;
		this.mandatory = mandatory;
		if (auxdata != null && !auxdata.isEmpty()) {
			// The Unicode escape makes the regex match a literal '|' rather than alternation, so
			// "A|B" yields the options A and B.
			this.options = auxdata.split("\\u007C");
		}
		// For example, with first label ID 100, row ID 103 gives number 4.
		this.number = id - firstLabelId + 1;
		this.existing = true;
	}

	public Label(int labelNumber, Entity entity) {
		this.id = entity.getFirstUserLabelID() + labelNumber - 1;
		this.name = "";
		this.mandatory = false;
		this.number = labelNumber;
		this.existing = false;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	private static String getSqlSelectEntity(Entity entity, DBMS dbms) {
		// Covers 21 IDs from the first user label ID upward, and skips rows whose label text has
		// zero length.
		return "SELECT ID, RTRIM(Label), Mandatory, AuxData FROM Labels WHERE " + dbms.length("Label") + ">0 AND ID BETWEEN " + entity.getFirstUserLabelID() + " AND " + (entity.getFirstUserLabelID() + 20);
	}

	private static String getSqlSelectLabel(int labelId) {
		// Unlike the entity query, this one has no length filter, so it also finds rows with blank
		// text.
		return "SELECT ID, RTRIM(Label) AS Label, Mandatory, AuxData FROM Labels WHERE ID =" + labelId;
	}

	/**
	 * Builds one Label per result row, in the order the SQL returns them, with numbers taken
	 * relative to the entity's first label ID.
	 */
	protected static List<Label> getLabels(Connection con, String sql, Entity entity) throws SQLException {
		final int firstLabelId = entity.getFirstUserLabelID();
		final List<Label> labels = new ArrayList<Label>();
		try (final Statement stmt = con.createStatementReadOnly(); final ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				final Label label = new Label(rs.getInt(1), rs.getString(2), rs.getBoolean(3), rs.getString(4), firstLabelId);
				labels.add(label);
			}
		}
		return labels;
	}

	public static List<Label> getLabels(Connection con, Entity entity) throws SQLException {
		return getLabels(con, getSqlSelectEntity(entity, con.getDBMS()), entity);
	}

	/**
	 * Maps each label's number to its free-field column; labels sharing a number add one entry,
	 * and a null list gives an empty set.
	 */
	public static EnumSet<RsUser.COLUMN> getFreeFields(List<Label> labels) throws SQLException {
		EnumSet<RsUser.COLUMN> frees = EnumSet.noneOf(RsUser.COLUMN.class);
		if (labels != null) {
			labels.forEach((l) -> {
				frees.add(RsUser.COLUMN.getFreeField(l.getNumber()));
			});
		}
		return frees;
	}

	public static Label get(Connection con, Entity entity, int labelNumber) throws SQLException {
		final int labelId = entity.getFirstUserLabelID() + labelNumber - 1;
		List<Label> matches = getLabels(con, getSqlSelectLabel(labelId), entity);
		// Returns null when no row has that ID.
		return matches.size() > 0 ? matches.get(0) : null;
	}

	/**
	 * Joins the non-blank options with '|', keeping each option untrimmed; for example ["A", " ",
	 * "B"] gives "A|B". Returns null when there are no options or all of them are blank.
	 */
	private String getAuxDataField() {
		if (options == null) {
			return null;
		}
		StringBuffer auxdata = null;
		for (String op : options) {
			if (!op.trim().isEmpty()) {
				if (auxdata == null) {
					auxdata = new StringBuffer();
				} else {
					auxdata.append('|');
				}
				auxdata.append(op);
			}
		}
		return auxdata == null ? null : auxdata.toString();
	}

	/**
	 * Called from update on a system entity's common label. The updates it makes are on non-system
	 * entities, so it does not call itself again.
	 */
	public void updateCommon(Connection con) throws SQLException {
		JsonFreefield jsFreefield = new JsonFreefield(this);

		// Update the matching label of every non-system entity, creating it when missing
		entityLoop: for (Entity e : G.getEntities()) {
			if (!e.isSystem()) {
				for (Label l : e.getLabels()) {
					if (l.getNumber() == getNumber()) {
						l.update(con, jsFreefield, e);
						continue entityLoop;
					}
				}

				// Creates the label in an entity that has none with this number; a row with blank
				// text, left out of getLabels, is updated instead.
				final Label blank = get(con, e, this.number);
				(blank != null ? blank : new Label(this.number, e)).update(con, jsFreefield, e);
			}
		}

	}

	/**
	 * Copies the name, mandatory flag and options from the JSON before writing, so the object
	 * matches what is stored. A label not yet stored is inserted and its entity reloaded, with no
	 * propagation to other entities.
	 */
	public void update(Connection con, JsonFreefield jsFreefield, Entity entity) throws SQLException {
		this.name = jsFreefield.getName();
		this.mandatory = jsFreefield.isMandatory();
		this.options = jsFreefield.getOptions();

		if (!existing) {
			insert(con);
			entity.loadLabels(con);
			return;
		}

		ConLogger logger = null;
		try {
			logger = new ConLogger();
			logger.setQuery(getSqlSelectLabel(getId()), "Labels");
			logger.checkBeforeUpdate();
			StringBuilder sb = new StringBuilder("UPDATE Labels SET Mandatory=?,AuxData=?");
			// A blank name leaves the stored text as it is, and the third parameter is bound only
			// when this column is added.
			if (this.name.trim().length() > 0) {
				sb.append(",label=?");
			}
			sb.append(" WHERE ID=").append(getId());
			try (final PreparedStatement pstmt = con.prepareStatement(sb.toString())) {
				pstmt.setBoolean(1, this.mandatory);
				pstmt.setObject(2, getAuxDataField(), Types.VARCHAR);
				if (this.name.trim().length() > 0) {
					pstmt.setObject(3, this.name, Types.VARCHAR);
				}
				// The after-update log entry is written only when a row actually changed.
				if (pstmt.executeUpdate() > 0) {
					logger.checkAfterUpdate(con);
				}
			}
			// The entity's label list is reloaded so later reads see the new values, including
			// those read by updateCommon.
			entity.loadLabels(con);
			if (entity.isSystem() && isCommon()) {
				updateCommon(con);
			}
		} finally {
			if (logger != null) {
				logger.release();
			}
		}
	}

	public void insert(Connection con) throws SQLException {

		// Writes every column, the name included even when blank, for the ID derived from the
		// entity and number.
		try (final PreparedStatement pstmt = con.prepareStatement("INSERT INTO Labels (ID, Label, Mandatory, Auxdata) VALUES (?,?,?,?)")) {
			pstmt.setInt(1, this.getId());
			pstmt.setObject(2, this.getName(), Types.VARCHAR);
			pstmt.setBoolean(3, this.isMandatory());
			pstmt.setObject(4, this.getAuxDataField(), Types.VARCHAR);

			if (pstmt.executeUpdate() > 0) {
				ConLogger logger = new ConLogger();
				logger.setQuery(getSqlSelectLabel(this.getId()), "Labels");
				logger.setInsertMode(true);
				logger.checkAfterUpdate(con);
			}
		}
	}

	public void delete(Connection con) throws SQLException, MeldavexException {
		ConLogger logger = null;
		try {
			logger = new ConLogger();
			logger.setQuery("SELECT ID FROM Labels WHERE ID=" + getId(), "Labels");
			logger.checkBeforeUpdate();
			try (final Statement stmt = con.createStatement()) {
				stmt.executeUpdate("DELETE FROM labels WHERE ID = " + getId());
			}
			logger.checkAfterUpdate(con);
		} finally {
			if (logger != null) {
				logger.release();
			}
		}
	}

	/**
	 * Removes all 21 label IDs of the entity in one statement, without logging.
	 */
	static void delete(Connection con, Entity entity) throws SQLException, MeldavexException {
		try (final Statement stmt = con.createStatement()) {
			stmt.executeUpdate("DELETE FROM labels WHERE ID BETWEEN " + entity.getFirstUserLabelID() + " AND " + (entity.getFirstUserLabelID() + 20));
		}
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String[] getOptions() {
		return options;
	}

	public void setOptions(String[] options) {
		this.options = options;
	}

	public int getNumber() {
		return number;
	}

	public RsUser.COLUMN getColumn() {
		return RsUser.COLUMN.getFreeField(this.number);
	}

	public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
		return null;
	}

	public void setObject(DbColumn c, Object value) {
	}

	public boolean isCommon() {
		// True when this label's free-field column is among the user fields that GeneralOptions
		// marks as disclosable.
		return GeneralOptions.getDisclosableUserFields().contains(getColumn());
	}
}
