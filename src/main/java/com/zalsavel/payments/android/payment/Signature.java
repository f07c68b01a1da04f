/*
 * Holds a signature as a list of strokes, where each stroke is a list of points stored as triples
 * of two Integers and a Long. The constructor keeps the caller's list itself rather than a copy.
 */
package com.zalsavel.payments.android.payment;

import java.util.List;

import kotlin.Triple;

public final class Signature {
    private final List<List<Triple<Integer, Integer, Long>>> points;

    public final List<List<Triple<Integer, Integer, Long>>> getPoints() {
        return this.points;
    }

    public Signature(List<? extends List<Triple<Integer, Integer, Long>>> points) {
        this.points = (List<List<Triple<Integer, Integer, Long>>>) (List) points;
    }
}
