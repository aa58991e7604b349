package com.zalsatix.eventbrowser.splash;

/**
 * Told by IliApplication.loadTree when a freshly fetched tree has been stored as the cache tree.
 */
public interface TreeLoaded {

    /**
     * Runs after the new tree is stored, so the cache tree is already the new one.
     */
    void onTreeLoaded();
}
