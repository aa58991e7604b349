/*
 * Shows one hidden page taken from the "node" value. onCreate lets initNode set node, titles and
 * styles the toolbar from the page, and places the dispatcher's page fragment, given the same
 * node, in the page container. onSaveInstanceState stores the node under the same key, and each
 * lifecycle method calls IliActivity's matching End hook after its super call.
 */
package com.zalsatix.eventbrowser.page;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;

/**
 * Shows one page that has no tab of its own (a hidden page), reached from a square that links to
 * it. Extra: "node", the page's node.
 */
public class HiddenPageActivity extends IliActivity implements PageFragment.Callback {

    private static final String PAGE_TAG = "HIDDEN_PAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hidden_page);
        super.initNode(savedInstanceState);

        // node comes from initNode and must hold a Page, or this cast fails.
        Page page = (Page) node.getModel();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setToolbar(toolbar, page.getTitle());
        super.styleActionBar(page);

        // A recreated activity keeps the fragment the manager restored.
        if (getSupportFragmentManager().findFragmentByTag(PAGE_TAG) == null) {
            PageFragment fragment = IliApplication.getInstance().getDispatcher().getPageFragmentInstance();
            Bundle args = new Bundle();
            // The fragment gets the same node, so it lists this page's squares.
            args.putSerializable("node", node);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.page_container, fragment, PAGE_TAG)
                    .commit();
        }

        super.onCreateEnd(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("node", node);
        super.onSaveInstanceStateEnd(outState);
    }

    /**
     * A square was tapped: its screen opens; a linked page opens on the main screen, or here
     * again when it is hidden too.
     */
    @Override
    public void onItemSelected(Node child, Square square) {
        Intent intent = onItemSelectedCommonBehaviour(child, square);
        // A null intent from the common behaviour means the square links to a page, so the cast
        // below expects a Page model.
        if (intent == null) {
            IliDispatcher dispatcher = IliApplication.getInstance().getDispatcher();
            boolean hidden = ((Page) child.getModel()).isHidden();
            intent = new Intent(this, hidden ? dispatcher.getHiddenPageActivity() : dispatcher.getPageActivityClass());
            intent.putExtra("node", child);
        } else if (TileActivity.EMPTY_HTML_LINK.equals(intent.getStringExtra("tile"))) {
            // A tile with the empty html link opens nothing.
            return;
        }
        // The square's link type and id go with the intent, so the opened screen carries its
        // notification mark.
        IliActivity.addNotificationMark(intent, square.getLinkto(), square.getLinkId());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.onResumeEnd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        super.onPauseEnd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        super.onDestroyEnd();
    }
}
