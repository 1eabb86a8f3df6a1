/*
 * Holds two values in final fields, with equality and hashing by component value and a bracketed
 * text form such as "[a,b]".
 */
package be.meldavex.utils.data;

import be.meldavex.utils.Helper;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public final A o1;
    public final B o2;

    public Pair(A o1, B o2) {
        this.o1 = o1;
        this.o2 = o2;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any Pair can match whatever its type arguments; each component is compared through
        // Helper.equals.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> op = (Pair<?, ?>)o;
        return Helper.equals(this.o1, op.o1) && Helper.equals(this.o2, op.o2);
    }

    @Override
    public int hashCode() {
        int hash = -2128831035;
        // Null components are skipped instead of folded in, so Pair(null, x) and Pair(x, null)
        // hash alike.
        if (this.o1 != null) hash = Helper.combine(hash, this.o1.hashCode());
        if (this.o2 != null) hash = Helper.combine(hash, this.o2.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder().append('[').append(o1).append(',').append(o2).append(']').toString();
    }
    
}
