/*
 * Unchecked, so it propagates without throws clauses; its message is the type's name, e.g.
 * "CROSS_ENTITY", and getType gives the enum to handlers.
 */
package be.meldavex.dbw6000.utils;

/**
 * A request the operator is not allowed to make: missing rights, or data of another entity.
 */
public class SecurityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum TYPE {
        RIGHTS, CROSS_ENTITY
    }

    private final TYPE type;

    public SecurityException(TYPE type) {
        super(type.name());
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }
}
