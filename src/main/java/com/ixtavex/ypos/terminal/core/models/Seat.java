/*
 * Gives each seat a number and a display color drawn from a fixed ten-entry table. Seats sort by
 * ascending number through SEAT_COMPARATOR.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.Comparator;

public class Seat {
    public static final Comparator<Seat> SEAT_COMPARATOR = new Comparator<Seat>() {
        @Override
        public int compare(Seat o1, Seat o2) {
            return o1.number - o2.number;
        }
    };
    private static int[] colors;
    public int number = 1;
    public int color;

    public Seat(int number) {
        this.number = number;
        this.color = getNextColor(number);
    }

    /**
     * The table is created lazily on first use and shared by all seats. Numbers from 1 upward map
     * to indexes (number - 1) mod 10, so seat 11 gets the same color as seat 1.
     */
    private static int getNextColor(int number) {
        number--;
        if (colors == null) {
            colors = new int[10];
            colors[0] = -12846;
            colors[1] = -1982745;
            colors[2] = -3814679;
            colors[3] = -4987396;
            colors[4] = -5054501;
            colors[5] = -2298424;
            colors[6] = -1596;
            colors[7] = -8014;
            colors[8] = -13124;
            colors[9] = -2634552;
        }
        return colors[number % colors.length];
    }
}
