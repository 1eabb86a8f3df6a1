/*
 * An application exception carrying an optional HTTP status; only the (String, HttpStatus)
 * constructor sets it, and the others leave it null.
 */
package be.meldavex.dbw6000.utils;

import org.springframework.http.HttpStatus;

/**
 * Checked exception of the application; it may carry the HTTP status a REST handler answers with.
 */
public class MeldavexException extends Exception {

    private static final long serialVersionUID = 1L;
    private final HttpStatus httpCode;

    public MeldavexException(String message) {
        // The cast selects the (String, HttpStatus) constructor; a bare null would be ambiguous
        // with (String, Throwable) and would not compile.
        this(message, (HttpStatus) null);
    }

    public MeldavexException(String message, HttpStatus httpCode) {
        super(message);
        this.httpCode = httpCode;
    }

    public MeldavexException(String message, Throwable cause) {
        super(message, cause);
        this.httpCode = null;
    }

    public MeldavexException(Throwable cause) {
        super(cause);
        this.httpCode = null;
    }

    /**
     * @return the HTTP status to answer with, or null for the default (500)
     */
    public HttpStatus getHttpCode() {
        return httpCode;
    }
}
