/*
 * Builds the edit page for one user of the session's current entity, or for a blank new user. A
 * GET request first checks entityId against the current entity. It then picks one of three cases:
 * create (ENROL right plus a new parameter), redirect (no positive usernb), or load through
 * ServiceUser. The resulting JsonUser and its usernb drive the column list, the entity-change URL
 * and the extra lists the template needs: categories, Beelock categories, keypad settings and
 * readers. One connection, taken under the user's name, serves every query and is released on
 * every exit.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.READER;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.data.BeelockCateg;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.SYSTEM_OP;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.json.JsonUser;
import be.meldavex.dbw6000.portal.mustache.JSArray;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.rest.ServiceEntity;
import be.meldavex.dbw6000.rest.ServiceUser;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.user.SingleRsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.NameId;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class EditUser {

	@Autowired
	ServiceUser serviceUser;
	@Autowired
	ServiceEntity serviceEntity;
	
	@GetMapping("/edituser.html")
	ModelAndView getEditUser(@SessionAttribute LoggedUser loggedUser, @RequestParam(required = false, defaultValue="0") int usernb, @RequestParam int entityId, @RequestParam(name="new", required = false) String create, HttpServletRequest request, HttpServletResponse response) throws SQLException, MeldavexException, IOException, Comm6000Exception {
		Entity curEntity = loggedUser.getCurEntity();
		// The page opens only for the entity currently selected in the session: a request for
		// entity 5 while the session is on entity 3 goes back to the list.
		if( curEntity.getId() != entityId ) {
			return new ModelAndView("redirect:listusers.html", loggedUser);
		}
		Connection con = null;
		try {
			con = G.getDB6000().getConnection(loggedUser.getName());
			ModelAndView mv = new ModelAndView("edituser.html", loggedUser);
			
			JsonUser jsuser;
			EnumSet<RsUser.COLUMN> cols = EnumSet.allOf(RsUser.COLUMN.class);
			// Creating needs both the ENROL right and a new parameter. Without ENROL the new
			// parameter is ignored and the usernb checks below decide, so ?entityId=3&new with no
			// usernb redirects.
			if( loggedUser.checkRight(RIGHT.ENROL) && create != null ) {
				// usernb is overwritten with the free number, e.g. 17. That number, not 0, then
				// feeds the column lookup and the entity-change URL below.
				usernb = curEntity.getFirstFreeUserId(con);
				// 0 means the entity has no free user number left. The MeldavexException is turned
				// into the error page by ExceptionsHandler.
				if( usernb == 0 ) {
					throw new MeldavexException("List of users is full");
				}
				//create on the fly to have the same behavior as if created via RS
				RsUser rsUser = new SingleRsUser(con, curEntity.getId(), usernb, cols);
				// The record is built for the free number but its UserNb column is set to 0 before
				// it is wrapped, so the page receives user number 0 rather than 17.
				rsUser.setObject(RsUser.COLUMN.UserNb, 0);
				jsuser = new JsonUser(rsUser, false);
			}
			else if( usernb <= 0 ) {
				return new ModelAndView("redirect:listusers.html", loggedUser);
			}
			
			else {
				// null: the JSON content type getUser sets would be the page's
				jsuser = serviceUser.getUser(null, request, loggedUser, usernb, loggedUser.checkRight(RIGHT.ENROL));
				// A null user also redirects to the list instead of rendering an empty form.
				if( jsuser == null )
					return new ModelAndView("redirect:listusers.html", loggedUser);
			}
			
			mv.addObject("user", jsuser);
			mv.addObject("cols", new JSArray<>(serviceEntity.getListUsersColumns(loggedUser, jsuser.getEntityId(), "bygroup", "labelised", null, "details", usernb, loggedUser.checkRight(RIGHT.ENROL)) ) );
			if( G.getEntity(jsuser.getEntityId()).isVisible() ) {
				//will refresh the page loading this new entity
				mv.setOnChangeEntity("edituser.html?entityId="+entityId+"&usernb="+usernb);
			} else {
				//as user might have his entity a group not visible as others from his group, we have to go back to list of user
				mv.setOnChangeEntity("listusers.html");				
			}
			mv.addObject("categs", new JSArray<Category>(Category.getCategories(con, entityId, null)) );
			// The full Beelock list is sent when Beelock is enabled for this entity. Otherwise a
			// single entry (id 0, name /) is sent when Beelock is public, and the beelockCategs
			// key is absent when neither holds.
			if( G.O.isBeelockEnabled(entityId) )
				mv.addObject("beelockCategs", new JSArray<>(BeelockCateg.get(con)) );
			else if( G.O.isBeelockPublic() ) {
				ArrayList<NameId> putForDisplay = new ArrayList<>(2);
				putForDisplay.add(new NameId(0,"/"));
				mv.addObject("beelockCategs", putForDisplay );
			}
			mv.addObject("keypadPrefix", curEntity.getKeypadPrefix(con) );
			// Minimum keypad code length from the system options, with 0 as the default.
			mv.addObject("keypadMinlen", G.O.getDawInt(SYSTEM_OP.W_MinKpCodeLen, 0) );
			mv.addObject("readers", READER.toNameIds());
			return mv;
		} finally {
			// con stays null if getConnection throws, so only an acquired connection is released,
			// including on the redirects and the full-list exception.
			if( con != null )
				con.release();
		}
	}
}
