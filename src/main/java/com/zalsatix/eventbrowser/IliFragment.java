package com.zalsatix.eventbrowser;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.page.IliNodeHelper;
import com.zalsatix.model.Page;
import com.zalsatix.plugins.IFragmentPlugin;
import com.zalsatix.utils.IliColorUtil;
import com.zalsatix.view.IliPageFragmentBackground;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's fragments. It holds the fragment's node and its plugins: subclasses call the
 * *End hooks at the end of the matching lifecycle method, and the hooks pass the lifecycle on to
 * every plugin. A fragment that can filter its content overrides the search methods.
 */
public class IliFragment extends Fragment implements IliNodeHelper {
    private static final String TAG = "IliFragment";

    protected Node node;

    private final List<IFragmentPlugin> pluginList = new ArrayList<>();

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    //region Plugins

    /**
     * The plugin is kept and told at once, with the current node; a plugin that refuses the node
     * is logged and still kept.
     */
    public void addPlugin(IFragmentPlugin plugin) {
        pluginList.add(plugin);
        try {
            plugin.onAddPlugin(this, node);
        } catch (Exception e) {
            Log.e(TAG, "Plugin " + plugin + " refused node " + node, e);
        }
    }

    public List<IFragmentPlugin> getPluginList() {
        return pluginList;
    }

    //endregion

    //region Lifecycle hooks

    protected void onAttachEnd(Context context) {
    }

    protected void onCreateEnd(Bundle savedInstanceState) {
    }

    protected void onCreateViewEnd(LayoutInflater inflater, View view, Bundle savedInstanceState) {
        for (IFragmentPlugin plugin : pluginList) {
            plugin.onCreateView(this, inflater, view, savedInstanceState);
        }
    }

    protected void onViewCreatedEnd(View view, Bundle savedInstanceState) {
    }

    protected void onViewStateRestoredEnd(Bundle savedInstanceState) {
    }

    protected void onResumeEnd() {
        for (IFragmentPlugin plugin : pluginList) {
            plugin.onResume(this);
        }
    }

    protected void onPauseEnd() {
        for (IFragmentPlugin plugin : pluginList) {
            plugin.onPause(this);
        }
    }

    protected void onStopEnd() {
        for (IFragmentPlugin plugin : pluginList) {
            plugin.onStop(this);
        }
    }

    protected void onSaveInstanceStateEnd(Bundle outState) {
    }

    protected void onDestroyEnd() {
        for (IFragmentPlugin plugin : pluginList) {
            plugin.onDestroy(this);
        }
    }

    protected void onDetachEnd() {
    }

    //endregion

    //region Search

    public boolean supportsSearch() {
        return false;
    }

    public void search(String query) {
    }

    public void clearSearch() {
        search("");
    }

    //endregion

    /**
     * Shows the page's background: the image for the current orientation, else the general image
     * (tiled), else the page background colour.
     *
     * @return false when the page has no background of its own
     */
    public boolean setupBackground(Page page, IliPageFragmentBackground background, IliActivity activity) {
        if (page == null) {
            return false;
        }
        String image = activity.isScreenLandscape() ? page.getBackgroundLandscape() : page.getBackgroundPortrait();
        boolean repeat = false;
        if (image == null || image.isEmpty()) {
            image = page.getBackground();
            repeat = true;
        }
        if (image != null && !image.isEmpty()) {
            background.setRepeat(repeat);
            Picasso.with(activity).load(image).into(background);
            return true;
        }
        String color = page.getPageBackgroundColor();
        if (color != null && !color.isEmpty()) {
            background.setBackgroundColor(Color.parseColor(IliColorUtil.getHexfromBootstrap(color)));
            return true;
        }
        return false;
    }
}
