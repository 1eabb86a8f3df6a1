package be.meldavex.dbw6000.user;

import be.meldavex.dbw6000.app.ConLogger;
import be.meldavex.dbw6000.app.Operator;
import be.meldavex.dbw6000.beans.UsersFilter;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.Dinlink;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.Label;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.portal.ListUsers;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DBMS;
import be.meldavex.dbw6000.utils.MeldavexDate;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.SqlFormat;
import be.meldavex.dbw6000.utils.TR;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;

public class MultipleRsUser extends RsUser
{
	// notion de population
	final Population population;
	private boolean viewSpares = false;
	
	// auto generated spare cards
	
	
	int totalRecordsMatching; // total in this query
	int pageSize = ListUsers.MAXROWS, pageNum = 0;
	String search;
	EnumSet<COLUMN> searchBy;
	
	
	 // plage de numéros d'utilisateurs concernée (peut-être vide pour filtre à population)
	int[] uids;
	
	boolean inUIds = true; // inclus ou exclus ce filtre sur la liste des user id
	
	UsersFilter filter;
	
	protected COLUMN[] orderBy = { COLUMN.Name };
	protected boolean orderByDesc;
	
	private boolean blurFields;
	
	/**
	 * 
	 * @param operatorEntityId avec quel entity de quelqu'un de l'organisation exerce ce query
	 */
	public MultipleRsUser( EnumSet<COLUMN> cols,Population pop,int operatorEntityId) throws SQLException
	{
		super(operatorEntityId);
		population = pop;
		setColumns(cols, pop);
		
		// une population d'external est forcément sous dépendances externes
		// Et si c'était le "member" c'est qu'on est opérateur system et que toutes les
		// données sont présentes
		setExternal(pop!=Population.member);
	}
	
	/**
	 * 
	 * @param userEntityId la population des utilisateurs concernés
	 * @param operatorEntityId avec quel entity de l'organisation on se plante
	 */
	public MultipleRsUser( EnumSet<COLUMN> cols,int userEntityId,int operatorEntityId) throws SQLException
	{
		super(operatorEntityId);
		this.userEntityId=userEntityId;
		// The population is member when both entities are the same, and foreign otherwise.
		population = operatorEntityId==userEntityId ? Population.member : Population.foreign;
		setColumns(cols, true);
		
		// pb si l'opérateur ne manage pas cette donnée ???
		// une population d'external est forcément sous dépendances externes
		// Et si c'était le "member" c'est qu'on est opérateur system et que toutes les
		// données sont présentes
		setExternal(userEntityId!=operatorEntityId);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// GESTION DES ORDER BY
	/////////////////////////////////////////////////////////////////////////////////////////
	public void setOrderBy(final COLUMN[] orderByColumns, final boolean orderByDesc) 
	{
		for(COLUMN c:orderByColumns) {
			// Any rejected column makes the whole ordering fall back to Name, and orderByDesc
			// keeps its previous value.
			if(externalCols!=null && !externalCols.contains(c)) 
			{
				// orderBy sur une colonne externe abstenue !
				LogManager.getLogger(RsUser.class).warn("Users ordering on external column forbidden "+c);
				this.orderBy = new COLUMN[] { COLUMN.Name };
				return;
			}
			if(!cols.contains(c)) 
			{
				// orderBy sur une colonne non spécifié
				LogManager.getLogger(RsUser.class).warn("Users ordering column absent "+c);
				this.orderBy = new COLUMN[] { COLUMN.Name };
				return;
			}
		}
		this.orderBy = orderByColumns;
		this.orderByDesc = orderByDesc;
	}
	
	public COLUMN[] getOrderBy() {
		return orderBy;
	}
	
	public boolean isOrderByDesc() {
		return orderByDesc;
	}

	public void setPageSize(final int size) {
		// utile pour jsp à pager
		this.pageSize = size;
	}
	
	public void setPageNum(final int pageNum) {
		this.pageNum = pageNum;
	}
	
	public int getPageNum() {
		return pageNum;
	}
	
	public void setSearch(String search,String[] searchBy ) {
		
		this.search = search;
		
		this.searchBy =EnumSet.noneOf(COLUMN.class);
		// Replaces any previous search columns. An unknown name throws IllegalArgumentException,
		// and searchBy must not be null.
		for( String s : searchBy) {
			COLUMN col = COLUMN.valueOf(s);
			this.searchBy.add(col);
		}			
	}
	
	public void setFilter(final @Nullable UsersFilter filter)
	{
		this.filter = filter;
	}
	
	public void setUids( final int[] uids ) {
		this.uids = uids;
	}
	
	public void setInUIds(final boolean inUIds) {
		this.inUIds = inUIds;
	}

	public boolean isViewSpares() {
		return viewSpares;
	}

	/**
	 * Inclure de Spare badge permettant de les visualiser !! attention
	 * à ne pas inclure sur suppression par exemple !
	 * 
	 * @param viewSpares
	 */
	public void setViewSpares(boolean viewSpares) {
		this.viewSpares = viewSpares;
	}

	public AlertMessage executeQuery(final Connection con) throws SQLException {
		return executeQuery(con,false,null);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	
	private AlertMessage appendWhereClause( final Connection con,final StringBuilder sb,final SqlPopulationFilter popFilter ) 
		throws SQLException
	{
		AlertMessage alertMessage = null;
		
		// placement d'un WHERE canonique garantissant la population
		sb.append(popFilter.WHERE());

		// Placement du filtre ?
		if(filter!=null) {
			// associer un message explicite avec pourquoi ce filtre n'est pas cohérent ?
			alertMessage = filter.checkValidity(population);
			// An invalid filter is left out of the SQL and its alert is returned. The query still
			// runs on the population alone.
			if(alertMessage==null) {
				sb.append(filter.getWhereClause(con,operatorEntityId));
			}
		}

		if(uids!=null) {
			sb.append(" AND Users.UserNb ").append(inUIds ? "" : "NOT").append(" IN (") //
					.append(SqlFormat.list(uids)).append(')');
		}
		
		return alertMessage;
	}
	
	private AlertMessage executeQuery(final Connection con,final boolean countOnly,final String extraWhereClause) 
			throws SQLException 
	{
		totalRecordsMatching = 0;
		
		cats = Category.getCategories(con,null); // les catégories globales
		labels = Label.getLabels(con,G.getEntity(userEntityId)); // les étiquettes définies en propre se mappent sur les entity nature de l'utilisateur

		// placement du FROM et des tables à rajouter 
		// pour les champs étendus ou opérateurs, etc.
		
		final Entity operatorEntity = G.getEntity(operatorEntityId);
		
		final StringBuilder sb = new StringBuilder(500);
		sb.append(" FROM Users ");
		// The offset just after "FROM Users" is kept so the category and BeeLock joins can be
		// inserted here later, after the WHERE clause has already been appended.
		final int posSqlJOIN = sb.length();
		if(cols.contains(COLUMN.Rights) || cols.contains(COLUMN.OperatorID) || cols.contains(COLUMN.OperLogin)) {
			// COALESCE makes entity 0 match operator rows with a NULL EntityID.
			sb.append(" LEFT JOIN (Operators LEFT JOIN W_Operator ON (W_Operator.OperatorID=Operators.ID AND COALESCE(W_Operator.EntityID,0)=").//
				append(operatorEntityId).append(")) ON Operators.UserNB=Users.UserNB ");
		}
		// peut-être d'autres jointures avec etendus, leur nature ne peut pas être assurée
		// d'être optimisé via Categories.Entity (comme h2 le suggèrerait peut-être optimiste)
		
		final SqlPopulationFilter popFilter = new SqlPopulationFilter(operatorEntity,population,isViewSpares());
		final AlertMessage alertMessage = appendWhereClause( con,sb,popFilter );
		
		// Placement de cet éventuel filtre forcé (où doit-il être placé ???)
		if (extraWhereClause!=null) {
			sb.append(" AND ").append(extraWhereClause); // attention ce paramètre forcé peut présenter des trous de sécu non détectés !
		}
		
		// cas de la recherche
		
		final ArrayList<String> params = new ArrayList<>();
		
		if(search!=null) {
					
			// Always 0 here, since params was just created.
			final int nbParamsBeforeSearch = params.size(); // si 0 rien en champs de recherche ne valant !!!
			boolean nextTest = false;
			sb.append(" AND(");
			
			con.setCaseInsensitive();
			
			for(final COLUMN searchCol:searchBy) {
				if(nextTest) {
					sb.append(" OR ");
				} else
					nextTest = true;
				if(!cols.contains(searchCol)) {
					// erreur ???
					return new AlertMessage("Invalid search criterium",AlertMessage.TYPE.WARNING);
				}
				if(searchCol.getSQLType()==Types.INTEGER)
				{
					// Integer columns are only compared when the search is all digits, as a prefix
					// of the number cast to text ("12" matches 123). Otherwise 0=1 keeps the OR
					// chain valid without a parameter.
					if(search.matches("^(\\d)+$")) {
						// strange but force h2 to cast properly (it seems!!!!)
						sb.append(con.//
								getDBMS().substring("CAST ("+searchCol.getFqn()+" AS VARCHAR(10))",1,search.length()))//
							.append("=?");
						params.add(search);
					} else {
						sb.append("0=1");
					}
				} else {
					// Text search matches a prefix of the whole value, or the search text after a
					// space anywhere in it. The parameters are added in placeholder order. For
					// example, "Dup" matches both "Dupont" and "Jean Dupont".
					sb.append("(").append(con.getDBMS().substring(searchCol.getFqn(),1,search.length())).append("=?");
					params.add(search);
				
					sb.append("     OR ").append(con.getDBMS().position(searchCol.getFqn(),"?")).append(">0 )");
					params.add(' '+search);
				}
			}
			sb.append(")");
			
			// No search column produced a parameter (empty searchBy, or only integer columns with
			// a non-numeric search), so the built clause is not executed.
			if (nbParamsBeforeSearch==params.size()) {
				return new AlertMessage("Invalid search criterium",AlertMessage.TYPE.WARNING);
			}
		}
		
		
		// ramener le nombre de lignes occurantes
		try(PreparedStatement stmt = con.getPreparedStatement("SELECT COUNT(*) "+sb.toString(),
				params.toArray(new String[params.size()])))
		{
			try(ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					totalRecordsMatching = rs.getInt(1);
				}
				// reset of page num in case its first row is past the actual number of lines (all lines
				// deleted in the screen previous action for exemple)
				if(pageNum*pageSize >= totalRecordsMatching) {
					pageNum = 0;
				}
			}
		}
		
		if(!countOnly) {

			// appending LIMIT/OFFSET necessary implies en dehors de l'ajout de l'ORDER BY un
			// ordre bien fixé pour les lignes lorsque des égalités sont possibles aux critères de tris 
			// (not stable strategy of query with CASE WHEN ... ORDER BY ...)

			// ajout du order BY sur plusieurs champs .. donner l'ordre de tri
			// Déplacé après le calcul des tables évntuelles LEFT JOIN !
			
			// d'abord prendre le premier de la liste
			final COLUMN orderByFirst = orderBy[0];
			final boolean modeAlpha = orderByFirst.getSQLType()==Types.VARCHAR;
			
			// MUST EXPRESS ORDER WITHIN EXTERNAL CAT !!!
			
			if( COLUMN.getCategories().contains( orderByFirst )) {
				final StringBuilder sbAddOn = new StringBuilder();
				if (operatorEntityId==0)
				{
					// General
					sbAddOn.append("LEFT JOIN Categories CATIN ON (").append(orderByFirst.getFqn()).append("=CATIN.ID AND CATIN.EntityID IS NULL) ");
				} else {
					// local
					sbAddOn.append("LEFT JOIN Categories CATIN ON (").append(orderByFirst.getFqn()).append("=CATIN.ID AND CATIN.EntityID=").append(operatorEntityId).append(") ");
				}
				// CATEX is joined only when no own category matched, so each row gets at most one
				// of the two names.
				sbAddOn.append("LEFT JOIN (Categories CATEX LEFT JOIN W_Entity AS ECATEX ON (ECATEX.ID = CATEX.EntityID )) ON (CATIN.ID IS NULL AND ").//
					append(orderByFirst.getFqn()).append("=CATEX.ID )");
				sb.insert(posSqlJOIN,sbAddOn);
				 sb.append(" ORDER BY CASE WHEN CATIN.ID IS NULL THEN 1 ELSE 0 END,CATIN.Name").//
				 	append(orderByDesc ? " DESC," : ",");
				 sb.append(" CASE WHEN CATEX.ID IS NULL THEN 1 ELSE 0 END, ECATEX.Name").//
					append(orderByDesc ? " DESC" : ""); 
			} else
			{
				// cas des BadgeLocks
				if (orderByFirst==COLUMN.BeeLockCategID)
				{
					// ordonner les BadgeLocks naturellement
					// ou au préalable se servir du numéro d'entity pour présenter en premier les personnes autorisées autres que *
					final StringBuilder sbAddOn = new StringBuilder();
					
					// cette table s'avère nécessaire pour le test entity
					sbAddOn.append("LEFT JOIN BeeLockCateg CATIN ON (BeeLockCategID=CATIN.ID) ");
					
					sb.insert(posSqlJOIN,sbAddOn);
					
					// s'assurer de mettre en premier ceux qui sont autorisés si feature validée !
					if (G.O.isBeelockEnabled(operatorEntityId))
					{
						// When the feature is enabled, assigned rows come first, by name. When it
						// is public, unassigned rows come first. Otherwise the key is constant and
						// gives no order.
						sb.append(" ORDER BY CASE WHEN CATIN.ID IS NULL THEN 1 ELSE 0 END,CATIN.Name");
					} else if (G.O.isBeelockPublic())
					{
						sb.append(" ORDER BY CASE WHEN CATIN.ID IS NULL THEN 0 ELSE 1 END");
					} else {
						sb.append(" ORDER BY CASE WHEN CATIN.ID IS NULL THEN 0 ELSE 0 END"); // back compatibility !!!!
					}
					if(orderByDesc) {
						sb.append(" DESC");
					}
				} else {
					final String orderByFirstAlias = orderByFirst.getFqn();
					// NULL and 0 sort together, and other entity ids sort by value.
					if (orderByFirst==COLUMN.EntityID)
					{
						// minimalisation de la colonne EntityID ramené (en partie cryptée)
						sb.append(" ORDER BY CASE WHEN COALESCE(").append(orderByFirstAlias).append(",0)=0 THEN 0 ELSE ").append(orderByFirstAlias).append(" END");
					} else
					if( blurFields && COLUMN.getBlurredFields().contains(orderByFirst))
					{
						// réduction du domaine potentiel de clé par regroupage en deux classes
						if(modeAlpha) {
							sb.append(" ORDER BY CASE WHEN COALESCE(").append(orderByFirstAlias).append(",'')='' THEN 0 ELSE 1 END");
						} else {
							sb.append(" ORDER BY CASE WHEN COALESCE(").append(orderByFirstAlias).append(",0)=0 THEN 0 ELSE 1 END");
						}
					} else {
						if(modeAlpha) {
							sb.append(" ORDER BY CASE WHEN COALESCE(").append(orderByFirstAlias).append(",'')='' THEN 1 ELSE 0 END,");
						} else {
							// Numeric keys put NULL last, but 0 is sorted as an ordinary value.
							sb.append(" ORDER BY CASE WHEN ").append(orderByFirstAlias).append(" IS NULL THEN 1 ELSE 0 END,");
						}
						sb.append(orderByFirstAlias);
					}
					if(orderByDesc) {
						sb.append(" DESC");
					}
				}
			}
			// Only the second ordering column is used, always ascending. Further entries are
			// ignored.
			if(orderBy.length>1) {
				// ajout du second
				sb.append(',');
				sb.append( orderBy[1].getFqn() );
			}
			
			final String sql;
			if(!con.isSqlServer2005())
			{
				// ajout du paging
				sb.append(" OFFSET ").append(pageNum*pageSize).append(" ROWS FETCH NEXT ").append(pageSize).append(" ROWS ONLY ");
				sql = "SELECT "+SqlFormat.listFqns(cols)+sb.toString();
			} else {
				sql = con.getDBMS().getTop("SELECT "+SqlFormat.listFqns(cols)+sb.toString(),(pageNum+1)*pageSize);
			}

			// The statement is not closed here because thisRs is read afterwards through next()
			// until close().
			thisRs = con.getPreparedStatement(sql,params.toArray(new String[params.size()])).executeQuery();

			if (con.isSqlServer2005())
			{
				// passage au bon curseur (r)
				for (int offset = pageNum*pageSize;offset-->0 && thisRs.next(););
			}
		}
		
		return alertMessage;
	}

	public int getTotalRecordsMatching() 
	{
		return totalRecordsMatching;
	}
	
	public int migrateGroupTo( final Connection con, final Entity entityDest, final Entity entityFrom ) throws SQLException, MeldavexException {
		// Group operations need an explicit uid list in IN mode.
		if(!inUIds) {
			throw new UnsupportedOperationException("Users NOT IN ??");
		}
		
		String sqlWhere = " WHERE Users.UserNb IN ("+SqlFormat.list(uids)+')';
		// Dinlinked sources skip users that carry a DinLinkID.
		if(entityFrom.isDinlinked() && G.O.getDinlink().contains(COLUMN.EntityID)) {
			// ensures no warp nasty error here
			sqlWhere+=" AND DinLinkID IS NULL";
		}
		// An invisible destination only takes users whose auxiliary category columns are all
		// empty.
		if(!entityDest.isVisible()) {
			for(final COLUMN col:COLUMN.getAuxCategories()) {
				sqlWhere+=" AND "+col.getFqn()+" IS NULL";
			}
		}
		// A system destination stores a NULL EntityID, and tags are cleared in the same update.
		setObject(COLUMN.EntityID,entityDest.isSystem() ? null : entityDest.getId());
		setObject(COLUMN.CategoryNb, null); // tags remis à zéro ?!
		
		setExternal(true);
		return updateGroup(con,sqlWhere,true);	
	}
	
	/**
	 * Writes every column in modifieds to the rows selected by sqlWhere, which must start with
	 * WHERE. Returns the number of rows the logger saw change, and 0 when nothing was set.
	 */
	public int updateGroup( final Connection con, final String sqlWhere, final boolean loadCtrl ) throws SQLException, MeldavexException {
		if(modifieds==null || modifieds.isEmpty()) {
			return 0;
		}
		
		StringBuilder sb= new StringBuilder("UPDATE Users SET ");
		for(final COLUMN c:modifieds)
		{	
				// A null value writes a literal NULL and binds nothing. The parameter indexes
				// below therefore count only non-null values, in the same EnumSet order. For
				// example, {Name=null, Disabled=0} gives "Name=NULL,Disabled=?" with Disabled
				// bound at index 1.
				if( map.get(c)!=null) {
					sb.append(c.name());
					sb.append("=?,");
				} else {
					// on fixe à null : ça permet de mettre à null un champ texte !!!
					sb.append(c.name());
					sb.append("=NULL,");
				}
		}
		sb.setLength(sb.length()-1);
		sb.append(' ').append(sqlWhere);
		
		ConLogger logger = null;
		try
		{
			try(final PreparedStatement pstmt = con.prepareStatement(sb.toString())) {
				// bindings des paramètres
				int paramIndex = 1;
				for(final COLUMN c:modifieds)
				{	
					final Object value = map.get(c);
					if( value!=null) {
						pstmt.setObject(paramIndex++,value,c.getSQLType());
					}
				}
				
				int changesCount = 0;
				
				// loggueur sur les colonnes modifiées
				logger = new ConLogger();
					
				sb= new StringBuilder();
				// PHOTO FILE : le problème c'est qu'il n'y a pas de modif photoDate ?!
				EnumSet<COLUMN> loggerCols = modifieds.clone();
				loggerCols.remove(COLUMN.PhotoFile); // si c'est le cas on refuse de le logguer !!!
				sb.append("SELECT UserNb, ").append(SqlFormat.listFqns(loggerCols)).append(" FROM Users ");
				
				// placement du WHERE
				sb.append(sqlWhere);
				// placement de la clé et du order
				sb.append(" ORDER BY UserNb");
				
				logger.setQuery( sb.toString(), "Users");
				logger.checkBeforeUpdate();
				
				if(pstmt.executeUpdate()>0)
				{
					// enregistrement des données logguées
					changesCount = logger.checkAfterUpdate(con);
					// Users are only sent when the logger saw changes and loadCtrl asks for it.
					if (changesCount>0 && loadCtrl)
					{
						Server6000.sendUsers(con,sqlWhere);
					}
				}
				return changesCount;
			}
		} finally {
			// modifieds is cleared even on failure, so the next group update starts from an empty
			// set.
			modifieds = null;
			if (logger!=null)
			{
				logger.release();
			}
		}
	}
	
	/**
	 * Users are blanked rather than deleted. Their operators are removed first, and everything
	 * runs in one transaction. Users are sent only after the commit, which is why the update
	 * passes loadCtrl false.
	 */
	public int deleteGroup( final Connection con ) throws SQLException, MeldavexException 
	{
		if(!inUIds) {
			throw new UnsupportedOperationException("Users NOT IN ??");
		}
		final String sqlWhere = " WHERE Users.UserNb IN ("+SqlFormat.list(uids)+')';
		
		// il faut effacer les opérateurs de la population concernée (qu'ils soient dans l'entity concernée ou des autres !!!!)
		
		try {
			// transaction pour toute opération de delete (prése en compte de tous les impacts possibles)
			con.setAutoCommit(false);
			
			// récupérer les operateurs et les supprimer dans les bonnes tables
			final ArrayList<Integer> operators; 
			try( Statement stmt = con.createStatement() ) {
				try (final ResultSet rs = stmt.executeQuery("SELECT Operators.ID FROM Operators JOIN Users ON (Operators.UserNb=Users.UserNb)"+sqlWhere))
				{
					operators = new ArrayList<>();
					
					while(rs.next()) {
						final int operatorId = rs.getInt(1);
					
						operators.add(operatorId);
					}
				}
			}
				
			for(final int operatorId:operators) {
				Operator.delete(con,operatorId);
			}	
			
			// ne rien détruire, tout remettre à blanc !
			// remise à zéro de la désactivation
			setObject(COLUMN.Disabled,0);
			
			// nom, prénom
			setObject(COLUMN.Name,null);
			
			// photo
			setObject(COLUMN.PhotoFile,null);
			setObject(COLUMN.PhotoDate,null);
			
			// badge
			// tout ce qui tourne autour du badge, pour l'identification
			setObject(COLUMN.Badge1,null);
			setObject(COLUMN.Badge2,null);
			setObject(COLUMN.TmpBadge1,null);
			setObject(COLUMN.TmpBadge2,null);
			setObject(COLUMN.Keypad,0);
			setObject(COLUMN.Plate,null);
				
			// champs libres et toutes les catégories

			COLUMN.SUBSET.Free.getColumns().forEach(c -> setObject(c,null));
			COLUMN.getAllKindCategories().forEach(c -> setObject(c,null));
			
			final MeldavexDate cal = new MeldavexDate();
			final Timestamp from = new Timestamp(cal.getTimeInMillis());
			cal.set(2050,Calendar.DECEMBER,31);
			final Timestamp to = new Timestamp(cal.getTimeInMillis());
			COLUMN.SUBSET.AuxCategFrom.getColumns().forEach(c -> setObject(c,from));
			COLUMN.SUBSET.AuxCategTo.getColumns().forEach(c -> setObject(c,to));
						
			// remise à zéro des dates
			setObject(COLUMN.ValidFrom,from);
			setObject(COLUMN.ValidTo,to);
			
			// update(s) des champs positionnés
			final int deletedsCount = updateGroup(con,sqlWhere,false);
			
			con.commit();
			con.setAutoCommit(true);
			
			Server6000.sendUsers(con,sqlWhere);
			
			return deletedsCount;
		} catch(MeldavexException|NumberFormatException|SQLException ex) {
			// Rolls back only while still in manual-commit mode, then restores auto-commit. The
			// cause is rethrown wrapped.
			if (con.getAutoCommit()==false) {
				con.rollback();
				con.setAutoCommit(true);
			}
			throw new MeldavexException(ex);
		}
	}

	public AlertMessage setBeeLockCateg(final Connection con,final int bcatId) throws SQLException, MeldavexException
	{
		if(!inUIds) {
			throw new UnsupportedOperationException("Users NOT IN ??");
		}
				
		final String sqlWhere = " WHERE Users.UserNb IN ("+SqlFormat.list(uids)+')';
		
		// 0 clears the BeeLock category.
		setObject(COLUMN.BeeLockCategID,bcatId==0 ? null : bcatId);
		final int totalUpdated = updateGroup(con,sqlWhere,true);
		
		return new AlertMessage(new Language().tr("Users_updated")+": "+totalUpdated,AlertMessage.TYPE.WARNING);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// ADDING/REMOVING CATEGORIES
	//////////////////////////////////////////////////////////////////////////////

	static class CatMover
	{
		ArrayList<Integer> uids = new ArrayList<Integer>();
		
		void add(final int uid) {
			uids.add(uid);
		}
	}
	
	/**
	 * Creates the per-column list on first use.
	 */
	private static void addUserToList(final EnumMap<COLUMN,CatMover> map,final COLUMN col,final int userId) {
		CatMover mover = map.get(col);
		if (mover==null) {
			map.put(col,mover = new CatMover());
		}
		mover.add(userId);
	}
	
	public AlertMessage removeCateg( final Connection con, final Category catToRemove ) throws SQLException
	{
		// INFLUENCE DU LITTERAGE PAR LABELS ???!!!!
		// Déplacer dans un paquet "RGPD" !!!!
		
		this.setPageNum(0);
		// pageNum is set to 0 first so pageNum*pageSize stays 0 and cannot overflow int when
		// pageSize is Integer.MAX_VALUE.
		this.setPageSize(Integer.MAX_VALUE);
		
		// create this select of users determining where the oldpart fits
		// a number of fields must change (focus on categories here)
		cols.addAll(COLUMN.getCategories());
		
		final Dinlink dinlink = G.O.getDinlink();
		if (dinlink.isSet()) {
			cols.add(COLUMN.DinLinkID);
		}
		
		// toutes les colonnes externes sont requises
		externalCols = null;
		final AlertMessage am = executeQuery(con);
		
		int totalFound = 0;
		int totalDinlinkLocked = 0;
		
		if (am==null)
		{
			final EnumMap<COLUMN,CatMover> mapColToDelete  = new EnumMap<COLUMN,CatMover>(COLUMN.class);
			while(next())
			{
				for(final COLUMN col:COLUMN.getCategories()) {
					// A user holding the category in two columns counts twice in totalFound.
					if (getInt(col)==catToRemove.getId()) {
						// Columns locked by dinlink on a dinlinked user are counted but left
						// unchanged.
						if (dinlink.isSet() && isDinlink() && dinlink.getColumns().contains(col)) {
							totalDinlinkLocked++;
						} else {
							addUserToList(mapColToDelete,col,getUserNb());
							totalFound++;
						}
					}
				}
			}
			close(); // relacher la connection
			
			final Language lng = new Language();
			
			if (totalFound==0) 
			{
				return new AlertMessage(lng.tr(TR.The_category_was_removed_x_times).//
							replace("{{name}}",Category.getName(catToRemove.getId())).replace("{{total}}",String.valueOf(totalFound)),AlertMessage.TYPE.WARNING);
			} else {
				final StringBuilder sb = new StringBuilder();
				
				for(final COLUMN col: COLUMN.getCategories()) {
					final CatMover remover = mapColToDelete.get( col );
					if (remover!=null) {
						final String sqlWhere = " WHERE UserNb IN ("+SqlFormat.list(remover.uids)+")";
						
						final ConLogger logger = new ConLogger();
						try {
							// désignation du SELECT
							sb.setLength(0);
							sb.append("SELECT UserNb, ").append(col.getFqn()).append(" FROM Users ");
							
							// placement du WHERE
							sb.append(sqlWhere);
							// placement de la clé et du order
							sb.append(" ORDER BY UserNb");
							
							logger.setQuery( sb.toString(), "Users");
							logger.checkBeforeUpdate();
							
							sb.setLength(0);
							sb.append("UPDATE Users SET ").append(col.name()).append("=NULL");
							
							sb.append(sqlWhere); // ne pas oublier cette petite noise !!!!!!!!!!!
							
							// exécution de l'update 
							
							try (final PreparedStatement pstmt = con.prepareStatement(sb.toString());)
							{
								if(pstmt.executeUpdate()>0)
								{
									// enregistrement des données logguées
									if(logger.checkAfterUpdate(con)>0)
									{
										Server6000.sendUsers(con,sqlWhere);
									}
								}
							}
						} 
						finally {
							// release de ConLogger toujours !!!
							logger.release();
						}
					}
				}
				
				String message = lng.tr(TR.The_category_was_removed_x_times).//
					replace("{{name}}",catToRemove.getName()).replace("{{total}}",String.valueOf(totalFound));
				if(totalDinlinkLocked>0) {
					message+="\n"+lng.tr(TR.Modifications_locked_by_dinlink)+": "+totalDinlinkLocked;
				} 
				
				return new AlertMessage(message,AlertMessage.TYPE.WARNING);
			}
		}
		return am; // une sorte d'erreur
	}

	public enum WhatIfDirty {
		abort, // rien pour l'instant
		skip,
		first
	}
	
	public AlertMessage addCateg( final Connection con, 
			final Category catToAdd, final COLUMN colTo, final WhatIfDirty elseIfDirty, 
			final Date dateFrom, final Date dateTo ) 
					throws SQLException	
	{
		final Language lng = new Language();
		
		this.setPageNum(0);
		this.setPageSize(Integer.MAX_VALUE);
		
		// TODO REUTILISER COMPTE ?!! et SELECTION !!! via pseudo SessionBean
		// qui pour l'instant se limitera à un simple filtre ???
		
		// si ''abort'' à l'approche du premier dirty de la section juste vider le rs, positionner le message
		// et le fermer !!!  (ça serait très mieux si je pouvais passer par un FILTER)
		if (elseIfDirty==WhatIfDirty.abort)
		{
			
			// FILTER volontaire (même si apparemment "UNSAFE")
			final AlertMessage am = executeQuery(con,true,"("+con.getDBMS().coalesce(colTo.getFqn(),"0")+" NOT IN (0, "+catToAdd.getId()+"))");
			close();
			if (am!=null) {
				return am;
			}
			
			final int count = getTotalRecordsMatching();
			if (count>0) {
				return new AlertMessage(lng.tr("Some_people_have_a_dirty_field").replace("{{count}}",String.valueOf(count)),AlertMessage.TYPE.ERROR);
			}
		}
		
		// The substitution columns stay on the same disclosable side as the target column.
		final EnumSet<COLUMN> substitutionCols = COLUMN.getAuxCategories();
		substitutionCols.remove(colTo);
		if(G.O.getDisclosableUserFields().contains(colTo)) {
			substitutionCols.retainAll(G.O.getDisclosableUserFields());
		} else {
			substitutionCols.removeAll(G.O.getDisclosableUserFields());
		}
		
		// ajout de tous ceux ACCESSIBLES dans la liste des + n'ayant pas ce champ rempli !!!
		// (il est possible que certains ne soient pas accessibles... priorité !)
		final COLUMN[] orderedReplacementColumn;
		// With dates requested, only dateable columns can receive the category. Otherwise simple
		// columns are tried before dateable ones.
		if (colTo.isDateableCateg() && (dateFrom!=null || dateTo!=null)) {
			// enumset is ordered
			orderedReplacementColumn = substitutionCols.stream().filter(col -> col.isDateableCateg()).toArray(COLUMN[]::new);
		} else {
			// le plan : remplir d'abord les simples (si seul le premier susceptible d'être rempli, il restera seul !!!)
			orderedReplacementColumn = new COLUMN[substitutionCols.size()];
			int slot = 0;
			for(final COLUMN col:substitutionCols) {
				if (!col.isDateableCateg())
					orderedReplacementColumn[slot++] = col;
			}
			for(final COLUMN col:substitutionCols) {
				if (col.isDateableCateg())
					orderedReplacementColumn[slot++] = col;
			}
		}
		
		//create this select of users determining where the oldpart fits
		cols.addAll(COLUMN.getCategories());
		
		final Dinlink dinlink = G.O.getDinlink();
		boolean colToIsDinlink = false;
		if (dinlink.isSet()) {
			cols.add(COLUMN.DinLinkID);
			colToIsDinlink = dinlink.getColumns().contains(colTo);
		}
		
		externalCols = null; // toutes les colonnes externes sont requises
		
		// return value pour affichage bilan
		AlertMessage am = executeQuery(con);
		if (am==null)
		{
			int totalAlreadyOk = 0;
			int totalDinlinkLocked = 0;
			int totalSetOk = 0;
			int totalSetOtherPlace = 0;
			int totalRealigned = 0;
			int totalSkipped = 0;
			final EnumMap<COLUMN,CatMover> mapColToMove  = new EnumMap<COLUMN,CatMover>(COLUMN.class);
			final EnumMap<COLUMN,CatMover> mapColToSet  = new EnumMap<COLUMN,CatMover>(COLUMN.class); // suppose que les listes de uids ne se croisent jamais dans set et move
			
			while(next())
			{
				final boolean dinlinkLock = colToIsDinlink && isDinlink();
				if (dinlinkLock)
				{
					totalDinlinkLocked++;
				} else {
					// POUR CHAQUE UN, SI N'EXISTE PAS EN DOUBLON OU ALORS CELA ENTRAINE 
					// LA PERTE D'UNE DATE !!!, ALORS FAIRE UN MESSAGE D'ALERTE EN FIN REQUETE
					
					// si colTo contient déjà la catégorie on sort !
					if (getInt(colTo)==catToAdd.getId()) {
						if (colTo.isDateableCateg()) {
							addUserToList(mapColToSet,colTo,getUserNb());
							totalSetOk++;
						} else {
							totalAlreadyOk++;
						}
					} else {
						// la catégorie est-elle déjà présente dans une autre colonne ?
						boolean moved = false;
						for(final COLUMN col:COLUMN.getCategories()) {
							if (getInt(col)==catToAdd.getId()) {
								// For the main category column, presence in any other column
								// already counts as done.
								if ( colTo==COLUMN.CategoryNb) {
									// déjà présente ailleurs : considérée comme acquise
									totalAlreadyOk++;
								} else {
									if ( dinlink.isSet() && isDinlink() && dinlink.getColumns().contains( col ) ) {
										// colonne d'origine verrouillée par dinlink
										// en revanche si aucune n'est datable on la considère comme acquise
										if (colTo.isDateableCateg() || col.isDateableCateg())
										{
											totalDinlinkLocked++;
										} else {
											totalAlreadyOk++;
										}
									} else {
										// colonne cible vide : réalignement
										if(isNull(colTo))
										{
											addUserToList(mapColToMove,col,getUserNb());
											totalRealigned++;
										} else {
											// colonne d'origine datable : mise à jour des dates sur place
											if (col.isDateableCateg())
											{
												addUserToList(mapColToSet,col,getUserNb());
												totalSetOk++;
											} else if (dateFrom!=null || dateTo!=null)
											{
												// si plages de date demandées, traité comme une substitution ci-dessous
												break;
											} else {
												totalAlreadyOk++;
											}
										}
									}
								}
								moved = true;
								break; // sortie dès la catégorie trouvée !
							}
						}
						if (moved==false) {
							// substitution
							if (isNull(colTo))
							{
								if (mapColToSet.containsKey(colTo)==false) {
									mapColToSet.put(colTo,new CatMover());
								}
								mapColToSet.get(colTo).add(getUserNb());
								totalSetOk++;
							} else {

								// pb on dirty ?! que fait-on ???!!!!!
								if (elseIfDirty==WhatIfDirty.skip) {
									// rien faire !
									totalSkipped++;
								} else if (elseIfDirty==WhatIfDirty.first)
								{
									// on prend le premier disponible !!!
									boolean feeded = false;
									for(final COLUMN col:orderedReplacementColumn) {
										// The first empty substitution column not handled by
										// dinlink is taken.
										if (isNull(col) && dinlink.getColumns().contains(col)==false) {
											if (mapColToSet.containsKey(col)==false) {
												mapColToSet.put(col,new CatMover());
											}
											mapColToSet.get(col).add(getUserNb());
											totalSetOtherPlace++;
											feeded = true;
											break;
										}
									}
									if (!feeded) {
										// aucune place disponible
										totalSkipped++;
									}
								} // else abort

							}
						}
					}
				}
			}
			close(); // relacher la connection
			
			// mise à jour des catégories déplacées et positionnées
			updateCategs(con,mapColToMove,colTo,catToAdd,dateFrom,dateTo);
			final int totalUpdated = updateCategs(con,mapColToSet,null,catToAdd,dateFrom,dateTo);
			// ajuster ce total en cas de dateable pouvant revenir maltraité en déjà acquis à cause d'une mise à jour de dates !
			final int diffUpdate = totalSetOk + totalSetOtherPlace - totalUpdated;
			if (diffUpdate>0) {
				totalAlreadyOk += diffUpdate;
				totalSetOk -= diffUpdate;
			}
			// annoncer le bilan de l'opération
			String retMessage = "<b>"+lng.tr("Result_of_category_setting").replace("{{name}}",catToAdd.getName())+"</b>:<ul>";
			if (totalAlreadyOk>0) {
				retMessage += "<li>"+lng.tr("Users_already_set_before")+": "+totalAlreadyOk+"</li>";
			}
			if (totalSkipped>0) {
				retMessage += "<li>"+lng.tr("Users_skipped")+": "+totalSkipped+"</li>";
			}
			if (totalDinlinkLocked>0) {
				retMessage += "<li>"+lng.tr(TR.Modifications_locked_by_dinlink)+": "+totalDinlinkLocked+"</li>";
			}
			if (totalSetOk + totalSetOtherPlace + totalSkipped + totalRealigned==0) {
				if (totalAlreadyOk+totalSkipped==0) {
					retMessage += "<li>"+lng.tr("No_result")+"</li>";
				}
				am = new AlertMessage(retMessage+"</ul>",AlertMessage.TYPE.WARNING);
			} else {
				
				if (totalSetOk>0) {
					retMessage += "<li>"+lng.tr("Users_set_as_required")+": "+totalSetOk+"</li>";
				}
				
				if(totalSetOtherPlace>0) {
					retMessage += "<li>"+lng.tr("Users_set_at_another_field")+": "+totalSetOtherPlace+"</li>";
				}
				
				if (totalRealigned>0) {
					retMessage += "<li>"+lng.tr("Users_realigned")+": "+totalRealigned+"</li>";
				}
				
				
				am = new AlertMessage(retMessage+"</ul>",AlertMessage.TYPE.WARNING);
			}
		} 
		
		return am;
	}
	
	/**
	 * With colTo null, the category and dates are set in place. Otherwise each user is moved from
	 * col to colTo, and the origin and its dates are cleared. Only rows with a Name are touched.
	 */
	private int updateCategs( final Connection con, final EnumMap<COLUMN,CatMover> colUsers, final COLUMN colTo, 
			final Category catToAdd, final Date dateFrom, final Date dateTo ) throws SQLException
	{
		int totalCount = 0;
		final StringBuilder sb = new StringBuilder();
		final boolean deplacement = colTo!=null;
		for(final COLUMN col: COLUMN.getCategories()) {
			final CatMover remover = colUsers.get( col );
			if (remover!=null) {
								
				final COLUMN colTarget = colTo!=null ? colTo : col;
				
				final ConLogger logger = new ConLogger();
				final String sqlWhere = " WHERE Name IS NOT NULL AND UserNb IN ("+SqlFormat.list(remover.uids)+")";
				try 
				{
					// désignation du SELECT
					sb.setLength(0);
					sb.append("SELECT UserNb, ").append(col.getFqn());
					if (colTarget!=col) {
						sb.append(",").append(colTarget.getFqn());
					}
					sb.append(" FROM Users ");
					
					// placement du WHERE
					sb.append(sqlWhere);
					// placement de la clé et du order
					sb.append(" ORDER BY UserNb");
					
					logger.setQuery( sb.toString(), "Users");
					logger.checkBeforeUpdate();
					
					sb.setLength(0);
					sb.append("UPDATE Users SET ").append(colTarget.name()).append("=").append(catToAdd.getId());
					if (deplacement) {
						// pour chaque champ déplacé je l'annule de son colonnage d'origine
						sb.append(",").append(col.name()).append("=NULL");
						if (col.isDateableCateg()) {
							// plages de dates à NULL
							sb.append(",").append(col.getAuxCategFrom().name()).append("=NULL");
							sb.append(",").append(col.getAuxCategTo().name()).append("=NULL");
						}
					}
					
					// et applicaton à colTarget des ventuelles dates
					// à eviter si le canal utilise un FILTER OFF !!!!!!?
					// (réservé admin / superadmin)
					if (colTarget.isDateableCateg()) {
						// On a dateable target, missing dates are bound as NULL, which clears the
						// existing range.
						sb.append(",").append(colTarget.getAuxCategFrom().name()).append("=?");
						sb.append(",").append(colTarget.getAuxCategTo().name()).append("=?");
					}

					sb.append(sqlWhere); // ne pas oublier cette petite noise !!!!!!!!!!!
					
					// exécution de l'update 
					
					try (final PreparedStatement pstmt = con.prepareStatement(sb.toString());)
					{
						
						// positionnement des dates si la colonne est dateable
						if (colTarget.isDateableCateg()) {

							if (dateFrom!=null) {
								// java.util.Date conversion ???
								pstmt.setDate(1,new java.sql.Date(dateFrom.getTime()));
							} else {
								pstmt.setNull(1,Types.DATE);
							}

							if (dateTo!=null) {
								// java.util.Date conversion ???
								pstmt.setDate(2,new java.sql.Date(dateTo.getTime()));
							} else {
								pstmt.setNull(2,Types.DATE);
							}
						}

						if(pstmt.executeUpdate()>0)
						{
							// enregistrement des données logguées si champ movant
							final int count = logger.checkAfterUpdate(con);
							
							if(count>0)
							{
								totalCount+=count;
								
								// pour informer instantanément s'il le FILTER/VIEW server n'est pas encore en service
								Server6000.sendUsers(con,sqlWhere);
							}
						}
					}
				} finally 
				{
					// release de ConLogger toujours !!!
					logger.release();
				}
			}
		}
		return totalCount;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// REMOVING ACCESS
	//////////////////////////////////////////////////////////////////////////////

	public AlertMessage removeAllAccess( final Connection con) throws SQLException 
	{
		if(!inUIds) {
			throw new UnsupportedOperationException("Users NOT IN ??");
		}
		
		final String sqlWhere = " WHERE Users.UserNb IN ("+SqlFormat.list(uids)+')';
		
		// supprimer toutes les occurences de this.uids
		// existantes dans la table des operateurs
		
		final ArrayList<Integer> powerfullUsers;
		try ( final Statement stmt = con.createStatement();
				final ResultSet rs = stmt.executeQuery("SELECT Operators.ID FROM Operators JOIN Users ON (Operators.UserNb=Users.UserNb) "+sqlWhere) )
		{
			powerfullUsers = new ArrayList<>();
			while (rs.next()) {
				powerfullUsers.add(rs.getInt(1));
			}
		}
			
		for(final int operatorId:powerfullUsers) {
			// The values are Operators.ID read above. Only their rights in the operator's entity
			// are removed.
			Operator.deleteFromEntity(con,operatorId,operatorEntityId); // par sécurité et pour s'assurer d'être toujours dans la même entité !!!
			// pas de loggage ici (automatiquement ajouté dans les delete())
		}
		
		int totalFound = 0;
		final StringBuilder sb = new StringBuilder();
		
		final ConLogger logger = new ConLogger();
		try 
		{
			// désignation du SELECT
			sb.setLength(0);
			sb.append("SELECT UserNb, ").append(SqlFormat.listFqns(COLUMN.getCategories())).append(" FROM Users ");
			
			// placement du WHERE
			sb.append(sqlWhere);
			// placement de la clé et du order
			sb.append(" ORDER BY UserNb");
			
			logger.setQuery( sb.toString(), "Users");
			logger.checkBeforeUpdate();
			
			// ajout d'un WITH sur table myCats ? Hélas je ne peux positionner la même valeur sur plusieurs
			// colonnes sans cela !!!
			sb.setLength(0);
			sb.append("WITH myCats(id) AS (SELECT ID FROM Categories WHERE Categories.EntityID");
			if(operatorEntityId!=0)
			{
				sb.append("=").append(operatorEntityId);
			} else
			{
				sb.append(" IS NULL");
			}
			sb.append(")");
			// The WITH must precede the UPDATE. Each category column is cleared only if it holds a
			// category of the operator's entity, or a global one when the entity is 0. Other
			// categories are kept.
			sb.append("UPDATE Users SET ");
			for(final COLUMN col:COLUMN.getCategories()) {
				sb.append(col.name()).append("= CASE WHEN ").append(col.name()).append(" IN (SELECT id FROM myCats) THEN NULL ELSE ").//
					append(col.name()).append(" END,");
			}
			sb.setLength(sb.length()-1);
			
			sb.append(" ");
			
			// The UPDATE is restricted by the population filter, the optional filter and the uid
			// list, while the logger snapshot uses only the uid list. The alert returned here is
			// not used.
			appendWhereClause( con,sb,new SqlPopulationFilter(G.getEntity(operatorEntityId),population,false) );
		

			// MySQL takes no WITH before an UPDATE: there the query of myCats stands in each column
			if( con.getDBMS() == DBMS.MYSQL ) {
				final int update = sb.indexOf("UPDATE ");
				sb.replace(0, sb.length(), sb.substring(update).replace("SELECT id FROM myCats", sb.substring("WITH myCats(id) AS (".length(), update - 1)));
			}
			
			// exécution de l'update 
			try ( final PreparedStatement pstmt = con.prepareStatement(sb.toString());)
			{
				if(pstmt.executeUpdate()>0)
				{
					// enregistrement des données logguées
					totalFound = logger.checkAfterUpdate(con);
					if(totalFound>0)
					{
						Server6000.sendUsers(con,sqlWhere);
					}
				}
			}
		} finally 
		{
			// release de ConLogger toujours !!!
			logger.release();
		}
		
		// {{total}} is the number of requested users, and {{count}} the number of rows the logger
		// saw change.
		return new AlertMessage(new Language().tr("Users_access_deleted").replace("{{total}}",String.valueOf(uids.length)).//
			replace("{{count}}",String.valueOf(totalFound)),AlertMessage.TYPE.WARNING);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// VIRTUAL USER
	//////////////////////////////////////////////////////////////////////////////
	
	public RsUser getVirtualUser(final Connection con,final int operatorEntityId,final boolean bMax) throws SQLException,MeldavexException 
	{
		final String sqlWhere = " WHERE Users.UserNb IN ("+SqlFormat.list(uids)+')';
		
		if (cats==null) {
			cats = Category.getCategories(con,null); 
		}
		
		try(final Statement stmt = con.createStatementReadOnly()) 
		{
			final StringBuilder sb = new StringBuilder("SELECT ");
			final String sqlAggregate = bMax ? "MAX(" : "MIN(";
			
			cols.forEach(c -> {
				// PK ne doit jamais se trouver dans les cols !!!
				switch(c.getSQLType()) 
				{
					case Types.BIT:
						// BIT is cast to INT so it can be aggregated.
						sb.append(sqlAggregate).append("CAST(").append(c.getFqn()).append(" AS INT) ) ").append(c.name()).append(",");
						break;
					case Types.INTEGER:
						// NULL counts as 0 or '' here, so MIN returns it whenever any user has the
						// field empty.
						sb.append(sqlAggregate).append(con.getDBMS().coalesce(c.getFqn(),"0")).append(") ").append(c.name()).append(",");
						break;
					case Types.VARCHAR:
						sb.append(sqlAggregate).append(con.getDBMS().coalesce(c.getFqn(),"''")).append(") ").//
							append(c.name()).append(",");
						break;
					default:
						sb.append(sqlAggregate).append(c.getFqn()).append(") ").append(c.name()).append(",");
				}
			});
			
			// colonne constante : 1 pour MAX, 0 pour MIN
			sb.append(bMax ? '1' : '0');
			
			sb.append(" FROM Users ");
			if(cols.contains(COLUMN.Rights) || cols.contains(COLUMN.OperatorID) || cols.contains(COLUMN.OperLogin)) {
				sb.append(" LEFT JOIN (Operators LEFT JOIN W_Operator ON (W_Operator.OperatorID=Operators.ID AND COALESCE(W_Operator.EntityID,0)=").//
					append(operatorEntityId).append(")) ON Operators.UserNB=Users.UserNB");
			}
			sb.append(sqlWhere);
			thisRs = stmt.executeQuery(sb.toString());
			// Positions on the single aggregated row before closing.
			next();
			close();
		}
		return this;
	}

	// GESTION DU BLUR
	public void setBlurFields(boolean blurFields) {
		this.blurFields = blurFields;
	}
}
