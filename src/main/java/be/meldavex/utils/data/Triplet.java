/*
 * Works like Pair but with three values: final fields, equality and hashing by component value,
 * and a bracketed text form such as "[a,b,c]".
 */
package be.meldavex.utils.data;

import be.meldavex.utils.Helper;

import java.io.Serializable;

public class Triplet<A, B, C> implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public final A o1;
    public final B o2;
    public final C o3;

    public Triplet(A o1, B o2, C o3) {
        this.o1 = o1;
        this.o2 = o2;
        this.o3 = o3;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any Triplet can match whatever its type arguments; each of the three components goes
        // through Helper.equals.
        if (!(o instanceof Triplet)) return false;
        Triplet<?, ?, ?> op = (Triplet<?, ?, ?>)o;
        return Helper.equals(this.o1, op.o1) && Helper.equals(this.o2, op.o2) && Helper.equals(this.o3, op.o3);
    }

    @Override
    public int hashCode() {
        int hash = -2128831035;
        // Null components are skipped, so moving a single non-null value between positions leaves
        // the hash unchanged.
        if (this.o1 != null) hash = Helper.combine(hash, this.o1.hashCode());
        if (this.o2 != null) hash = Helper.combine(hash, this.o2.hashCode());
        if (this.o3 != null) hash = Helper.combine(hash, this.o3.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        // Null components print as "null".
        return new StringBuilder().append('[').append(o1).append(',').append(o2).append(',').append(o3).append(']').toString();
    }
    
}
