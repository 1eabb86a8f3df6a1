/*
 * Builds and runs a filtered, row-limited query over the Events table and walks its rows one at a
 * time as column maps. The setters store the date range, row limit, door and user filters and sort
 * order. executeQuery() combines them with the visibility rules of the entity given to the
 * constructor, and next() copies each row into map for getObject() and getEvent(). executeQuery()
 * must come before next(), and close() releases the result set.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.MeldavexDate;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.SqlFormat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.EnumMap;

public class RsEvent extends MeldavexRS{
	private ResultSet rs;
	protected boolean orderById=false;
	/**
	 * Holds only the current row; it is replaced on each successful next() and is null until the
	 * first one.
	 */
	protected EnumMap<COLUMN, Object> map;
	final int entityId;
	private int nbLines=2000;
	private Timestamp timeFrom, timeTo;
	private int[] doorIds, userIds;
	private boolean bUserIdsNotIn=false;
	public static enum COLUMN implements DbColumn{
		id(Types.INTEGER),				EvDateTime(Types.TIMESTAMP),	
		task(Types.TINYINT),			EvType(Types.TINYINT),			AlType(Types.TINYINT),
		Field1(Types.INTEGER),	Field3(Types.TINYINT),			GVarID(Types.INTEGER), 
		Text1(Types.VARCHAR),				Text2(Types.VARCHAR),				Text3(Types.VARCHAR),
		Operator(Types.VARCHAR);
		int sqlType;
		COLUMN(int sqlType){this.sqlType=sqlType;}
		@Override
		public int getSQLType(){return sqlType;}
		@Override
		public String toString(){return "Events."+name();}
		@Override
		public String getFqn(){return "Events."+name();	}
		public String getTitle(Language lng){return lng.get(toString());}
		@Override
		public String getTitle(){return getTitle(new Language());}
	};
	@Override
	public Object getObject(DbColumn c){return map.get((COLUMN)c);}
	@Override
	public void setObject(DbColumn c, Object value){map.put((COLUMN)c, value);}

	public RsEvent(int entityId){this.entityId = entityId;}
	public void setOrderByID(boolean byId){orderById=byId;}
	public void setMaxRows(int maxrows){this.nbLines=maxrows;}
	public int getMaxRows(){return nbLines;}
	public void setCalFrom(MeldavexDate calFrom){
		if(calFrom != null)
			timeFrom = new Timestamp(calFrom.getTimeInMillis());
	}
	public void setCalTo(MeldavexDate calTo){
		// end bound is exclusive: start of the following day
		if(calTo != null)
			timeTo = new Timestamp(calTo.getDateAdd(Calendar.DATE, 1).getTimeInMillis());
	}
	public void setTimeFrom(Long timeFrom){
		if(timeFrom != null)
			this.timeFrom = new Timestamp(timeFrom);
	}
	public void setTimeTo(Long timeTo){
		if(timeTo != null)
			this.timeTo = new Timestamp(timeTo);
	}
	/**
	 * Events refer to doors through GVarID offset by 16777216, so door 5 matches GVarID 16777221.
	 */
	static String getDoorsJointure(){
		return "(Events.GVarID=(Doors.ID+16777216) )";
	}
	public void setDoors(int[] doorIds){
		this.doorIds=doorIds;
	}
	public void setUsers(int[] userIds, boolean bUserIdsNotIn){
		this.userIds=userIds;
		this.bUserIdsNotIn=bUserIdsNotIn;
	}
	public void executeQuery(Connection con) throws SQLException{
		close(); // the result set of an earlier call
		// The start time may not precede the entity's own start time
		Entity en= G.getEntity(entityId);
		// Unknown entity: no query runs and next() finds no row.
		if(en == null)
			return;
		// This overwrites the stored field, so the clamped start carries over to later calls.
		if(timeFrom==null || timeFrom.before(en.getTimeFrom()))
			timeFrom=en.getTimeFrom();
		
		// Columns are selected in COLUMN declaration order, and next() relies on that order to
		// read them by position.
		StringBuilder sb=new StringBuilder("SELECT DISTINCT ");
		sb.append(SqlFormat.list(COLUMN.values()));
		sb.append(" FROM Events ");
		sb.append(" LEFT JOIN Users ON Events.Field1=Users.UserNb");
		
		// joint door verifying the visibility constraints from user entity relation
		if(entityId > 0){// Entity verification
			// The inner join keeps only door rows linked to this entity, and the outer join leaves
			// the Doors columns null for any other door.
			sb.append(" LEFT JOIN  (Doors JOIN W_Entity_Doors "+
					"ON (W_Entity_Doors.DoorID=Doors.ID AND W_Entity_Doors.EntityID="+entityId+")  )")
					.append(" ON ").append(getDoorsJointure());
			// events on private or event-viewable doors, from the entity's users, or on the entity's own variable
			sb.append(" WHERE (Doors.ID IS NOT NULL AND (W_Entity_Doors.PrivateFlag=1 ")
					.append("OR W_Entity_Doors.EventsView=1 ")
					.append("OR Users.EntityID=").append(entityId).append(") OR ")
					.append("Events.GVarID=").append(en.getGVarId()).append(")");
		}else{ // ADMIN verification
			// Entity IDs of zero or below take this branch. Because AND binds tighter than OR, a
			// row passes when its door is public or it hits the entity's variable, and in both
			// cases only if its user has no entity.
			sb.append(" LEFT JOIN  (Doors LEFT JOIN W_Entity_Doors ON W_Entity_Doors.DoorID=Doors.ID)")
					.append(" ON ").append(getDoorsJointure());
			// events on public doors or on the entity's own variable, from users without entity
			sb.append(" WHERE (Doors.ID IS NOT NULL AND (W_Entity_Doors.PrivateFlag IS NULL ")
					.append("OR W_Entity_Doors.PrivateFlag=0) ")
					.append("OR Events.GVarID=").append(en.getGVarId()).append(") AND Users.EntityID IS NULL");
		}

		// Date interval selector
		if(this.timeFrom != null)
			sb.append(" AND EvDateTime>=?");
		// Placeholders are appended in the same order as the setTimestamp calls below bind them.
		if(this.timeTo != null)
			sb.append(" AND EvDateTime<?   ");
		
		// An empty array applies no door filter, the same as null.
		if(doorIds != null && doorIds.length > 0)
			sb.append(" AND Doors.ID IN (").append(SqlFormat.list(doorIds)).append(")");
		
		if(userIds != null && userIds.length > 0)
			sb.append(" AND Users.UserNb ").append(bUserIdsNotIn ? "NOT":"").append(" IN (").append(SqlFormat.list(userIds)).append(")");
		
		// The default order is newest first, with ties broken by descending ID.
		sb.append(" ORDER BY ").append(orderById?"ID":"EvDateTime DESC,ID").append(" DESC ");
		// getTop wraps the query with the nbLines row limit in the syntax of the connected DBMS.
		String sql = con.getDBMS().getTop(sb.toString(), nbLines);
		PreparedStatement pstmt = con.prepareStatement(sql , ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
		pstmt.closeOnCompletion(); // close() then closes the statement with the result set
		// The counter keeps bind indices in step with the placeholders that were appended; with
		// only an end bound, timeTo binds to index 1.
		int param=0;
		if(timeFrom != null)
			pstmt.setTimestamp(++param,timeFrom);
		if(timeTo != null)
			pstmt.setTimestamp(++param,timeTo);
		
		rs=pstmt.executeQuery();
	}
	public boolean next() throws SQLException{
		if(rs == null || !rs.next())
			return false;
		map=new EnumMap<COLUMN, Object>(COLUMN.class);
		int i=1;
		// Timestamp columns are read with getTimestamp so they arrive as Timestamp, while other
		// columns keep the driver's default type.
		for(COLUMN e : COLUMN.values())
			if(e.getSQLType()==Types.TIMESTAMP)
				map.put(e, rs.getTimestamp(i++));
			else
				map.put(e, rs.getObject(i++));
		return true;
	}
	/**
	 * Wraps the row read by the last successful next(); map is null before the first one.
	 */
	public Event getEvent(){
		return new Event(map);
	}
	public void close() throws SQLException{
		if(rs != null)
			rs.close();
		rs=null;
	}
}
