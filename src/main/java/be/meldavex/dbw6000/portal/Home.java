/*
 * Handles the portal login. GET renders the empty form. POST decodes sB64 into an Operator and
 * rejects unknown credentials and disabled operators, then builds the LoggedUser and rejects it if
 * it has no current entity. Only a fully accepted login is registered with G, gets a fresh session
 * holding "loggedUser" and "bnCols", and is redirected to the users list. Every rejection
 * re-renders home.html with an error text.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.Operator;
import be.meldavex.dbw6000.app.Password;
import be.meldavex.dbw6000.beans.UsersColumns;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.TR;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Login page. The form posts "login+++password", URL-encoded then encoded with the alphabet of
 * Password.Base64, in the parameter sB64.
 */
@Controller
public class Home {

	@Autowired G g;

	@GetMapping("/home.html")
	ModelAndView getHome() {
		return new ModelAndView("home.html");
	}

	@PostMapping("/home.html")
	ModelAndView postHome(HttpServletRequest request, @RequestParam(required = false) String sB64)
			throws MeldavexException, UnsupportedEncodingException, SQLException {
		Operator operator;
		try {
			// With required = false, a missing parameter reaches getUser as null instead of Spring
			// rejecting the request.
			operator = Password.getUser(sB64);
		} catch (IllegalArgumentException e) {
			// the decoded text is not a valid URL-encoded string
			operator = null;
		}
		if( operator == null )
			return loginFailed(TR.Invalid_Login_or_Password);
		// A disabled operator has no web right; no LoggedUser is built, so no login event is stored
		if( !operator.isEnabled() )
			return loginFailed(TR.Access_operator_disabled);

		// The constructor selects the current entity, which stores the login event
		LoggedUser loggedUser = new LoggedUser(operator);
		if( loggedUser.getCurEntity() == null ) {
			LogManager.getLogger(this.getClass()).warn("Operator " + operator.getName() + " has no entity");
			return loginFailed(TR.Access_operator_disabled);
		}
		// Registered only after the entity check, so a rejected login leaves no listener in G.
		g.addPropertyChangeListener(loggedUser, EnumSet.of(G.MSG.ENTITY_ADDED, G.MSG.ENTITY_DELETED));

		// a new session at each login
		HttpSession session = request.getSession(false);
		if( session != null )
			session.invalidate();
		session = request.getSession(true);
		session.setAttribute("loggedUser", loggedUser);
		session.setAttribute("bnCols", new UsersColumns(loggedUser));
		return new ModelAndView("redirect:listusers.html");
	}

	private ModelAndView loginFailed(TR message) {
		// Language() is English, so the error text is always English.
		ModelAndView mv = new ModelAndView("home.html");
		mv.addObject("error", new Language().tr(message));
		return mv;
	}
}
