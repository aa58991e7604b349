package com.zalsatix.eventbrowser.tiledetail;

/**
 * Receives the path of the image picked for a tile, once the activity gets the picker's result.
 */
public interface TileOnActivityResult {

    /**
     * Called with the picked image's path for the registered tile.
     */
    void onActivityResult(String path);
}
