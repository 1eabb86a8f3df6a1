/*
 * Renders the free fields page from the logged user alone; a missing loggedUser session attribute
 * raises a binding error, which ExceptionsHandler turns into a return to the home page.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.utils.MeldavexException;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class FreeFields {
	@GetMapping("/freefields.html")
	ModelAndView getFreeFields( HttpSession session, @SessionAttribute LoggedUser loggedUser, HttpServletRequest request)
			 throws SQLException, MeldavexException {
		return new ModelAndView("freefields.html", loggedUser);
	}
}
