package com.zalsatix.network;

/**
 * Queue priority; a later constant is served first.
 */
public enum NetworkPriorityTypes {
    /**
     * Declaration order is the ranking, so IMMEDIATE must stay after NORMAL.
     */
    NORMAL, IMMEDIATE
}
