package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.utils.Connection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class permits to keep tracks of any modifications in the database.
 */
public class ConLogger
{
	/**
	 * These values are stored in the LogType column of each Log row written by this class.
	 */
	static final int SQL_NULL = 0;
	public static final int SQL_UPDATE = 1;
	public static final int SQL_INSERT = 2;
	public static final int SQL_DELETE = 3;
	static final int SQL_COPY = 4;

	private Connection auxiliaryCon = null;
	ResultSet rs1 = null;
	String sql;
        String[] params;
	String tableName;
	boolean insertMode;
	private boolean wasEmpty = true;

	public ConLogger()
	{
		insertMode = false;
	}

	/**
	 * Set the insert mode. If this mode is on, a call to {@link #checkBeforeUpdate()} is not
	 * mandatory. The default mode (when this class in instantiated) is insert mode off.
	 *
	 * @param mode 	On or off
	 */
	public void setInsertMode(boolean mode)
	{
		insertMode = mode;
		wasEmpty = true;
	}

	/**
	 * Define the query that will be called to retrieve the data from database. If the
	 * query does no define the clause ORDER BY, the query is accomplished with "ORDER BY ID".
	 * This method must be called to initialize the logger.
	 *
	 * @param sqlQuery
	 * @param tableName
	 */
	public void setQuery(String sqlQuery, String tableName)
	{
		setQuery(sqlQuery, tableName, null);
	}

        public void setQuery(String sqlQuery, String tableName, String[] params)
	{
		this.tableName = tableName;

		// Without an explicit ORDER BY, " ORDER BY ID" is appended; the merge scan in
		// checkAfterUpdate needs the first column to be an ID sorted ascending.
		if (sqlQuery.toUpperCase().indexOf("ORDER BY", 10) < 0) // 10 is large enough to skip "select ... (some values) FROM"
			sql = sqlQuery + " ORDER BY ID";
		else
			sql = sqlQuery;

                this.params = params;
	}

	/**
	 * Runs the stored query on the given connection, through a prepared statement when parameters
	 * were given and a plain statement otherwise. The statement closes with the result set.
	 */
	ResultSet getResultSet(Connection con) throws SQLException
	{
            ResultSet rs;
            if (params == null) {
                Statement stmt = con.createStatement();
                stmt.closeOnCompletion();
                rs = stmt.executeQuery(sql);
            } else {
                PreparedStatement pstmt = con.getPreparedStatement(sql, params);
                pstmt.closeOnCompletion();
                rs = pstmt.executeQuery();
            }
            return rs;
	}

	/**
	 * Check the related records in database, should be called before any modifications.
	 * This method executes the query defined via {@link #setQuery setQuery} and stores
	 * the ResultSet returned in a variable inoccessible directly by the user. This
	 * variable is compared after any modifications to the actual ResultSet resulting of
	 * the same query. The logger keep the connection from the beginning of this method
	 * to the end of {@link #checkAfterUpdate checkAfterUpdate}.
	 *
	 * @return	false if there no data matching the query, else true.
	 * @throws SQLException
	 */
	public boolean checkBeforeUpdate() throws SQLException
	{
		try
		{
			wasEmpty = true;
			// The auxiliary connection is kept until release() runs, so the snapshot is read
			// through it and not through the caller's connection.
			if (auxiliaryCon == null)
				auxiliaryCon = G.getDB6000().getConnection("ConLogger.checkBeforeUpdate");

			rs1 = getResultSet(auxiliaryCon);

			// rs1 is left on its first row, which checkAfterUpdate reads before calling next() on
			// it.
			wasEmpty = ! rs1.next();
		}
		catch (SQLException ex)
		{
			release();
			throw ex;
		}

		return (! wasEmpty); // if no record was found, nothing changed in database
	}

	class LogRecord
	{
		int recordNb, logType;
		String changed;

		LogRecord(int recordNb, int logType, String changed)
		{
			this.recordNb = recordNb;
			this.logType = logType;
			this.changed = changed;
		}
	}

	/**
	 * Check the related records in database, should be called after any modifications.
	 * This method executes the query defined via setQuery (see {@link #setQuery}) and stores
	 * the ResultSet returned in a variable inoccessible directly by the user. The change are
	 * recorded if any for each record resulting of the query. The logger keep the connection
	 * from the beginning of {@link #checkBeforeUpdate checkBeforeUpdate} to the end of
	 * this method. If the log type is INSERT or DELETE, the method {@link #setInsertMode setInsertMode}
	 * should have been called before the first call of {@link #checkBeforeUpdate checkBeforeUpdate}.
	 *
	 * @param con	a connection from a connection pool
	 * @return	the number of records modified in the table
	 * @throws SQLException
	 */
	public int checkAfterUpdate(Connection con) throws SQLException
	{
		// setQuery() must have run, and either checkBeforeUpdate() or setInsertMode(true) must
		// have run as well.
		if (sql == null)
			throw new IllegalStateException("Missing call to setQuery()");
		if (rs1 == null && !insertMode)
			throw new IllegalStateException("Missing call to checkBeforeUpdate() or setInsertMode(true)");

		ResultSet rs2 = null;
		try
		{
			int id1, id2;

			int nbLinesChanged = 0;

			rs2 = getResultSet(con);

			// Integer.MAX_VALUE marks an exhausted result set, so a row whose ID is
			// Integer.MAX_VALUE is taken as the end. In insert mode wasEmpty is true, so every new
			// row is logged as an insert.
			id1 = (wasEmpty) ? Integer.MAX_VALUE : rs1.getInt(1); // the first field is supposed to be the ID
			id2 = (rs2.next()) ? rs2.getInt(1) : Integer.MAX_VALUE;

			String goName = null;
			// Only the first new row is checked. When its ID is 1 and its second column is
			// labelled Name, that value plus CRLF prefixes every Changed text written below.
			if (tableName.equals("GeneralOption") && (id2)==1) // special case for altering general options
			{
				if (rs2.getMetaData().getColumnLabel(2).equals("Name"))
					goName = (rs2.getObject(2)).toString()+":\r\n";
			}

			// Changes are buffered here and written in one batch once both result sets are
			// exhausted.
			ArrayList<LogRecord> records = new ArrayList<LogRecord>();

			// the records of each resultset are ordered by ID, so a merge scan is ok, we compare the ID of each table while scrolling
			while (true)
			{
				if (id1 < id2) // the resultset 1 has an additional record (a record was deleted)
				{
					records.add(new LogRecord(id1, SQL_DELETE, null));
					nbLinesChanged ++;

					id1 = (rs1.next()) ? rs1.getInt(1) : Integer.MAX_VALUE;
				}
				else if (id1 > id2) // the resultset 2 has an additional record (a record was inserted)
				{
					StringBuilder sb = new StringBuilder();
					for (int n=2; n<=rs2.getMetaData().getColumnCount(); n++) {
						String s2 = rs2.getString(n);
						if (s2 == null)
							continue;

						sb.append("- ").append(rs2.getMetaData().getColumnLabel(n)).append(" =  ").append(s2).append("\r\n");
					}

					// An inserted row whose columns after the ID are all null is neither logged
					// nor counted.
					if (sb.length() > 0)
					{
						records.add(new LogRecord(id2, SQL_INSERT, sb.toString()));
						nbLinesChanged++;
					}

					id2 = (rs2.next()) ? rs2.getInt(1) : Integer.MAX_VALUE;
				}
				else
				{
					while (id1 == id2) // ids are equal
					{
						// Both sides are exhausted. This is the only exit of the loop: it writes
						// the batch on the caller's connection and returns the count.
						if (id1 == Integer.MAX_VALUE && id2 == Integer.MAX_VALUE)
						{
							try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO Log (DateAndTime,OperatorName,TableName,RecordNb,LogType,Changed) VALUES (?,?,?,?,?,?)"))
							{
								pstmt.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
								// cut the login name when longer than 32 characters
								String opName = con.getOperatorName().length()>32 ? con.getOperatorName().substring(0, 32) : con.getOperatorName();
								pstmt.setObject(2, opName, Types.VARCHAR);
								pstmt.setObject(3, tableName, Types.VARCHAR);

								for (LogRecord r : records)
								{
									pstmt.setInt(4, r.recordNb);
									pstmt.setInt(5, r.logType);
									if (goName != null && r.changed != null)
										pstmt.setString(6, goName+r.changed);
									else
										if (r.changed == null)
											pstmt.setNull(6, Types.VARCHAR);
										else
											pstmt.setString(6, r.changed);
								
									pstmt.addBatch();
								}
								pstmt.executeBatch();
								records.clear();
								return nbLinesChanged;
							}
						}

						StringBuilder sb = new StringBuilder();
						for (int n=2; n<=rs2.getMetaData().getColumnCount(); n++)
						{
							String s1 = rs1.getString(n);
							String s2 = rs2.getString(n);

							// A column counts as changed unless both values are null or both are
							// equal strings. A null side prints as null, e.g. "- Label (null ->
							// 5)".
							if ((s1 != null || s2 != null) && !(s1 != null && s2 != null && s1.equals(s2)))
								sb.append("- ").append(rs1.getMetaData().getColumnLabel(n)).append(" (").append(s1).append(" -> ").append(s2).append(")\r\n");
						}

						if (sb.length() > 0)
						{
							records.add(new LogRecord(id1, SQL_UPDATE, sb.toString()));
							nbLinesChanged++;
						}

						// Both cursors advance together, and the inner loop goes on while the IDs
						// keep matching.
						id1 = (rs1.next()) ? rs1.getInt(1) : Integer.MAX_VALUE;
						id2 = (rs2.next()) ? rs2.getInt(1) : Integer.MAX_VALUE;
					}

				}
			}
		}
		finally
		{
			if (rs2 != null)
				try {rs2.close();} catch (SQLException ex){}
			// The auxiliary connection and the snapshot are always released, so a later check
			// needs a new checkBeforeUpdate() or insert mode.
			release();
		}
	}

	/**
	 * Static method used for tracking all modification of a particular record.
	 *
	 * @param con
	 * @param tableName		the table name
	 * @param recordId		id of the modified record
	 * @param typeModif		the type of modification, as UPDATE, INSERT or DELETE
	 * @param trace			can be null, any important modifications
	 * @throws SQLException
	 */
	public static void write(Connection con, String tableName, int recordId, int typeModif, String trace) throws SQLException
	{
		// Writes one Log row immediately, outside any batch; a null trace stores SQL NULL in
		// Changed.
		try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO Log (DateAndTime,OperatorName,TableName,RecordNb,LogType,Changed) VALUES (?,?,?,?,?,?)"))
		{
			pstmt.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
			// cut the login name when longer than 32 characters
			String opName = (con.getOperatorName().length()>32) ? con.getOperatorName().substring(0, 32) : con.getOperatorName();
			pstmt.setObject(2, opName, Types.VARCHAR);
			pstmt.setObject(3, tableName, Types.VARCHAR);
			pstmt.setInt(4, recordId);
			pstmt.setInt(5, typeModif);
			if (trace == null)
				pstmt.setNull(6, Types.VARCHAR);
			else
				pstmt.setString(6, trace);

			pstmt.execute();
		}
	}

	/**
	 * Release the connection used internnaly by this class. This method is called internaly
	 * in {@link #checkAfterUpdate checkAfterUpdate}, but if the logging is inaborted for some reaons, do
	 * call it before throwing an exception out of the context in wich the logger has been declared.
	 */
	public void release()
	{
		// rs1 is closed only together with the auxiliary connection. Both fields are cleared, so
		// calling this twice is harmless.
		if (auxiliaryCon != null)
		{
			if (rs1 != null)
				try {rs1.close();} catch (SQLException ex){}

			auxiliaryCon.release();
		}

		rs1 = null;
		auxiliaryCon = null;
	}

	@Override
	protected void finalize()
	{
		release();
	}
}
