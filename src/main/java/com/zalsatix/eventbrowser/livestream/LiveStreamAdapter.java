/*
 * Turns the child nodes of a live stream into tab fragments and keeps fragments and nodes matched
 * both ways. createFragmentFromNode picks a fragment by node type, refreshItem applies a node to
 * an existing fragment, and getNodeFromFragment maps a fragment back to its node. In all three, a
 * single item page stands in for its first child, so the adapter's node list holds the page while
 * the fragment holds the child. The live stream model given to the constructor supplies the
 * emoticon check for chat tabs and the livestream id that fillTemplateUrl writes into tile URLs,
 * and getPageTitle names each tab from the same node list.
 */
package com.zalsatix.eventbrowser.livestream;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.ChatFragment;
import com.zalsatix.eventbrowser.utils.BaseDynamicAdapter;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;

import java.util.HashMap;
import java.util.List;

public class LiveStreamAdapter extends BaseDynamicAdapter {

    /**
     * Read when chat or tile fragments are created and when tile tabs are refreshed: its emoticons
     * decide the gift view and its id fills the livestreamId value.
     */
    private LiveStream liveStreamModel;

    public LiveStreamAdapter(FragmentManager fm, LiveStream liveStreamModel, List<Node> nodes) {
        super(fm, nodes);
        this.liveStreamModel = liveStreamModel;
    }

    /**
     * Scans the current nodes in order and returns the first chat node, or null when no tab is a
     * chat.
     */
    public Node getChatNodeInAdapter() {
        for(Node node : currentNodes) {
            if(node.getType() == NodeType.Chat) {
                return node;
            }
        }
        return null;
    }

    @Override
    protected Fragment createFragmentFromNode(Node node) {

        Fragment fragment;
        IliDispatcher ilifragmentLoader = IliApplication.getInstance().getDispatcher();

        final NodeType type = node.getType();
        Bundle bundle = new Bundle();
        if (type == NodeType.Chat) {
            bundle.putSerializable("node", node);
            fragment = ilifragmentLoader.getChatFragmentInstance();
            fragment.setArguments(bundle);
            // The gift view is shown only when the stream has at least one emoticon; a null array
            // and a zero-length array both hide it. Example: three emoticons show it, none hides
            // it.
            if(liveStreamModel.getEmoticons() != null && liveStreamModel.getEmoticons().length != 0) {
                ((ChatFragment) fragment).showGiftView();
            } else {
                ((ChatFragment) fragment).hideGiftView();
            }
            return fragment;
        }

        if (type == NodeType.Tile) {
            // Placeholders are filled before the node goes into the bundle, so the tile fragment
            // starts with the ids of this stream and user.
            fillTemplateUrl((Tile) node.getModel());
            bundle.putSerializable("node", node);
            fragment = ilifragmentLoader.getTileFragmentInstance();
            fragment.setArguments(bundle);
            return fragment;
        }
        if (type == NodeType.TileList) {
            // A tile list tab uses the "tile_list_node" key and the animation fragment, unlike a
            // tile list reached through a single item page, which gets "node" and the plain tile
            // list fragment; openTile acts only on the animation fragment made here.
            bundle.putSerializable("tile_list_node", node);
            fragment = ilifragmentLoader.getAnimationFragmentInstance();
            fragment.setArguments(bundle);
            return fragment;
        }

        if (type == NodeType.Page) {
            // Check if the singleItemPage boolean is true, so that in case we should open the Page's child instead of the page itself.
            if (((Page) node.getModel()).isSingleItemPage()) {
                // Only the first child is used; a single item page with no children throws at this
                // get.
                node = node.getChildren().get(0);
                NodeType nodeType = node.getType();
                bundle.putSerializable("node", node);

                if (nodeType == NodeType.Tile) {
                    // The child tile's URL is filled as a tile tab's is; the bundle holds the same
                    // node, so the fragment receives the filled URL.
                    fillTemplateUrl((Tile) node.getModel());
                    fragment = ilifragmentLoader.getTileFragmentInstance();

                } else if (nodeType == NodeType.Chat) {
                    fragment = ilifragmentLoader.getChatFragmentInstance();

                } else if (nodeType == NodeType.TileList) {
                    fragment = ilifragmentLoader.getTileListFragmentInstance();

                } else if (nodeType == NodeType.LiveStream) {
                    fragment = ilifragmentLoader.getLiveStreamFragmentInstance();

                } else {
                    // A child that is itself a page, or of any type other than the four handled,
                    // ends creation with an exception.
                    throw new IllegalStateException("Unsupported node type: \"" + nodeType + "\", or node type == Page");
                }
            } else {
                bundle.putSerializable("node", node);
                fragment = ilifragmentLoader.getPageFragmentInstance();
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        // Types other than chat, tile, tile list and page end here; a live stream node is accepted
        // only as the child of a single item page.
        throw new IllegalArgumentException("Squares Dynamic Adapter: Node is of Illegal type " + node.getType());
    }

    private void fillTemplateUrl(Tile tile) {
        // Collects the app id, login id and language code from preferences plus this adapter's
        // live stream id under fixed keys, and hands them to the tile to place into its URL
        // parameters.
        IliPreferencesManager preferencesManager = IliApplication.getInstance().getPreferencesManager();

        HashMap<String, String> values = new HashMap<>();
        values.put("appId", preferencesManager.getAppId());
        values.put("userId", preferencesManager.getLoginId());
        values.put("livestreamId", liveStreamModel.getId());
        values.put("lang", preferencesManager.getLanguageCode());

        tile.fillGetParametersInURL(values);
    }

    @Override
    protected Node getNodeFromFragment(Fragment fragment) {
        Node node = ((IliFragment) fragment).getNode();
        // A single item page's fragment holds the page's first child; the page is its node in the
        // adapter's lists.
        Node parent = node.getParent();
        // Example: a fragment holding tile T whose parent P is a single item page maps to P. A
        // tile whose parent is an ordinary page, or that has no parent, maps to itself.
        if (parent != null && parent.getType() == NodeType.Page && ((Page) parent.getModel()).isSingleItemPage()) {
            return parent;
        }
        return node;
    }

    @Override
    public void openTile(Node tileNode, String url) {

        // Only a tile list tab currently shown, whose fragment is an animation fragment, receives
        // the tile; with no current fragment or another kind, nothing happens.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof AnimationFragment) {
                ((AnimationFragment) fragment).openTile(tileNode);
            }
        }
    }

    @Override
    protected void refreshItem(Fragment fragment, int index) {
        // Placeholders are filled again on refresh, so a tile that was swapped in gets the current
        // ids. A single item page's fragment gets the page's first child, as when it was made.
        Node node = currentNodes.get(index);
        // Mirrors createFragmentFromNode, so the fragment gets back the same child node it was
        // created with.
        if (node.getType() == NodeType.Page && ((Page) node.getModel()).isSingleItemPage()) {
            node = node.getChildren().get(0);
        }
        if (node.getType() == NodeType.Tile) {
            fillTemplateUrl((Tile) node.getModel());
        }
        ((IliFragment) fragment).setNode(node);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Node node = currentNodes.get(position);
        NodeType nodeType = node.getType();

        if (nodeType == NodeType.Chat) {
            return IliApplication.getInstance().getApplicationContext().getResources().getString(R.string.chat);
        }

        if (nodeType == NodeType.Tile) {
            String tileId = ((Tile) node.getModel()).getId();
            // Tiles whose id is 1, 2, 3 or 4 after trimming, so " 2 " also matches, get a title
            // from string resources; any other tile shows its own title.
            if (tileId.trim().equalsIgnoreCase("4")) {
                return IliApplication.getInstance().getApplicationContext().getResources().getString(R.string.feedback);
            } else if (tileId.trim().equalsIgnoreCase("3")) {
                return IliApplication.getInstance().getApplicationContext().getResources().getString(R.string.abuse);
            } else if (tileId.trim().equalsIgnoreCase("1")) {
                return IliApplication.getInstance().getApplicationContext().getResources().getString(R.string.info);
            } else if (tileId.trim().equalsIgnoreCase("2")) {
                return IliApplication.getInstance().getApplicationContext().getResources().getString(R.string.bio);
            } else {
                return ((Tile) node.getModel()).getTitle();
            }
        }

        if (nodeType == NodeType.TileList) {
            return ((Tiles) node.getModel()).getTitle();
        }

        if (nodeType == NodeType.Page) {
            // A single item page's tab shows the page's title, not its child's.
            return ((Page) node.getModel()).getTitle();
        }

        throw new IllegalArgumentException("Ili Dynamic Adapter: Node is of Illegal type " + node.getType());
    }
}
