package com.zalsatix.eventbrowser.tiledetail;

/**
 * An activity that keeps the tile waiting for a picked image, until the tile has it.
 */
public interface TileRegister {

    void register(TileOnActivityResult tileOnActivityResult);

    /**
     * Drops the held tile once it has received its image.
     */
    void unregister();
}
