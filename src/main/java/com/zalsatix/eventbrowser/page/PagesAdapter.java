/*
 * Supplies the pager with one fragment per page node in currentNodes, and gives the tab strip each
 * page's title, icon and badge state. A page with several items gets a page fragment holding the
 * page node. A single-item page instead gets a fragment for its first child, chosen by that
 * child's type. getNodeFromFragment and refreshItem undo and redo this mapping, so a child-holding
 * fragment is matched to its parent page's position.
 */
package com.zalsatix.eventbrowser.page;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.livestream.AnimationFragment;
import com.zalsatix.eventbrowser.utils.BaseDynamicAdapter;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;

import java.util.List;

public class PagesAdapter extends BaseDynamicAdapter {


    public PagesAdapter(FragmentManager fm, List<Node> currentNodes) {
        super(fm, currentNodes);
    }

    @Override
    protected Fragment createFragmentFromNode(Node node) {
        Fragment fragment;
        Bundle args = new Bundle();

        Page page = (Page) node.getModel();

        // Every node in currentNodes is expected to have a Page model.
        if (!page.isSingleItemPage()) {
            args.putSerializable("node", node);
            fragment = IliApplication.getInstance().getDispatcher().getPageFragmentInstance();
        } else {
            // A single-item page shows its only child directly
            Node child = node.getChildren().get(0);
            NodeType nodeType = child.getType();

            args.putSerializable("node", child);

            // The child's type picks the dispatcher's fragment for tiles, chats, tile lists or
            // live streams.
            if (nodeType == NodeType.Tile) {
                fragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();
            } else if (nodeType == NodeType.Chat) {
                fragment = IliApplication.getInstance().getDispatcher().getChatFragmentInstance();
            } else if (nodeType == NodeType.TileList) {
                fragment = IliApplication.getInstance().getDispatcher().getTileListFragmentInstance();
            } else if (nodeType == NodeType.LiveStream) {
                fragment = IliApplication.getInstance().getDispatcher().getLiveStreamFragmentInstance();
            } else {
                // Any other child type, including a nested Page, throws.
                throw new IllegalStateException(
                    "Unsupported node type: \"" + nodeType + "\", or node type == Page");
            }
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Node getNodeFromFragment(Fragment fragment) {
        Node node;
        // Every fragment made above must expose its node through IliNodeHelper.
        if (!(fragment instanceof IliNodeHelper)) {
            throw new IllegalStateException("Fragment must implement IliNodeHelper");
        }

        IliNodeHelper nodeHelper = (IliNodeHelper) fragment;
        node = nodeHelper.getNode();

        // A fragment holding a single child reports that child's parent, so the lookup always
        // yields a page node.
        if (node.getType() != NodeType.Page) {
            node = node.getParent();
        }

        return node;
    }

    @Override
    protected void refreshItem(Fragment fragment, int pos) {
        if (!(fragment instanceof IliNodeHelper)) {
            throw new IllegalStateException("Fragment must implement IliNodeHelper");
        }

        IliNodeHelper nodeHelper = (IliNodeHelper) fragment;
        Node node = nodeHelper.getNode();

        // A fragment with no node is left unchanged.
        if (node != null) {
            // A page fragment gets the page node at pos. A child fragment gets that page's first
            // child, matching createFragmentFromNode.
            if (node.getType() == NodeType.Page) {
                nodeHelper.setNode(currentNodes.get(pos));
            } else {
                Node currentNode = currentNodes.get(pos);
                nodeHelper.setNode(currentNode.getChildren().get(0));
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Node node = currentNodes.get(position);
        Page page = (Page) node.getModel();

        String title = page.getTitle();
        // Titles over 15 characters become their first 12 plus "...", so a 20-character title
        // shows as 15 characters.
        if (title.length() > 15) {
            title = title.subSequence(0, 12).toString() + "...";
        }

        return title;
    }

    public boolean hasNotifications(int position) {
        Node node = currentNodes.get(position);
        Page page = (Page) node.getModel();
        IliPreferencesManager preferencesManager = IliApplication.getInstance().getPreferencesManager();

        // A page is badged if its menu entry has a badge, or if any of its squares has one.
        if (preferencesManager.hasBadge("menu", page.getId())) {
            return true;
        }

        List<Square> squares = page.getAllSquares();

        for (Square square : squares) {
            if (preferencesManager.hasBadgeForSquare(square)) {
                return true;
            }
        }

        return false;
    }

    public boolean shouldBeNotified(int position) {
        Node node = currentNodes.get(position);

        // Passes null as the first argument, with the node at this position.
        return IliApplication.getInstance().getNotificationTracker().shouldBeNotified(null, node);
    }

    public String getTabIconUrl(int position) {
        Node node = currentNodes.get(position);
        return ((Page)node.getModel()).getTabIcon();
    }

    public Integer getTabIconWidth(int position) {
        Node node = currentNodes.get(position);
        return ((Page)node.getModel()).getTabIconWidth();
    }

    public Integer getTabIconHeight(int position) {
        Node node = currentNodes.get(position);
        return ((Page)node.getModel()).getTabIconHeight();
    }

    public boolean getTabIconIsMask(int position) {
        Node node = currentNodes.get(position);
        return ((Page)node.getModel()).getTabIconIsMask();
    }

    public boolean getTabTitleHidden(int position) {
        Node node = currentNodes.get(position);
        return ((Page)node.getModel()).getTabTitleHidden();
    }

    @Override
    public void openTile(Node node, String title) {
        // Opening a tile is forwarded only when the current fragment is an AnimationFragment;
        // otherwise nothing happens.
        Fragment frag = getCurrentFragment();
        if(frag != null && frag instanceof AnimationFragment) {
            ((AnimationFragment) frag).openTile(node);
        }
    }
}
