package com.zalsatix.eventbrowser.page;

import com.zalsatix.datastructure.Node;

/**
 * A fragment that shows one node and can be given another; the page pager reads and refreshes
 * its fragments through this.
 */
public interface IliNodeHelper {

    Node getNode();

    /**
     * Replaces the node the fragment shows.
     */
    void setNode(Node node);
}
