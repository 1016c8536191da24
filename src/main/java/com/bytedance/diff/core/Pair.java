/*
 * An immutable pair of two references, either of which may be null, with equality and hashing
 * based on both values.
 */
package com.bytedance.diff.core;

public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // With first null and second hashing to 5, result = 31 + 0 = 31, and the method returns 31
        // * 31 + 5 = 966.
        int result = prime + ((first == null) ? 0 : first.hashCode());
        return prime * result + ((second == null) ? 0 : second.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires an exact class match. Type arguments are erased, so a Pair<String,Integer> and
        // a Pair<Object,Object> holding equal values compare equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        Pair other = (Pair) obj;
        if (first == null) {
            if (other.first != null) {
                return false;
            }
        } else if (!first.equals(other.first)) {
            return false;
        }

        if (second == null) {
            if (other.second != null) {
                return false;
            }
        } else if (!second.equals(other.second)) {
            return false;
        }

        return true;
    }
}
