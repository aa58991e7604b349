package com.zalsatix.model;

/**
 * Side menu listings that are built as pages; the id is the linkTo of the listing's node.
 */
public enum SideMenuNodeId {
    /**
     * Each string must equal the linkTo of its node, or the listing is not matched.
     */
    FAVORITES("favorites"),
    FOLLOWING("following");

    private String id;

    SideMenuNodeId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
