package com.zalsatix.eventbrowser.page;

import com.zalsatix.datastructure.Node;
import com.zalsatix.model.Page;

/**
 * Creates the comparator that orders a page's squares. A page may give its own through
 * {@link Page#getSquaresComparatorOverride()}.
 */
public class SquaresComparatorFactory {

    public SquaresComparator create(Node node, Page page) {
        SquaresComparator override = page.getSquaresComparatorOverride();
        // A page's own comparator, when set, replaces the default flag-first order.
        if (override != null) {
            return override;
        }
        return new SquaresComparator();
    }
}
