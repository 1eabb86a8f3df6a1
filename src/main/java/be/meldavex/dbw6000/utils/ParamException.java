/*
 * A MeldavexException for a rejected parameter that keeps the name, value and comment apart for
 * callers, while the message joins them.
 */
package be.meldavex.dbw6000.utils;

/**
 * A wrong parameter: its name, the value given and a comment.
 */
public class ParamException extends MeldavexException {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final String value;
    private final String comment;

    public ParamException(String name) {
        this(name, "", "");
    }

    public ParamException(String name, String value) {
        this(name, value, "");
    }

    public ParamException(String name, String value, String comment) {
        // Only the ends are trimmed: ("UserNb") gives "UserNb", but ("UserNb", "", "too long")
        // gives "UserNb  too long" with two spaces.
        super((name + " " + value + " " + comment).trim());
        this.name = name;
        this.value = value;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getComment() {
        return comment;
    }
}
