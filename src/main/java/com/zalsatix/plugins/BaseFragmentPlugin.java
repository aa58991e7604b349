/*
 * Gives every IFragmentPlugin hook an empty body, so a subclass that overrides none of them adds
 * nothing to its fragment and each override is independent of the rest.
 */
package com.zalsatix.plugins;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliFragment;

/**
 * IFragmentPlugin whose hooks do nothing, so a plugin only overrides the ones it uses.
 */
public abstract class BaseFragmentPlugin implements IFragmentPlugin {

    /**
     * The throws clause is kept so subclasses can still reject a node; this default accepts every
     * node.
     */
    @Override
    public void onAddPlugin(IliFragment iliFragment, Node node) throws Exception {
    }

    @Override
    public void onRemovePlugin(IliFragment iliFragment) {
    }

    @Override
    public void onInjectPlugin(IliFragment iliFragment, int position) {
    }

    @Override
    public void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View rootView, Bundle savedInstanceState) {
    }

    /**
     * The two onCreateView overloads are both empty and neither calls the other, so a plugin
     * reached through both forms overrides both.
     */
    @Override
    public void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState) {
    }

    @Override
    public void onResume(IliFragment iliFragment) {
    }

    @Override
    public void onPause(IliFragment iliFragment) {
    }

    @Override
    public void onStop(IliFragment iliFragment) {
    }

    @Override
    public void onDestroy(IliFragment iliFragment) {
    }
}
