/*
 * Wraps Spring's ModelAndView for the Mustache templates. Every constructor normalizes the view
 * name through templateName. The two-argument constructor fills the shared page objects only for
 * pages that are actually rendered.
 */
package be.meldavex.dbw6000.portal.mustache;

import be.meldavex.dbw6000.app.LoggedUser;

import org.springframework.lang.Nullable;

/**
 * A Mustache view of the portal. Given the logged user, the model gets what every page shows:
 * "loggedUser", "curEntity" and the operator's pending "alerts" (null when there are none).
 */
public class ModelAndView extends org.springframework.web.servlet.ModelAndView {

	public ModelAndView(String view) {
		super(templateName(view));
	}

	/**
	 * A redirect or a forward gets no model: the alerts stay pending for the page rendered next.
	 * @param loggedUser may be null (error pages)
	 */
	public ModelAndView(String view, @Nullable LoggedUser loggedUser) {
		this(view);
		if( loggedUser != null && !isRedirectOrForward(view) ) {
			addObject("loggedUser", loggedUser);
			addObject("curEntity", loggedUser.getCurEntity());
			// getAlerts drains them, so each alert is shown once
			addObject("alerts", loggedUser.getAlerts());
		}
	}

	/**
	 * Page (relative URL) to load when the operator selects another entity.
	 */
	public void setOnChangeEntity(String url) {
		addObject("onChangeEntity", url);
	}

	static boolean isRedirectOrForward(String view) {
		// A null view is not a redirect or forward, so it is treated as a page name.
		return view != null && (view.startsWith("redirect:") || view.startsWith("forward:"));
	}

	/**
	 * Templates are named from the templates folder: a leading '/' ("/error/other.html") would
	 * give a double slash after the prefix, which a packaged jar does not resolve.
	 */
	static String templateName(String view) {
		// "/error/other.html" becomes "error/other.html", while "redirect:/listusers.html" and a
		// null view are returned unchanged.
		if( view != null && !isRedirectOrForward(view) && view.startsWith("/") )
			return view.substring(1);
		return view;
	}
}
