/*
 * Shows one page node as a grid of squares, with an optional top banner and a background, inside
 * an IliActivity that also implements Callback. onAttach stores that activity as parent and
 * callback target, and onCreate reads the node from the arguments and sizes the grid from the page
 * layout. onCreateView then builds the grid and background, and onActivityCreated adds the banner.
 * onResume and setNode push the current node into the SquaresAdapter. Orientation changes swap the
 * column count and rebuild the background and banner. Search calls pass through to the adapter.
 */
package com.zalsatix.eventbrowser.page;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.jsonobjects.PageLayout;
import com.zalsatix.view.IliPageFragmentBackground;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PageFragment extends IliFragment {

    private Page page;
    private RecyclerView grid;
    protected SquaresAdapter squaresAdapter;
    private Callback mCallbacks;
    /**
     * Column counts for portrait and landscape. These defaults differ by one, and onCreate keeps
     * that gap when the page layout gives a column count.
     */
    private int portSpanCount = 2;
    private int landSpanCount = 3;
    private IliActivity parent;
    private StaggeredGridLayoutManager mGridManager;
    private IliPageFragmentBackground view;
    /**
     * Pixel spacing taken from the page layout, later used as the banner's bottom margin; it stays
     * 0 when the page has no layout.
     */
    private int spacingBetweenSquaresInPx = 0;
    private ImageView bannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a serializable "node" whose model is a Page; the node field is
        // inherited and shared with the adapter built in setupGrid.
        node = (Node) this.getArguments().getSerializable("node");
        page = (Page) node.getModel();

        if (null != page) {
            PageLayout pageLayout = page.getPageLayout();
            if (pageLayout != null) {
                int iconsPerRow = pageLayout.getStandardNumberOfColumns();

                // The layout gives the spacing in dp, so it is converted for this screen and
                // truncated to whole pixels.
                spacingBetweenSquaresInPx = (int)convertDpToPixel(pageLayout.getSpacingBetweenIcons(), getContext());

                // For example, 3 columns gives 3 in portrait and 4 in landscape; a value of zero
                // or less keeps the defaults of 2 and 3.
                if (iconsPerRow > 0) {
                    portSpanCount = iconsPerRow;
                    landSpanCount = portSpanCount+1;
                }
            }
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 8 dp at 320 dpi gives 8 * 2 = 16 px.
     */
    private float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout root must be an IliPageFragmentBackground. setupGrid below reads parent and
        // mCallbacks, which only onAttach sets.
        view = (IliPageFragmentBackground) inflater.inflate(
                R.layout.page_fragment, container, false);
        grid = view.findViewById(R.id.grid_view);
        bannerView = view.findViewById(R.id.banner_view);

        setupGrid();
        setupBackground();

        String imageName = page.getTopBanner();
        if (imageName != null && !imageName.isEmpty()) {
            int visibility = bannerView.getVisibility();
        }

        super.onCreateViewEnd(inflater, view, savedInstanceState);

        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The banner is set up once the activity exists, using the activity's current orientation.
        setupBanner(parent.isScreenLandscape());
    }

    @Override
    public void setNode(Node node) {
        Page newPage = (Page) node.getModel();
        Page oldPage = (Page) this.node.getModel();

        // The node and its page change together, so the banner, its link and the background
        // follow the new page. The adapter is refreshed only after its view exists.
        this.node = node;
        this.page = newPage;

        // The adapter is null until onCreateView has run, so a node set before then is only
        // stored.
        if (squaresAdapter != null) {
            squaresAdapter.updateAdapter(node);
            squaresAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the column count for the new orientation, then rebuilds the background and banner,
        // since both depend on it.
        if (parent.isScreenLandscape()) {
            mGridManager.setSpanCount(landSpanCount);
        } else {
            mGridManager.setSpanCount(portSpanCount);
        }
        setupBackground();
        setupBanner(parent.isScreenLandscape());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the adapter from the current node so changes made while paused appear.
        if (squaresAdapter != null) {
            squaresAdapter.updateAdapter(node);
            squaresAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When setting up this page's own background returns false, the home node's page is used
     * instead.
     */
    public void setupBackground() {
        if (!setupBackground(page, view, parent)) {
            Node rootNode = IliApplication.getInstance().getCacheTree().getHomeNode();
            Page rootPage = (Page) rootNode.getModel();
            setupBackground(rootPage, view, parent);
        }
    }

    public void setupBanner(boolean isLandscape) {
        String imageName = this.page.getTopBanner();
        final boolean squareOverBanner = page.getScrollSquaresOverBanner();

        if (imageName != null && !imageName.isEmpty()) {
            // In landscape the image is loaded into the view, but the view is hidden and the grid
            // padding is cleared, so only the grid shows.
            if (isLandscape) {
                Picasso.with(IliApplication.getInstance())
                    .load(imageName)
                    .into(bannerView);

                bannerView.setVisibility(View.GONE);
                grid.setPadding(0,0,0,0);
            }
            else {
                bannerView.setClickable(true);
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTopBannerLink();
                    }
                });

                // Wraps the banner to its content with a bottom margin equal to the square
                // spacing.
                RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                gridParams.setMargins(0, 0, 0, spacingBetweenSquaresInPx);
                bannerView.setLayoutParams(gridParams);

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The banner becomes visible only when a bitmap arrives; a failed load
                        // leaves it as it was.
                        if (bitmap != null) {
                            bannerView.setVisibility(View.VISIBLE);
                            bannerView.setImageBitmap(bitmap);

                            if (squareOverBanner) {
                                bannerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                                    @Override
                                    public boolean onPreDraw() {
                                        // Runs at the next pre-draw, when the banner's measured
                                        // height fits the new bitmap. Top padding of that height,
                                        // with clipping off, starts the squares below the banner
                                        // and lets them scroll over it. The listener removes
                                        // itself, so this runs once per load.
                                        int height = bannerView.getMeasuredHeight();

                                        grid.setPadding(0, height, 0, 0);
                                        grid.setClipToPadding(false);
                                        grid.scrollToPosition(0);

                                        bannerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                        return true;
                                    }
                                });
                            }
                            else {
                                // Without overlay, the grid is placed below the banner in the
                                // RelativeLayout.
                                if (grid != null) {
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                    lp.addRule(RelativeLayout.BELOW, R.id.banner_view);
                                    grid.setLayoutParams(lp);
                                }
                            }
                        }
                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {}
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };

                // Picasso keeps only a weak reference to a Target, so the view tag holds it until
                // the load finishes.
                bannerView.setTag(target);
                Picasso.with(IliApplication.getInstance())
                    .load(imageName)
                    .into(target);
            }
        }
        else {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void openTopBannerLink() {
        String url = this.page.getTopBannerUrl();
        if (url != null && !url.isEmpty()) {
            String httpPrefix = "^(http|https)://.*$";
            if (!url.matches(httpPrefix))
            {
                url  = "http://" + url;
            }

            // The link is wrapped in a new tile node, so the tile activity opens it like any other
            // tile, with an empty title.
            Tile tile = new Tile();
            tile.setLinkTo(url);

            Node node = new Node(tile.getId(), "tile", tile);
            node.setDefaultParent();

            Intent i = new Intent(
                    getActivity(),
                    IliApplication.getInstance().getDispatcher().getTileActivityClass());
            i.putExtra("tileTitle", "");
            i.putExtra("node", node);

            startActivity(i);
        }
     }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Callback is checked first, then IliActivity, and either failure throws. After this,
        // mCallbacks and parent are non-null for the rest of the lifecycle until onDetach.
        if (!(context instanceof Callback)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callback) context;

        if (context instanceof IliActivity) {
            this.parent = (IliActivity) context;
        } else {
            throw new IllegalStateException(
                    "Activity must be a subclass of IliActivity.");
        }

        super.onAttachEnd(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;

        super.onDetachEnd();
    }

    private void setupGrid() {
        // Built with the portrait count, then corrected for the current orientation.
        mGridManager = new StaggeredGridLayoutManager(portSpanCount, StaggeredGridLayoutManager.VERTICAL);
        mGridManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        if (parent.isScreenLandscape()) {
            mGridManager.setSpanCount(landSpanCount);
        } else {
            mGridManager.setSpanCount(portSpanCount);
        }

        grid.setLayoutManager(mGridManager);
        // Stable ids let the grid keep item views across the notifyDataSetChanged calls in
        // onResume and setNode.
        squaresAdapter = new SquaresAdapter(node, parent, mCallbacks);
        squaresAdapter.setHasStableIds(true);

        grid.setAdapter(squaresAdapter);

        // Hook for subclasses, called once the adapter is attached; it does nothing here.
        setExtraAdapterAttributes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops references to the model, views and activity callbacks when the fragment is
        // destroyed.
        node = null;
        page = null;
        grid = null;
        mCallbacks = null;

        super.onDestroyEnd();
    }

    public interface Callback {
        void onItemSelected(Node node, Square square);
    }

    protected void setExtraAdapterAttributes() {
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

    @Override
    public void search(String query) {
        // Search does nothing until the adapter exists.
        if(this.squaresAdapter != null)
            squaresAdapter.search(query);
    }

    @Override
    public void clearSearch() {
        // Clearing is a search with an empty query.
        if(this.squaresAdapter != null)
            search("");
    }
}
