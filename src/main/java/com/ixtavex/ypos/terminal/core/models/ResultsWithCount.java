/*
 * Pairs a list of results with an integer count.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.List;

public class ResultsWithCount<T> {
    public  int count;
    public List<T> results;
}
