/*
 * Pair ordered first by its first value and, only on a tie, by its second value, so lists of pairs
 * can be sorted by both keys.
 */
package com.zenmelin.common;

import android.support.annotation.NonNull;

public class Pair<F extends Comparable<? super F>, S extends Comparable<? super S>> extends android.util.Pair<F,S> implements Comparable<Pair<F, S>> {
    public Pair(F f, S s) {
        super(f, s);
    }

    @Override
    public int compareTo(@NonNull Pair<F, S> o) {
        int c = first.compareTo(o.first);
        if (c == 0)
            return second.compareTo(o.second);
        return c;
    }
}
