/*
 * Hosts the tile detail screen. It reads a tile list, a title and a settings flag from the
 * launching intent, then places one of two fragments in the detail container under a single tag: a
 * paging navigator when a list is given, or a single-tile fragment otherwise. A single tile marked
 * for the browser is handed to TileHelper, and the activity finishes without showing anything. The
 * same tag is used later to find the hosted fragment, so that permission results and live-stream
 * clicks can be forwarded to it. In settings mode the toolbar is hidden and back presses are
 * ignored.
 */
package com.zalsatix.eventbrowser.tiledetail;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

import java.util.List;

public class TileActivity extends IliActivity implements TileNavigatorFragment.Callback, TileFragment.LiveStreamListener
{
    private static final String TAG = TileActivity.class.getSimpleName();
    private static final String TILE_TAG = "tag123hooo";
    public static final String INTENT_TILES = "tiles";
    public static final String INTENT_TITLE = "tileTitle";
    public static final String EMPTY_HTML_LINK = "emptyLink";
    public static final int SHOW_ON_REG_CODE = 99;

    /**
     * Set from the "settingTile" intent extra. When true, the window has no title bar, the toolbar
     * is hidden and back presses do nothing.
     */
    private boolean settingTile;

    public TileActivity()
    {
        super();
        this.settingTile = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //prepare everything needed
        if(getIntent().hasExtra("settingTile"))
            this.settingTile = getIntent().getBooleanExtra("settingTile", false);
        // requestWindowFeature must run before setContentView below, because the platform rejects
        // feature requests once content has been added.
        if(settingTile)
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_tile_detail);

        // Setup action bar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        if (this.settingTile)
            toolbar.setVisibility(View.GONE);
        else
        {
            // Stays empty when the intent carries no title.
            String intentTitle = "";
            if(getIntent().hasExtra(INTENT_TITLE))
                intentTitle = getIntent().getStringExtra(INTENT_TITLE);

            setSupportActionBar(toolbar);
            setToolbar(toolbar, intentTitle);

            super.styleActionBar();
        }
        super.initNode();
        super.activateSearchFeature(false);

        // A non-null list selects the paging navigator; without a list, the single tile is taken
        // from the node's model further down.
        List<Tile> tiles = (List<Tile>) getIntent().getSerializableExtra(INTENT_TILES);

        Bundle bundle = new Bundle();
        // One bundle serves both fragment types; the navigator reads the node and tiles from it in
        // its setArguments override.
        bundle.putSerializable(TileNavigatorFragment.INTENT_NODE, node);
        bundle.putSerializable(TileNavigatorFragment.INTENT_TILES, getIntent().getSerializableExtra(INTENT_TILES));
        if (getIntent().hasExtra("settingIndex"))
            bundle.putSerializable("settingIndex", getIntent().getIntExtra("settingIndex", 0));

        IliFragment tileFragment;
        if (tiles != null) { // go to fragment for multiple tiles
            tileFragment = new TileNavigatorFragment();
        } else {
            Tile selectedTile = (Tile) node.getModel();
            // When the tile opens externally, the activity finishes and returns before committing
            // any fragment or calling onCreateEnd.
            if (TileHelper.startInBrowser(selectedTile, this)) {
                finish();
                return;
            } else { // go to fragment for single tile
                tileFragment = new TileFragment();
                ((TileFragment) tileFragment).onTileFocused(true);
            }
        }
        tileFragment.setArguments(bundle);

        // Using TILE_TAG lets findFragmentByTag locate this fragment in the permission and stream
        // callbacks below.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tile_detail_container, tileFragment, TILE_TAG)
                .commit();
        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TILE_TAG);
        // Only a single-tile fragment receives permission results directly, and request codes 52
        // and 53 always go to the superclass.
        if (fragment instanceof TileFragment && requestCode != 52 && requestCode != 53) {
            ((TileFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void onDestroy() {
		// release memory held by the views
		 // The views are removed before super.onDestroy runs.
		 ((ViewGroup) this.getWindow().getDecorView()).removeAllViews();

		 // When the node id contains both "settings" and "profile", ignoring case, the profile is
		 // fetched again as the screen closes.
		 String nodeId = node.getId().toLowerCase();
        if(nodeId.contains("settings") && nodeId.contains("profile"))
        {
            Profile.fetchProfile(getApplicationContext());
        }

		super.onDestroy();
        super.onDestroyEnd();
	}

    /**
     * Required by the navigator's Callback; a tile change needs no action here.
     */
    @Override
    public void onTileChanged(String tileId) {}

    @Override
    public void onBackPressed()
    {
        if (!settingTile)
            super.onBackPressed();
    }

    @Override
    public void onClickStreamListener(LiveStream stream) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TILE_TAG);
        if (fragment != null) {
            // A fragment that implements the listener, such as the navigator, handles the stream
            // itself; otherwise a TileFragment starts the stream directly.
            if (fragment instanceof TileFragment.LiveStreamListener) {
                ((TileFragment.LiveStreamListener) fragment).onClickStreamListener(stream);
            } else if (fragment instanceof TileFragment) {
                ((TileFragment) fragment).startNewLiveStream(stream);
            }
        }
    }
}
