/*
 * Maps exceptions thrown by the portal controllers to error responses. Each handler picks an HTTP
 * status and a message, then dispatchError puts that message into the generic error template
 * together with an html-base URL. Messages that should hide internals are wrapped in UIMessage
 * with a stripped stack. When debug logging is on, several handlers pass the original exception
 * instead, so its own message reaches the page.
 */
package be.meldavex.dbw6000.portal;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.portal.mustache.ModelAndView;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.ParamException;
import be.meldavex.dbw6000.utils.TR;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * Always returns a ModelAndView that will then be merged with the error template.
 */
@ControllerAdvice(basePackages = "be.meldavex.dbw6000.portal")
class ExceptionsHandler {

	static final String DEFAULT_ERROR_VIEW = "/error/other.html";
	private final Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * Exception used only to carry text to the error page; toString gives the bare message without
	 * the class name.
	 */
	static class UIMessage extends Exception {

		public UIMessage(String message) {
			super(message);
		}

		/**
		 * clean drops the whole stack trace; clean(n) keeps at most the first n frames and leaves
		 * shorter stacks untouched.
		 */
		public UIMessage clean() {
			this.setStackTrace(new StackTraceElement[0]);
			return this;
		}

		public UIMessage clean(int stackSize) {
			if (this.getStackTrace().length > stackSize)
				this.setStackTrace(Arrays.copyOf(this.getStackTrace(), stackSize));
			return this;
		}

		public String toString() {
			return this.getMessage();
		}
	}
	
	@ExceptionHandler(HttpRequestMethodNotSupportedException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public ModelAndView badRequestHandler(HttpServletRequest req, HttpRequestMethodNotSupportedException e) {
		// An unsupported HTTP method is answered with 400, showing Spring's own message.
		return dispatchError(req, new UIMessage(e.getMessage()).clean(1));
	}

	@ExceptionHandler({ MethodArgumentTypeMismatchException.class, MissingServletRequestParameterException.class })
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public ModelAndView badParameterHandler(HttpServletRequest req, Exception e) {
		// In debug mode the original message goes to the page without being logged; otherwise it
		// is logged with its stack and the page gets the generic text.
		if (logger.isDebugEnabled())
			return dispatchError(req, e);
		logger.error(e.getMessage(), e);
		return dispatchError(req, new UIMessage("Oooooops, an error occured!").clean());
	}

	@ExceptionHandler(MaxUploadSizeExceededException.class)
	@ResponseStatus(HttpStatus.PAYLOAD_TOO_LARGE)
	public ModelAndView fileToBig(HttpServletRequest req, MaxUploadSizeExceededException e) {
		// Walks the cause chain to the innermost exception, stopping at a cause that points to
		// itself, so the page shows the root message instead of the wrapper's.
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		return dispatchError(req, new UIMessage(root.getMessage()).clean());
	}

	@ExceptionHandler(ServletRequestBindingException.class)
	public org.springframework.web.servlet.ModelAndView notLoggedIN(HttpServletRequest req, ServletRequestBindingException e) throws IOException {
		// Spring picks the most specific handler, so missing request parameters go to
		// badParameterHandler and this one sees the other binding errors, such as a missing
		// @SessionAttribute. If the session holds a loggedUser the error is logged and shown; if
		// not, the request goes back to the home page.
		if( req.getSession(false) != null && req.getSession(false).getAttribute("loggedUser") != null ) {
			logger.error(e.getMessage(), e);
			return dispatchError(req, new UIMessage("Oooooops, an error occured!").clean());
		}
		logger.debug(req.getRequestURL()+" "+e.getMessage() + " -> back to home page");
		//not logged in: POST requests and nested paths are redirected, others are forwarded to the home page
		if( req.getMethod().equals("POST") || req.getServletPath().lastIndexOf('/')> 0 )
			return new org.springframework.web.servlet.ModelAndView("redirect:/home.html");
		return new org.springframework.web.servlet.ModelAndView("forward:/home.html");
	}

	
	@ExceptionHandler(Comm6000Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public ModelAndView comm6000ExceptionHandler(HttpServletRequest req, Exception e) {
		// Debug mode sends the communication error's own message to the page unlogged; otherwise
		// it is logged and replaced by the generic text.
		if (logger.isDebugEnabled())	
			return dispatchError(req, e);
		logger.error(e.getMessage(), e);
		// we want to mask normally stack trace (no code info on client)
		return dispatchError(req, new UIMessage("Oooooops, an error occured!").clean());
	}

	@ExceptionHandler(be.meldavex.dbw6000.utils.SecurityException.class)
	@ResponseStatus(HttpStatus.FORBIDDEN)
	public ModelAndView securityErrorHandler(HttpServletRequest req, Exception e) {
		// getSession(false) does not create a session. The log names the user, rights and current
		// entity, while the page gets only a translated warning.
		LoggedUser loggedUser = LoggedUser.get(req.getSession(false));
		//a bit verbose to investigate immediately the fact that someone try to use inappropriate buttons or is hacking
		if( loggedUser != null )
			logger.error("Security error by "+loggedUser.getName()+" as "+loggedUser.getRights()+" in "+loggedUser.getCurEntity());
		return dispatchError(req, new UIMessage(new Language().tr(TR.Warning_incorrect_request_parameter)).clean());
	}

	@ExceptionHandler(ParamException.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ModelAndView paramErrorHandler(HttpServletRequest req, ParamException e) {
        // The page text joins the translated parameter name, the raw value and the comment with
        // spaces: name X, value 5, comment out of range gives tr(X) 5 out of range.
        return dispatchError(req, new UIMessage(new Language().tr(e.getName()) + " " + e.getValue() + " " + e.getComment()).clean());
	}

    @ExceptionHandler(MeldavexException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ModelAndView readableErrorHandler(HttpServletRequest req, MeldavexException e) {
    	// The MeldavexException message is shown to the client as-is; its stack is only logged.
    	logger.error(e.getMessage(), e);
        return dispatchError(req, e);
    }

	/**
	 * Catches any exception no more specific handler above takes. It is logged in both branches,
	 * and only in debug mode does its own message reach the page.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public ModelAndView defaultErrorHandler(HttpServletRequest req, Exception e) {
		if (logger.isDebugEnabled()) {
			logger.error(e.getMessage(), e);
			return dispatchError(req, e);
		}
		logger.error(e.getMessage(), e);
		// we want to mask normally stack trace (no code info on client)
		return dispatchError(req, new UIMessage("Oooooops, an error occured!").clean());
	}

	/**
	 * Renders the generic template with no logged user and puts only the localized message under
	 * uierror, so stack frames never enter the model. html-base is computed the same way as in the
	 * /error controller. A null request yields the page without html-base and without the log
	 * line.
	 */
	ModelAndView dispatchError(HttpServletRequest req, Exception uierror) {
		ModelAndView mav = new ModelAndView(DEFAULT_ERROR_VIEW, null); 
		mav.addObject("uierror", uierror.getLocalizedMessage());
		if( req != null ) {
			logger.error("Error at "+req.getMethod()+" " + req.getRequestURL());
			if( req.getRequestURL()!= null ) {
				//base of the error page: request URL up to the context path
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
		return mav;
	}
}
