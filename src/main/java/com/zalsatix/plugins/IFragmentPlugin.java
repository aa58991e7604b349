package com.zalsatix.plugins;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliFragment;

/**
 * A piece of behaviour and UI that an IliFragment carries along its lifecycle. The fragment calls
 * each hook of its plugins from the matching point of its own lifecycle.
 */
public interface IFragmentPlugin {

    /**
     * Called when the plugin is added to the fragment. Throws when the node's model is not one the
     * plugin supports.
     */
    void onAddPlugin(IliFragment iliFragment, Node node) throws Exception;

    /**
     * Counterpart of onAddPlugin, called when the plugin is taken off the fragment.
     */
    void onRemovePlugin(IliFragment iliFragment);

    /**
     * Called when the plugin is added to a fragment whose view already exists.
     */
    void onInjectPlugin(IliFragment iliFragment, int position);

    /**
     * Called while the fragment builds its view, with the root view the plugin works in.
     */
    void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View rootView, Bundle savedInstanceState);

    /**
     * Like onCreateView, with the position among its siblings at which the plugin puts its view;
     * -1 appends it.
     */
    void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState);

    /**
     * These hooks follow the fragment's own onResume, onPause, onStop and onDestroy.
     */
    void onResume(IliFragment iliFragment);

    void onPause(IliFragment iliFragment);

    void onStop(IliFragment iliFragment);

    void onDestroy(IliFragment iliFragment);
}
