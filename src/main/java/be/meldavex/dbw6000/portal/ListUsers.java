/*
 * Serves the user list page and a JSON endpoint for the selected columns. Both read the
 * UsersColumns bean kept in the session. The page may replace that bean's column selection from
 * col parameters, sets its entity and resolves its columns for the logged user, and the endpoint
 * returns the same selection as a map. The page model also carries capacity figures, categories,
 * readers and, depending on options, Beelock categories.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.READER;
import be.meldavex.dbw6000.beans.UsersColumns;
import be.meldavex.dbw6000.data.BeelockCateg;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.data.SYSTEM_OP;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.json.JsonUserColumn;
import be.meldavex.dbw6000.portal.mustache.JSArray;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.portal.mustache.Mustache;
import be.meldavex.dbw6000.rest.ServiceEntity;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class ListUsers {
	/**
	 * Read once when the class is loaded, from W_MaxUsersPerPage, with 20 as the default.
	 */
	public static int MAXROWS = GeneralOptions.getDawInt(SYSTEM_OP.W_MaxUsersPerPage, 20);
    
    @Autowired ServiceEntity serviceEntity;
    @Autowired Banner banner;
    @Autowired Server6000 server6000;
    		
	@GetMapping("/listusers.html")
	ModelAndView getListUsers( HttpSession session, @SessionAttribute UsersColumns bnCols,
							   @SessionAttribute LoggedUser loggedUser,
							   @RequestParam(name = "col", required=false) String[] cols, 
							   @RequestParam(required=false) String resetUser,
							   @RequestParam(required=false) Boolean allUser, 
							   HttpServletRequest request) throws SQLException, MeldavexException {
		// A connection test is triggered when the server is not connected; the page is still built
		// either way.
		if( !server6000.isConnected() ) {
			server6000.triggerConnectionTest(0);
		}
		// col parameters overwrite the session's column selection, so the choice persists for
		// later page loads and for the column ids endpoint.
		if( cols != null ) {
			bnCols.setCols(cols); 
		}
		Connection con = null;
		try {
			con = G.getDB6000().getConnection( loggedUser.getName() );
			ModelAndView mv = new ModelAndView("listusers.html", loggedUser);
	 		mv.setOnChangeEntity("listusers.html");
	 		bnCols.setEntityId( loggedUser.getCurEntityId() );
	 		Entity entityFrom = loggedUser.getCurEntity();
	 		int nbUsers = entityFrom.getNbUsers();
	 		int nbUsedUsers = entityFrom.getNbUsedUsers(con, true);
	 		int nbCreatedUsers = entityFrom.getNbUsedUsers(con, false);
	 		// Capacity minus created users: with 100 slots and 60 created, maxFrees is 40.
	 		int maxFrees = nbUsers - nbCreatedUsers;
	 		mv.addObject("readers", READER.toNameIds());
	 		mv.addObject("nbMaxUsers", nbUsers);
	 		mv.addObject("nbUsedUsers", nbUsedUsers);
	 		mv.addObject("nbCreatedUsers", nbCreatedUsers);
	 		mv.addObject("maxFrees", maxFrees);
	 		// New users are allowed while used users stay below capacity, so with 100 slots and
	 		// 100 used the option is off.
	 		mv.addObject("enableNewUser", nbUsedUsers < nbUsers);
			// Columns are resolved for the logged user after the entity id is set and before the
			// short-name JSON list is read from bnCols.
			bnCols.getColumns(loggedUser);
	        JSArray<JsonUserColumn> jsCols = bnCols.getJsonListWithShortNames();
			jsCols.forEach(jsCol -> jsCol.setTitleAdaptToCell());
	 		mv.addObject("cols", jsCols);
	 		mv.addObject("orderBy", bnCols.getOrderBy());
	 		// the parc refuses the access population outside multi-entity mode
	 		mv.addObject("multiEntity", G.isModeMultiEntity());
	 		// An empty column set is passed to the category query.
	 		mv.addObject("categs", new JSArray<Category>(Category.getCategories(con, loggedUser.getCurEntityId(), EnumSet.noneOf(Category.COLUMN.class))) );
			if( G.O.isBeelockEnabled(loggedUser.getCurEntityId()) ) {
				mv.addObject("beelockCategs", new JSArray<>(BeelockCateg.get(con)) );
			}
			else if( G.O.getDisclosableUserFields(loggedUser.getCurEntityId()).contains(RsUser.COLUMN.BeeLockCategID) ) {
				mv.addObject("beelockCategs", new ArrayList<>() );
			}
	 		return mv;
		} finally {
			if( con != null )
				con.release();
		}
	}
	
	@GetMapping(path = "/listusers/column/ids", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	@ResponseBody Map getSelectedColumnIds( @SessionAttribute LoggedUser loggedUser, @SessionAttribute UsersColumns bnCols ) throws SQLException, MeldavexException {
		return Mustache.toMap(bnCols.getColumns(loggedUser));
	}

}
