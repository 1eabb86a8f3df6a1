/*
 * Handles the servlet container's /error dispatch and serves the 404 page. JSON requests get the
 * JSON alert template. A 404 on an .html path redirects to /error/404.html, which renders with
 * status 404, while other 404s return no view. All remaining errors render the generic page with
 * the status code and an html-base derived from the request URL.
 */
package be.meldavex.dbw6000.portal;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class Error implements ErrorController {

	@RequestMapping("/error")
	public ModelAndView errorHandler(HttpServletRequest req) {
		Object statusCode = req.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
		Object uriOrg = req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
		if( uriOrg != null ) {
			//log only errors of forwarded requests
			LogManager.getLogger().error("Error "+statusCode+" at "+req.getMethod()+" "+uriOrg);
		}
		// This template ModelAndView is returned where Spring's ModelAndView is declared, so it is
		// a subtype of it; Spring's own type is used only for the redirect.
		be.meldavex.dbw6000.portal.mustache.ModelAndView mav;
		if( req.getHeader("Content-Type") != null && req.getHeader("Content-Type").contains("application/json") ) {
			mav = new be.meldavex.dbw6000.portal.mustache.ModelAndView("error/alert-json.html", null);
		}
		else {
			if( "404".equals(String.valueOf(statusCode)) ) {
				String uri = (String) req.getAttribute(RequestDispatcher.ERROR_REQUEST_URI);
				if( uri != null && uri.contains(".html") ) {
					//we redirect to a nicer 404 error page (only when trying to access a page, not an image or a data service)
					return new ModelAndView("redirect:/error/404.html");
				}
				return null;
			}
			//use a generic error page
			mav = new be.meldavex.dbw6000.portal.mustache.ModelAndView("/error/other.html", null);
			if( req.getRequestURL()!= null ) {
				String contextpath = req.getContextPath();
				if( contextpath != null ) {
					int posCtx = contextpath.isEmpty() ? req.getRequestURL().indexOf("/", "https://".length()) : req.getRequestURL().indexOf(contextpath, "https://".length() );
					if( posCtx > 0 ) {
						String base = req.getRequestURL().substring(0, posCtx+contextpath.length())+"/error/other.html";
						mav.addObject("html-base", base);
					}
				}
			}
		}
		// code stays null when the dispatch carried no status attribute.
		mav.addObject("code", statusCode == null ? null : statusCode.toString());
		return mav;
	}

	@RequestMapping("error/404.html")
	public be.meldavex.dbw6000.portal.mustache.ModelAndView error404(HttpServletRequest req, HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		return new be.meldavex.dbw6000.portal.mustache.ModelAndView("error/404.html", null);
	}

	public String getErrorPath() {
		return "error";
	}
}
