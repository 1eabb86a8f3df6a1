package be.meldavex.dbw6000.data;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.LOG;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.ConnectionPool;
import be.meldavex.dbw6000.utils.MeldavexException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * This is the database manager returning database connections
 * 
 *
 */
@Component("G")
public class G {
	
	/** 
	 * Prefix for all options defined in GeneralOptions table for this application.
	 */
	public final static String PREFIX="W_";
	/**
	 * Version of the application's own database schema, stored in the W_VersionDB option.
	 */
	private static final float VERSION_DB_DAW=4.0f;
	// Error raised when the connected database version is lower than the required one
	private static final String VERSION_ERROR="The connected database is not compatible.\n It has to be upgraded to DBM6000 V3.36 or higher";
	private static int versionDB=0;
	
	private final static Logger logger=LogManager.getLogger(LOG.STANDARD);

	/**
	 * The database manager
	 */
	private static ConnectionPool db6000;
	
	/**
	 * The list of the Entities
	 */
	private static List<Entity> entities = new ArrayList<>();

	private static boolean licenseError=false;
	
	static DataSource datasource;

	static Server6000 server6000;
	
	static Exception lastException;
	
	private static boolean isKeypadUsed;
	
	// Lowest database version accepted
	private static final int VERSION_DB_MIN=57;
	public static final int VERSION_DB_57=57;
	public static final int VERSION_DB_61=61;
	public static final int VERSION_DB_PUBLIC_SCHEDULES=63;

	/**
	 * Spring injects through instance setters into static fields, and connect needs both before it
	 * is called.
	 */
	@Autowired
	public void setDataSource(DataSource datasource) {
		G.datasource = datasource;
	}
	
	@Autowired
	public void setServer6000(Server6000 server6000) {
		G.server6000 = server6000;
	}

	/**
	 * Initialize the connection pool
	 * @throws SQLException 
	 */
	public static void connect() throws SQLException  {
		lastException=null;
		try {
			if(datasource==null) {
				logger.error(lastException =new MeldavexException("Invalid data source definition."));
			}
			
			PrintWriter pw=new PrintWriter(System.out);
			datasource.setLogWriter(pw);
			db6000=new ConnectionPool(datasource);
		} catch (SQLException ex) {
			lastException =new SQLException("Error on the data source. \r\n",ex);
		}
		if(lastException!=null) {
			throw (SQLException)lastException;
		}
		Connection con=null;
		try {
			con=db6000.getConnection("(DINSIDE)");
			try {
				server6000.updateLicence();
			} catch (Exception ex) {
				logger.error(ex);
			}
			versionDB=GeneralOptions.reload(con);
			if(versionDB<VERSION_DB_MIN) {
				// Dropping the pool makes every getDB6000 call retry connect instead of using a
				// database that is too old.
				db6000=null;
				throw (SQLException)(SQLException)(lastException =new SQLException(VERSION_ERROR));
			}
			// A missing W_VersionDB option reads as 0, which runs every migration and then inserts
			// the option row instead of updating it.
			float vDB=Float.parseFloat(GeneralOptions.getDawOption(G.PREFIX+"VersionDB","0"));
			if(vDB<VERSION_DB_DAW) {
				try {
					// Move the entity user ranges into GeneralOption
					if(vDB<2.21) {
						con.setAutoCommit(false);
						PreparedStatement pstmt=null; 
						try (Statement stmt=con.createStatement()) {
							try (ResultSet rs = stmt.executeQuery("SELECT ID, firstUserID, nbUsers FROM W_Entity WHERE firstUserID>0")) {
								while(rs.next()) {
									int entityId=rs.getInt(1);
									int firstUserNb=rs.getInt(2);
									int nbUsers=rs.getInt(3);
									
									// The statement is prepared only when at least one entity has
									// a range, so no batch runs on an empty W_Entity.
									if(pstmt==null) {
										pstmt=con.prepareStatement("INSERT INTO GeneralOption (Owner,Name,OptData) VALUES (?,?,?)");
									}
									// Both batched rows keep this Owner, because only parameters 2
									// and 3 are reset before the second addBatch.
									pstmt.setString(1, GeneralOptions.getOwnerEntity(entityId));
									pstmt.setString(2, PREFIX+"RangeFrom0");
									pstmt.setString(3, String.valueOf(firstUserNb));
									pstmt.addBatch();
									pstmt.setString(2, PREFIX+"RangeTo0");
									// RangeTo0 is inclusive, e.g. firstUserID 100 with nbUsers 50
									// gives RangeFrom0=100 and RangeTo0=149.
									pstmt.setString(3, String.valueOf(firstUserNb+nbUsers-1));
									pstmt.addBatch();

								}
							}
						}
						if(pstmt!=null ) {
							pstmt.executeBatch();
							pstmt.close();
						}
						try(Statement stmt=con.createStatement()) {
							stmt.executeUpdate("UPDATE GeneralOption SET Owner="+db6000.getDbms().substring("Owner",3 , 20)+",Name='"+PREFIX+"KeypadPrefix"+"' WHERE Name='KeypadPrefix' AND "+db6000.getDbms().substring("Owner",1 , 2)+"='"+PREFIX+"'");
						}	
					}
					if(vDB<4.0) {
						con.setAutoCommit(false);
						try(Statement stmt=con.createStatement()) {
							// Any operator with rights >=0x0100 gets bit 0x80
							stmt.executeUpdate("UPDATE W_Operator SET Rights=RIGHTS|0x80 WHERE RIGHTS>=0x00000100");
						}
					}
					try(Statement stmt=con.createStatement()) {
						if(vDB==0) {
							stmt.executeUpdate("INSERT INTO GeneralOption (Name,OptData) VALUES ('"+PREFIX+"VersionDB','"+VERSION_DB_DAW+"')");
						} else if(vDB<=4.0f){
							stmt.executeUpdate("UPDATE GeneralOption SET OptData='"+VERSION_DB_DAW+"' WHERE Name='"+PREFIX+"VersionDB' AND Owner IS NULL");
						}
						ConLogger.write(con,"GeneralOption",0,1,PREFIX+"VersionDB ->"+VERSION_DB_DAW);
					}
					// One commit covers every migration step and the version write, since the
					// vDB<4.0 step always runs here and turns auto-commit off, so a failure
					// anywhere rolls all of them back together.
					con.commit();
				}
				catch(SQLException ex) {
					// Revert change and mark stop db
					try {
						con.rollback();
						db6000.closeAll();
					} catch (Exception rollbackEx) {
						// ignored
					}
					// Leaving the pool null makes the next getDB6000 call retry connect and the
					// migration.
					db6000=null;
					throw (SQLException)(SQLException)(lastException =new SQLException("Version update error",ex));
				} finally {
					// Set it back to auto
					try {
						// The connection goes back to the pool, so auto-commit must be restored
						// even after a failure.
						con.setAutoCommit(true);
					} catch (Exception e2) {
						// ignored
					}
				}
			}
			reloadEntities(con);
		}
		finally {
			if(con!=null) {
				// Returns the connection to the pool on every path, including failed migrations.
				con.release();
			}
		}
	}

	/**
	 * The things to do when the Application is being destroyed
	 */
	@PreDestroy
	public void contextDestroyed(){
		if (db6000 != null) {
			db6000.closeAll();
		}
		// Manually deregister all JDBC drivers to avoid class loader leaks
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			try {
				Driver d = drivers.nextElement();
				LogManager.getLogger(LOG.JDBC).info("Deregistering " + d);
				DriverManager.deregisterDriver(d);
			} catch (SQLException ex) {
				logger.warn(ex.getMessage());
			}
		}
		logger.info("End of DINSIDE V1.4.0\r\n");
	}
	
	/**
	 * Accedors methods
	 * @return the connection pool to 6000 system, connecting first if needed
	 * @throws SQLException 
	 */
	public static ConnectionPool getDB6000() throws SQLException {
		// Connects lazily; after a failed connect the pool stays null and the next call tries
		// again.
		if(db6000==null) {
			connect();
		}
		return db6000;
	}
	
	/**
	 * Accedors methods
	 * @return the list of the entities
	 */
	public static List<Entity> getEntities() {
		return entities;
	}
	
	/**
	 * Convenient method which return the number of loaded entities
	 * @return Number of entities - system included. So, no entity return a value of 1
	 */
	public static int getNbUsedEntities() {
		return entities.size();
	}

	public static long getLastModified(Connection con) throws SQLException {
		try(Statement stmt=con.createStatement()) {
			try(ResultSet rs=stmt.executeQuery("SELECT MAX(DateAndTime) FROM Log")) {
				// MAX returns one row even on an empty Log table; its null value maps to 0.
				rs.next();
				Timestamp time=rs.getTimestamp(1);
				return time==null?0:time.getTime();
			}
		}
	}
	
	public static boolean isKeypadUsed() {
		return isKeypadUsed;
	}
	
	public static boolean isKeypadUsed(Connection con) throws SQLException {
		try(Statement stmt=con.createStatement()) {
			// Returns a row only if a door has bit 0x01 set on either reader's keypad; the result
			// is also cached for isKeypadUsed().
			try(ResultSet rs=stmt.executeQuery("SELECT 1 WHERE EXISTS (SELECT 1 FROM Doors WHERE(Reader1Keypad & 0x01)=1 OR (Reader2Keypad & 0x01)=1)")) {
				isKeypadUsed=rs.next();
				return( isKeypadUsed);
			}
		}
	}

	
	public static void reloadEntities(Connection con) throws SQLException {
		isKeypadUsed(con);
		// The list is built apart and swapped in at the end, so readers of entities never see it
		// half loaded.
		List<Entity> _entities=new ArrayList<Entity> ();
		try(Statement stmt=con.createStatementReadOnly()) {
			// System entity
			Entity e0=new Entity(	0, 
					GeneralOptions.getSystemEntityName(),
					0,
					Category.MAXCOUNT(), 
					250,
					250,
					0,
					server6000.getNbUsers(), 
					100, 
					null,
					O.isSystemEntityVisible() );
			e0.getNbDinlinked(con);
			_entities.add(e0);
		
			try(ResultSet rs=stmt.executeQuery("SELECT "+Entity.getSqlFields()+" FROM W_Entity ORDER BY Name")) {
				while(rs.next()) {
					_entities.add(new Entity(rs));
				}
			}
		}
		for (Entity e : _entities) {
			e.loadLabels(con);
		}
		G.entities=_entities;
		checkEnableEntities();
	}
	
	/**
	 * Runs only when more entities are enabled than the licence allows, or some are disabled while
	 * there is still room. It then enables the first maxAllowedEntities entities in list order
	 * (system first, then by name) and disables the rest.
	 */
	public static void checkEnableEntities()  {
		int maxAllowedEntities=server6000.getMaxEntitiesAnyType();
		int enableEntities=0;
		for (Entity e : entities) {
			if(e.isEnabled()) {
				enableEntities++;
			}
		}
		if(enableEntities> maxAllowedEntities) {
			logger.warn("Blocking "+(entities.size()- maxAllowedEntities)+" entities overpassing the licence.");
		} else if (enableEntities<entities.size() && enableEntities<maxAllowedEntities) {
			logger.warn("Blocking "+(entities.size()- maxAllowedEntities)+" entities overpassing the licence.");
		} else {
			return;
		}
		
		// Set them back
		boolean _licenseError=false;
		int i=0;
		while (i< entities.size() && i< maxAllowedEntities) {
			logger.warn("Enabling "+entities.get(i).getName());
			entities.get(i).setEnabled(true);
			i++;
		}
		while (i< entities.size()) {
			logger.warn("Disabling "+entities.get(i).getName());
			entities.get(i).setEnabled(false);
			i++;
			_licenseError=true;
		}
		// Set only when at least one entity had to be disabled.
		licenseError=_licenseError;
	}
	
	public static boolean isLicenseError() {
		return licenseError;
	}

	public static boolean isModeMultiEntity() {
		return entities.size()>1;
	}
	
	public static boolean isModeMultiEntityAllowed() {
		return isModeMultiEntity() || getServer6000().getMaxEntitiesAnyType()>1;
	}
	public static Entity getEntity(int id) {
		for (Entity en : entities) {
			if(en.getId()==id) {
				return en;
			}
		}
		return null;
	}
	
	public static int getDBVersion() {
		return versionDB;
	}

	public static int getNbUsers(Connection con) throws SQLException {
		try(Statement stmt=con.createStatementReadOnly()) {
			try(ResultSet rs=stmt.executeQuery("SELECT MAX(UserNb) FROM Users")) {
				return rs.next()?rs.getInt(1):0;
			}
		}
	}

	public static Server6000 getServer6000() {
		return server6000;
	}
	
	/*
	 * Be careful it is number of non used entities ! 0 means no spare entities
	 */
	public static int getSpareEntityNb() {
		// The size includes the system entity, e.g. a licence of 5 with 3 loaded entities gives 2,
		// and the value is negative when more are loaded than allowed.
		return server6000.getMaxEntitiesAnyType()-entities.size();
	}
	

	
/* ----- Specifics enum and methods to handle messages ----- */
	public enum MSG {
		ENTITY_ADDED, ENTITY_DELETED
	}
	
	// Handle messages support
	private final PropertyChangeSupport propertySupport=new PropertyChangeSupport(this);
	
	/**
	 * Add a Listener to some messages of a bean.
	 * 
	 * @param listener
	 * @param msgs
	 *            EnumSet of events. null or an enumSet with all will throw all
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener, @Nullable EnumSet<MSG> msgs) {
		// A null set or one holding every MSG registers the listener for all events; otherwise it
		// is registered once per event name.
		if(msgs!=null && msgs.size()!=MSG.values().length) {
			msgs.forEach(m -> propertySupport.addPropertyChangeListener(m.name(), listener));
		} else {
			propertySupport.addPropertyChangeListener(listener);
		}
	}
	
	/**
	 * remove that Listener to all messages of a bean.
	 * 
	 * @param listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(listener);
	}
	
	/**
	 * Fire some a msg to property message listener (no datas included)
	 * @param prop
	 */
	public  void firePropertyChange(MSG prop) {
		// Old and new values differ so that PropertyChangeSupport always delivers this event.
		propertySupport.firePropertyChange(prop.name(),false,true);
	}
	
	/**
	 * Fire an 'add' to property message listener (object included）
	 * @param prop
	 * @param object
	 */
	public void firePropertyAdded(MSG prop, Object object) {
		propertySupport.firePropertyChange(prop.name(),null,object);
	}
	
	/**
	 * Fire a 'remove' to property message listener (id included）
	 * @param prop
	 * @param id
	 */
	public void firePropertyRemoved(MSG prop,int id) {
		// PropertyChangeSupport skips events whose old and new values are equal, so a removal with
		// id 0 reaches no listener.
		propertySupport.firePropertyChange(prop.name(),0,id);
	}
/* ----- End specifics enum and methods to handle messages ----- */






	public static String getSqlNotInEntytiesRange() throws SQLException {
		// With only the system entity, no range filter is added.
		if(!isModeMultiEntity()) {
			return "";
		}
		final StringBuilder sb=new StringBuilder();
		getEntities().forEach(e->{				
					sb.append(e.getRange().andNotIn());
		});
		return sb.toString();
	}


 	public static class O extends GeneralOptions {

	}
}
