/*
 * Builds an operator message with a level through two constructors: one for general alerts and one
 * for errors tied to a user column. Only data can change after construction.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.user.RsUser;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A message for the operator, with its level. REST handlers return it as JSON and the session
 * keeps the ones to show on the next page. Optional parts (data, column) are left out of the JSON
 * when unset.
 */
public class AlertMessage {

    public enum TYPE {
        SUCCESS, WARNING, ERROR
    }

    private final String message;
    private final TYPE type;
    private final RsUser.COLUMN column;
    private Object data;

    public AlertMessage(String message, TYPE type) {
        this.message = message;
        this.type = type;
        // A general alert has no column, so the null getColumn leaves "column" out of the JSON.
        this.column = null;
    }

    /**
     * An error on one user field, e.g. a value in a bad format. The column tells the client which
     * input to mark.
     */
    public AlertMessage(RsUser.COLUMN column, String message) {
        this.message = message;
        // A message tied to a column is always an error.
        this.type = TYPE.ERROR;
        this.column = column;
    }

    public String getMessage() {
        return message;
    }

    public TYPE getType() {
        return type;
    }

    /**
     * NON_NULL on the getter drops "column" when it is null, while message and type are always
     * written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public RsUser.COLUMN getColumn() {
        return column;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Object getData() {
        return data;
    }

    /**
     * Attaches the saved object, so the client can refresh it without reading it again.
     *
     * @return this message
     */
    public AlertMessage setData(Object data) {
        // Returning this lets a handler write new AlertMessage(...).setData(saved) in one
        // expression.
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        // Gives text such as "WARNING: " followed by the message.
        return type + ": " + message;
    }
}
