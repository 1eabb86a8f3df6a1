/*
 * Spring MVC controller for changing several users of the current entity in one step. Both
 * handlers take the selected user numbers (as an array or a JSON string, minus a leading 0),
 * require the ENROL right, and check through the static count queries that every user belongs to
 * the entity and has a name. getEditUsersGroup merges the selection into a min and a max virtual
 * user to find which columns agree and which must be locked. postEditUsersGroup writes the
 * submitted values to every selected user, then calls getEditUsersGroup to redisplay the form.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.data.BeelockCateg;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.Label;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.json.JsonUser;
import be.meldavex.dbw6000.json.JsonUserColumn;
import be.meldavex.dbw6000.json.JsonUserColumnsGroup;
import be.meldavex.dbw6000.portal.mustache.JSArray;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.rest.ServiceEntity;
import be.meldavex.dbw6000.rest.ServiceUser;
import be.meldavex.dbw6000.user.MultipleRsUser;
import be.meldavex.dbw6000.user.Population;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.user.RsUser.COLUMN;
import be.meldavex.dbw6000.user.RsUser.COLUMN.SUBSET;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbIDs;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.SecurityException;
import be.meldavex.dbw6000.utils.SqlFormat;
import be.meldavex.dbw6000.utils.TR;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class EditGroupUsers {
	@Autowired
	ServiceUser serviceUser;
	@Autowired
	ServiceEntity serviceEntity;

	/**
	 * Builds the group edit form. Any check that fails sends the browser back to the user list
	 * instead of showing the form.
	 */
	@PostMapping(value="/geteditusersgroup.html")
	ModelAndView getEditUsersGroup(@SessionAttribute LoggedUser loggedUser,
			@RequestParam int entityId, @RequestParam (required=false) int[] uids,
			@RequestParam String suids) throws SQLException, IOException, MeldavexException {
		Entity entity=loggedUser.getCurEntity();
		if(entity.getId() != entityId)
			return new ModelAndView("redirect:listusers.html");

		if(!loggedUser.checkRight(entityId, RIGHT.ENROL)) {
			loggedUser.addAlert(TR.Daw_right_denied, AlertMessage.TYPE.ERROR);
			return new ModelAndView("redirect:listusers.html");
		}
		// The uids array is absent on a plain form post, so the JSON list is parsed instead. For
		// example, suids "[0,12,15]" becomes {12,15}.
		if(uids==null) {
			uids = new ObjectMapper().readValue(suids, int[].class);
			if(uids.length>0 && uids[0]==0)
				uids=Arrays.copyOfRange(uids,1,uids.length);
		}

		// Duplicate numbers also fail this check: {12,12} matches one row, and 1 differs from the
		// length 2.
		if(getMembersCount(entityId,uids)!=uids.length) // check that all selected users exist in the specified entity.
			throw new SecurityException(SecurityException.TYPE.CROSS_ENTITY);

		// Users with a null Name cannot be group edited; the warning text gets the count in place
		// of $count.
		int nullUsers=getNullMembersCount(entityId, uids);
		if(nullUsers>0) {
			loggedUser.addAlert(new Language().tr(TR.Warning_selection_contains_blank_users).replace("$count", Integer.toString(nullUsers)),
					AlertMessage.TYPE.WARNING);
			return new ModelAndView("redirect:listusers.html?grp-user");
		}
		Connection con = null;
		try{
			con = G.getDB6000().getConnection(loggedUser.getName());
			ModelAndView mv = new ModelAndView("editusersgroup.html", loggedUser);

			EnumSet<COLUMN> cols=getGrpEditableColumns(entity);
			List<JsonUserColumn> visibleJucs = JsonUserColumn.getList(entity, cols);
			List<Label> labels=entity.getLabels();
			JsonUserColumnsGroup frees=new JsonUserColumnsGroup("", visibleJucs, COLUMN.getFreeFields());
			// Each free-field column takes select options and the required flag from the entity
			// label whose number equals the column's subset index.
			for(JsonUserColumn juc : frees.getColumns()) {
				for(Label l : labels)
					if(l.getNumber()==juc.getCol(null).getSubsetIndex()) {
						if(l.getOptions()!=null)
							juc.putDetail("select", l.getOptions());
						if(l.isMandatory())
							juc.putDetail("required", true);
					}
			}
			List<JsonUserColumnsGroup> colgroups = new ArrayList<JsonUserColumnsGroup>(2);
			// The general and info tabs are shown together as one "informations" group.
			EnumSet<COLUMN> colInfos=COLUMN.getTabGeneral();
			colInfos.addAll(COLUMN.getTabInfo());
			colgroups.add(new JsonUserColumnsGroup("informations", visibleJucs, colInfos));
			colgroups.add(new JsonUserColumnsGroup("categories", visibleJucs, COLUMN.getTabCategory()));
			colgroups.add(new JsonUserColumnsGroup("validity", visibleJucs, COLUMN.getTabValidity()));

			mv.addObject("cols", new JSArray<JsonUserColumnsGroup>(colgroups));
			mv.setOnChangeEntity("listusers.html");
			List<Category> entityCats = Category.getCategories(con, entityId,null);
			mv.addObject("categs", new JSArray<Category>(entityCats));
			if(cols.contains(COLUMN.BeeLockCategID) && G.O.isBeelockEnabled(entityId)) {
				List<BeelockCateg> bcategs=BeelockCateg.get(con);
				mv.addObject("beelockCategs", new JSArray<BeelockCateg>(bcategs));
			}
			MultipleRsUser rsUser = new MultipleRsUser(cols, Population.member, entityId);
			rsUser.setUids(uids);
			// The false and true flags ask for the lowest and the highest value of each column
			// across the selection. A column counts as shared when both are null or their string
			// forms are equal.
			EnumMap<RsUser.COLUMN, Object> mapMin = rsUser.getVirtualUser(con, entityId, false).getMap();
			EnumMap<RsUser.COLUMN, Object> mapMax = rsUser.getVirtualUser(con, entityId, true).getMap();
			EnumSet<RsUser.COLUMN> sameCols=EnumSet.noneOf(RsUser.COLUMN.class);
			EnumSet<RsUser.COLUMN> disabledCols=EnumSet.noneOf(RsUser.COLUMN.class);
			EnumSet<RsUser.COLUMN> checkForExternalCat=EnumSet.noneOf(RsUser.COLUMN.class);
			for (COLUMN key: mapMin.keySet()) {
				// Category columns compare ids, with 0 as no category. For example, min 0 and max
				// 7: if 7 is not a category of this entity the column is disabled; otherwise it is
				// checked against other entities below.
				if(key!=RsUser.COLUMN.CategoryNb && !key.isSubset(SUBSET.AuxCateg)) {
					if(mapMin.get(key)!=null && mapMax.get(key)!=null) {
						if(mapMin.get(key).toString().equals(mapMax.get(key).toString()))
							sameCols.add(key);
					}
					else if(mapMin.get(key)==null && mapMax.get(key)==null)
						sameCols.add(key);
				}
				else {
					int minCatId = MeldavexRS.getInt(mapMin.get(key));
					int maxCatId = MeldavexRS.getInt(mapMax.get(key));
					if(minCatId==0) {
						if(maxCatId==0)
							sameCols.add(key);
						else if (DbIDs.findElement(maxCatId, entityCats) == null)
							disabledCols.add(key);
						else
							checkForExternalCat.add(key);
					}
					else if(minCatId==maxCatId) {
						// A shared category that is not in this entity's list still locks the
						// column, even though the values agree.
						sameCols.add(key);
						if (DbIDs.findElement(minCatId, entityCats) == null)
							disabledCols.add(key);
						else
							checkForExternalCat.add(key);
					}
					else {
						if(DbIDs.findElement(minCatId, entityCats) == null || DbIDs.findElement(maxCatId, entityCats) == null)
							disabledCols.add(key);
						else
							checkForExternalCat.add(key);
					}
				}
			}
			// One row of MAX values, one per column, over joins that only match categories of
			// another entity (any entity when entityId is 0). A positive max means some selected
			// user holds a foreign category, so that column is disabled.
			if(checkForExternalCat.size()>0) {
				StringBuilder sb = new StringBuilder("SELECT ");
				checkForExternalCat.forEach(col -> sb.append("MAX(CAT").append(col.name()).append(".ID),"));
				// Drops the trailing comma left by the last MAX term.
				sb.setLength(sb.length()-1);
				sb.append(" FROM Users U");
				String clauseEntity=entityId==0 ? " IS NOT NULL" : "<>"+entityId;
				checkForExternalCat.forEach(col -> sb.append(" LEFT JOIN Categories CAT")
					.append(col.name()).append(" ON (U."+col.name()+"=CAT"+col.name()+".ID AND CAT"+col.name()+".EntityID").append(clauseEntity).append(")"));
				sb.append(" WHERE U.UserNb IN (").append(SqlFormat.list(uids)).append(')');
				try (Statement stmt = con.createStatement();
						ResultSet rs = stmt.executeQuery(sb.toString())) {
					if(rs.next()) {
						// Result columns line up with the loop because both iterations walk the
						// same EnumSet in ordinal order.
						int iCol = 1;
						for(COLUMN col : checkForExternalCat) {
							if(rs.getInt(iCol++)>0)
								disabledCols.add(col);
						}
					}
				}
			}
			// Values are blurred for a user who lacks the ENROL right in the form checked here,
			// which takes no entity id.
			boolean blurFields = !loggedUser.checkRight(RIGHT.ENROL);
			// The form shows the max values. setDiff then marks which columns hold one value
			// shared by the whole selection.
			JsonUser jsonUser = new JsonUser(mapMax, entityCats, blurFields);
			jsonUser.disable(disabledCols);
			EnumSet<COLUMN> dinlinkFields=null;
			// DinLink columns are marked only when the entity is dinlinked and at least one
			// selected user has a DinLinkID.
			if(entity.isDinlinked()) {
				if(isDinLink(entityId, uids)) {
					dinlinkFields=G.O.getDinlink().getColumns();
					jsonUser.setDinlinks(dinlinkFields);
				}
			}
			jsonUser.setDiff(sameCols);
			mv.addObject("user", jsonUser.getUser());
			return mv;
		} finally {
			if(con!=null)con.release();
		}
	}

	/**
	 * Saves the group edit. Here an empty selection also redirects, because the parsed list is the
	 * only source of numbers.
	 */
	@PostMapping(value="/editusersgroup.html")
	ModelAndView postEditUsersGroup(HttpServletRequest request, @SessionAttribute LoggedUser loggedUser,
			@RequestParam int entityId, @RequestParam String suids) throws SQLException, IOException, MeldavexException {
		Entity entity=loggedUser.getCurEntity();
		int[] uids = new ObjectMapper().readValue(suids, int[].class);
		if(uids.length>0 && uids[0]==0)
			uids=Arrays.copyOfRange(uids,1,uids.length);
		if(entity.getId() != entityId || uids.length==0)
			return new ModelAndView("redirect:listusers.html");

		if(!loggedUser.checkRight(entityId, RIGHT.ENROL)) {
			loggedUser.addAlert(TR.Daw_right_denied, AlertMessage.TYPE.ERROR);
			return new ModelAndView("redirect:listusers.html");
		}
		if(getMembersCount(entityId,uids)!=uids.length) // check that all selected users exist in the specified entity.
			throw new SecurityException(SecurityException.TYPE.CROSS_ENTITY);

		int nullUsers=getNullMembersCount(entityId, uids);
		if(nullUsers>0) {
			loggedUser.addAlert(new Language().tr(TR.Warning_selection_contains_blank_users).replace("$count", Integer.toString(nullUsers)),
					AlertMessage.TYPE.WARNING);
			return new ModelAndView("redirect:listusers.html?grp-user");
		}
		Connection con = G.getDB6000().getConnection(loggedUser.getName());
		try{
			EnumSet<COLUMN> cols=getGrpEditableColumns(entity);
			// BeeLockCategID is added to the update columns; the parameter loop below walks a
			// freshly built editable set instead.
			if (!G.isModeMultiEntity() || G.O.isBeelockEnabled(entityId))
				cols.add(COLUMN.BeeLockCategID);
			MultipleRsUser rsUser = new MultipleRsUser(cols, entityId, entityId);
			List<Category> cats=null;
			// check for cats and parse values
			for(COLUMN col: getGrpEditableColumns(entity)) {
				// Each form parameter is named after its column. The literal "NULL" clears the
				// value and skips the category check; any other category value must parse as an
				// integer and be one of this entity's categories.
				String val=request.getParameter(col.name());
				if(val!=null) {
					if(!"NULL".equals(val) && RsUser.COLUMN.getCategories().contains(col)) {
						if(cats==null)
							cats=Category.getCategories(con, entityId); // can also be an empty list
						if (DbIDs.findElement(Integer.valueOf(val), cats) == null) // category doesn't exist or cross entity
							throw new SecurityException(SecurityException.TYPE.CROSS_ENTITY);
					}
					rsUser.setObject(col, "NULL".equals(val) ? null : val);
				}
				else if(col==RsUser.COLUMN.Disabled || col==RsUser.COLUMN.ValidAlways) // absent flag means false
					rsUser.setObject(col, false);
			}
			// The same values are written to every selected user, and the returned count is shown
			// in the success alert.
			int count=rsUser.updateGroup(con, "WHERE UserNb IN(" + SqlFormat.list(uids) + ")", true);
			Language lng =new Language();
			loggedUser.addAlert(lng.tr(TR.Modification_saved)+"<br>"+lng.tr(TR.Users_updated)+": "+count, AlertMessage.TYPE.SUCCESS);
			// Passing the array with a null JSON string makes the form builder skip its own
			// parsing.
			return getEditUsersGroup(loggedUser, entityId, uids, null);
		} finally {
			con.release();
		}
	}

	/**
	 * Counts the selected users that belong to the entity. COALESCE maps a null EntityID to 0, so
	 * entityId 0 matches users without an entity. It uses its own connection, released in finally.
	 */
	public static int getMembersCount(int entityId, int[] uids) throws SQLException, MeldavexException {
		Connection con = G.getDB6000().getConnection("w/app/EditGroupUsers");
		try(Statement stmt = con.createStatement();
				ResultSet rs=stmt.executeQuery("SELECT COUNT(*) FROM Users WHERE COALESCE(EntityID,0)="+entityId
						+" AND UserNb IN(" + SqlFormat.list(uids) + ")")) {
			rs.next();
			return rs.getInt(1);
		} finally {
			con.release();
		}
	}
	
	/**
	 * Same filter as getMembersCount, restricted to users whose Name is null.
	 */
	public static int getNullMembersCount(int entityId, int[] uids) throws SQLException, MeldavexException {
		Connection con = G.getDB6000().getConnection("w/app/EditGroupUsers");
		try(Statement stmt = con.createStatement();
				ResultSet rs=stmt.executeQuery("SELECT COUNT(*) FROM Users WHERE COALESCE(EntityID,0)="+entityId
						+" AND Name IS NULL AND UserNb IN(" + SqlFormat.list(uids) + ")")) {
			rs.next();
			return rs.getInt(1);
		} finally {
			con.release();
		}
	}

	/**
	 * Fetches at most one selected user of the entity with a DinLinkID and reports true when its
	 * UserNb is positive.
	 */
	public boolean isDinLink(int entityId, int[] uids) throws SQLException {
		Connection con = G.getDB6000().getConnection("w/app/EditGroupUsers");
		try(Statement stmt = con.createStatement();
				ResultSet rs=stmt.executeQuery(con.getDBMS().getTop("SELECT UserNb FROM Users WHERE DinLinkID IS NOT NULL AND COALESCE(EntityID,0)="+entityId
						+" AND UserNb IN(" + SqlFormat.list(uids) + ")", 1))) {
			if(rs.next())
				return rs.getInt(1)>0;
			return false;
		} finally {
			con.release();
		}
	}
	
	/**
	 * Editable columns for a group: label-defined free fields, the category tab, EntityID,
	 * Disabled, ValidAlways and the validity dates.
	 */
	EnumSet<COLUMN> getGrpEditableColumns(Entity entity) throws SQLException {
		EnumSet<COLUMN> cols = Label.getFreeFields(entity.getLabels());
		cols.addAll(RsUser.COLUMN.getTabCategory());
		cols.add(COLUMN.EntityID);
		cols.add(COLUMN.Disabled);
		cols.add(COLUMN.ValidAlways);
		cols.add(COLUMN.ValidFrom);
		cols.add(COLUMN.ValidTo);
		return cols;
	}
}
