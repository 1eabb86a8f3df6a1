/*
 * Turns exceptions thrown by the REST controllers that extend this class into JSON AlertMessage
 * bodies, each with its own HTTP status. Spring picks the handler whose exception type is closest
 * to the thrown one, so the catch-all Exception handler at the end only gets exceptions that no
 * other handler here matches. Status comes either from @ResponseStatus or from writing it to the
 * response directly. That second way lets a MeldavexException carry its own code.
 */
package be.meldavex.dbw6000.rest;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.dbm.Comm6000Exception;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.TR;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/**
 * Base class holding the shared Spring exception handlers.
 */
@RestController
public abstract class AbstractRestController {
    @Autowired
    G g;

    /**
     * A request parameter that cannot be converted to its declared type gives 400. The log and the
     * message both name the offending parameter.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    public Object MethodArgumentTypeMismatchHandler(final HttpServletRequest req, final MethodArgumentTypeMismatchException e) {
        LogManager.getLogger(this.getClass()).error(req.getRequestURL() + " parameter :" + e.getName());
        return new AlertMessage(e.getName() + " : " + e.getMessage(), AlertMessage.TYPE.ERROR);
    }

    @ExceptionHandler(ServletRequestBindingException.class)
    @ResponseStatus(value = HttpStatus.UNAUTHORIZED)
    AlertMessage notLoggedIN(HttpServletRequest req, HttpServletResponse response, ServletRequestBindingException e) {
        // getSession(false) does not create a session. If loggedUser is still present, the failure
        // had another cause and its own message is returned as an error. Otherwise the session is
        // treated as expired and a translated warning is returned, still with 401.
        if (req.getSession(false) != null && req.getSession(false).getAttribute("loggedUser") != null) {
            return new AlertMessage(e.getMessage(), AlertMessage.TYPE.ERROR);
        } else
            return new AlertMessage(new Language().tr(TR.Your_session_expired), AlertMessage.TYPE.WARNING);
    }

    /**
     * The status is written directly, as 500. The body carries the exception's localized message.
     */
    @ExceptionHandler(Comm6000Exception.class)
    public AlertMessage handleComm6000Exception(Comm6000Exception ex, HttpServletResponse response) throws IOException {
        response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        return new AlertMessage(ex.getLocalizedMessage(), AlertMessage.TYPE.ERROR);
    }

    /**
     * Uses the status carried by the exception when there is one, else 500. For example, the
     * rights checks in ListUsersAjax throw with FORBIDDEN, so they reach the client as 403.
     */
    @ExceptionHandler(MeldavexException.class)
    public AlertMessage defaultMeldavexErrorHandler(HttpServletRequest req, HttpServletResponse response, MeldavexException e) {
        LogManager.getLogger(this.getClass()).error(req.getRequestURL());
        if (e.getHttpCode() != null) {
            response.setStatus(e.getHttpCode().value());
        } else {
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
        return new AlertMessage(e.getMessage(), AlertMessage.TYPE.ERROR);
    }

    /**
     * Handles this package's own SecurityException, not java.lang's, as 403. The response carries
     * only a generic translated text. The details go to the log, including the user's name, rights
     * and current entity when the session has a logged user.
     */
    @ExceptionHandler(be.meldavex.dbw6000.utils.SecurityException.class)
    @ResponseStatus(value = HttpStatus.FORBIDDEN)
    public AlertMessage securityErrorHandler(final HttpServletRequest req, final Exception e) {
        Logger logger = LogManager.getLogger(this.getClass());
        logger.error("Security error on " + req.getMethod() + " " + req.getRequestURL());
        LoggedUser loggedUser = LoggedUser.get(req.getSession(false));
        if (loggedUser != null) {
            logger.error("Security error by " + loggedUser.getName() + " as " + loggedUser.getRights() + " in " + loggedUser.getCurEntity());
        }
        return new AlertMessage(new Language().tr(TR.Warning_incorrect_request_parameter), AlertMessage.TYPE.ERROR);
    }

    /**
     * Catch-all for anything not matched above, answered as 500 with the exception message. The
     * content type is forced to JSON.
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    /* default error is 500 */
    public AlertMessage defaultErrorHandler(HttpServletRequest req, HttpServletResponse response, Exception e) {
        response.setContentType("application/json");
        LogManager.getLogger(this.getClass()).error(req.getRequestURL());
        return new AlertMessage(e.getMessage(), AlertMessage.TYPE.ERROR);
    }
}
