package com.zalsatix.plugins.livestream;

import com.zalsatix.model.LiveStream;

/**
 * Told by LiveStreamFragment about every new LiveStream model: each poll of the server and each
 * switch to another video.
 */
public interface LiveStreamListener {
    /**
     * Called on each poll, whether or not the model changed.
     */
    void onUpdate(LiveStream liveStream);
}
