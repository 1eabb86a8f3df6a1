/*
 * Renders the event list page with a model holding only the logged user.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class ListEvents {
	@GetMapping("/listevents.html")
	ModelAndView getListEvents( @SessionAttribute LoggedUser loggedUser, HttpServletRequest request) throws SQLException, MeldavexException {
		Connection con = null;
		try {
			// The connection is taken under the user's name and released in finally; if
			// getConnection throws, con stays null and nothing is released.
			con = G.getDB6000().getConnection(loggedUser.getName());
			return new ModelAndView("listevents.html", loggedUser);
		} finally {
			if( con != null )
				con.release();
		}
	}
}
