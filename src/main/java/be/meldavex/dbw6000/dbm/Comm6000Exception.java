/*
 * Carries a failure of the DBM6000 link with an optional HTTP status and an optional translation
 * key. getLocalizedMessage translates the key for the operator and otherwise falls back to the
 * plain message.
 */
package be.meldavex.dbw6000.dbm;

import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.TR;

/**
 * Failure to talk to the DBM6000 server: not connected, not reachable, or an HTTP error answer.
 * The HTTP code is 0 when the server gave no HTTP answer.
 */
public class Comm6000Exception extends Exception {

    private static final long serialVersionUID = 1L;
    private final int httpCode;
    private final TR tr;

    public Comm6000Exception(String message) {
        this(0, message);
    }

    public Comm6000Exception(int httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
        this.tr = null;
    }

    /**
     * The message is the text key; getLocalizedMessage() translates it.
     */
    public Comm6000Exception(TR tr) {
        // The key's name becomes the plain message, so getMessage and logs show it untranslated.
        super(tr.name());
        this.httpCode = 0;
        this.tr = tr;
    }

    public Comm6000Exception(Throwable cause) {
        super(cause);
        this.httpCode = 0;
        this.tr = null;
    }

    /**
     * @return the HTTP status the DBM6000 server answered with, or 0 if there was no answer
     */
    public int getHttpCode() {
        return httpCode;
    }

    @Override
    public String getLocalizedMessage() {
        // Only the TR constructor sets tr; the other constructors return the given message or, for
        // a cause, the text Throwable derives from it.
        return tr != null ? new Language().tr(tr) : super.getLocalizedMessage();
    }
}
