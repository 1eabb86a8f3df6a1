/*
 * Serves two pages. The door list is filled with the doors of the session's current entity, read
 * through a connection taken under the user's name. The door programs page receives only the
 * logged user. The connection is released in finally whether the query succeeds or throws.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.data.Door;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.portal.mustache.JSArray;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class ListDoors {
	@GetMapping("/listdoors.html")
	ModelAndView getListDoors( HttpSession session, @SessionAttribute LoggedUser loggedUser, HttpServletRequest request)
			throws SQLException, MeldavexException {
		ModelAndView mv = new ModelAndView("listdoors.html", loggedUser);
		Connection con = null;
		try {
			con = G.getDB6000().getConnection(loggedUser.getName());
			// The entity id is read at request time, so after an entity switch the next load lists
			// that entity's doors.
			List<Door> doors = Door.getDoors(con, loggedUser.getCurEntityId());
			mv.addObject("doors", new JSArray<Door>(doors) );
			return mv;
		} finally {
			if( con != null )
				con.release();
		}
	}

	@GetMapping("/listdoorprogs.html")
	ModelAndView getListDoorProgs( HttpSession session, @SessionAttribute LoggedUser loggedUser, HttpServletRequest request)
			 throws SQLException, MeldavexException {
		return new ModelAndView("listdoorprogs.html", loggedUser);
	}
}
