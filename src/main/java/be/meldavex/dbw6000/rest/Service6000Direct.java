/*
 * Forwards the request path and query string to Server6000 and returns its result as plain text,
 * only for a session user with the MANAGER right checked against entity 0. Without a logged user
 * it answers 401 with a null body, and without the right 403.
 */
package be.meldavex.dbw6000.rest;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.dbm.Server6000;
import be.meldavex.dbw6000.utils.Connection;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Service6000Direct extends AbstractRestController {

	@Autowired
	Server6000 server6000;

	Object get6000ws(HttpServletResponse response, HttpServletRequest request) throws SQLException, Comm6000Exception {
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/plain");
		final LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
		if (loggedUser == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); // 401
			return null;
		} else if (!loggedUser.checkRight(0, RIGHT.MANAGER)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403
			return null;
		}

		Connection con = null;
		try {
			// Drops the first five characters of the URI and keeps any query string. For example,
			// "/abcd/x/y" with "a=1" becomes "x/y?a=1".
			String fw = request.getRequestURI().substring(5);
			if (request.getQueryString() != null)
				fw += '?' + request.getQueryString();
			return server6000.httpGetRequest(fw, Object.class);
		} finally {
			if (con != null)
				con.release();
		}
	}
}
