package com.zalsatix.plugins.livestream;

import com.zalsatix.plugins.BaseFragmentPlugin;

/**
 * Base of the plugins that live in the media controllers of a LiveStreamFragment's video view.
 */
public abstract class LiveStreamBasePlugin extends BaseFragmentPlugin {
}
