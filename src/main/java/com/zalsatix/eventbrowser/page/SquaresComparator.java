package com.zalsatix.eventbrowser.page;

import com.zalsatix.model.Square;

import java.util.Comparator;

/**
 * Order of the squares on a page: squares marked to be ordered first come before the others;
 * otherwise the page's order is kept (the sort is stable).
 */
public class SquaresComparator implements Comparator<Square> {

    @Override
    public int compare(Square lhs, Square rhs) {
        // Arguments are swapped so true sorts before false; equal flags compare as 0, which keeps
        // the page's order.
        return Boolean.compare(rhs.isOrderFirst(), lhs.isOrderFirst());
    }
}
