/*
 * Shows a page's squares in a staggered grid and opens the page, menu or other node a tapped
 * square links to. The constructor and updateAdapter read the squares from the page model, sort
 * them, flag the new ones, and hand a copy to the base adapter; search later replaces that copy
 * with a filtered one. Each bound holder styles its title either from the page's text colors or
 * from server square details. A dynamic square fetches a manifest and, if a supported alternative
 * exists, inflates a GIF or image-with-text layout in place of the static image. Holder clicks
 * resolve through displaySquares, so every list swap must also go through setDataList to keep
 * positions in step.
 */
package com.zalsatix.eventbrowser.page;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.dynamicsquare.Attribute;
import com.zalsatix.eventbrowser.page.dynamicsquare.DynamicHelperMethods;
import com.zalsatix.eventbrowser.page.dynamicsquare.DynamicManifest;
import com.zalsatix.eventbrowser.page.dynamicsquare.DynamicTypes;
import com.zalsatix.eventbrowser.page.dynamicsquare.GifContent;
import com.zalsatix.eventbrowser.page.dynamicsquare.ImageWithTextContent;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.model.jsonobjects.PageLayout;
import com.zalsatix.model.jsonobjects.SquareDetails;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.recycler.BaseViewHolder;
import com.zalsatix.recycler.GenericRecyclerViewAdapter;
import com.zalsatix.recycler.OnRecyclerItemClickListener;
import com.zalsatix.utils.IliHelperMethods;
import com.zalsatix.view.StretchedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter whose view types pick the old or new square layout; the server's square and page
 * settings are fixed per adapter at construction, while the square list can be replaced at any
 * time.
 */
public class SquaresAdapter extends GenericRecyclerViewAdapter<Square, OnRecyclerItemClickListener<Square>, BaseViewHolder<Square, OnRecyclerItemClickListener<Square>>> {

    /**
     * View type of squares with a dynamic manifest; onCreateViewHolder has no case for it and
     * inflates the old square layout, which holds both the static and dynamic frames.
     */
    public static final int DYNAMIC_SQUARE = 2;
    /**
     * Width constants used as plain ints; no shown code reads them.
     */
    public static final int NORMAL_WIDTH = 0;
    public static final int DOUBLE_WIDTH = 1;
    public static final int OLD_SQUARE_DESIGN = 3;
    public static final int NEW_SQUARE_DESIGN = 4;
    /**
     * Used for display metrics, colors and inflation, so it must stay the hosting activity for
     * this adapter's lifetime.
     */
    private final IliActivity activity;
    private final PageFragment.Callback openSquareHandler;
    /**
     * Sorted full list of the page's squares; search always filters from this list, never from
     * displaySquares.
     */
    private ArrayList<Square> allSquares;
    /**
     * The list currently shown and the one positions index into; click handling and item ids read
     * from it.
     */
    private ArrayList<Square> displaySquares;
    private Node node;
    private Page page;
    private boolean showTopSquaresAsNormalSquares;
    private PageLayout pageLayout;
    /**
     * Title styling for one-column and full-width squares, used only by the new design.
     */
    private SquareDetails singleSquareDetails, doubleSquareDetails;
    private Gson gson = IliApplication.gson();


    /**
     * The base adapter is built with no data and no listener; the data arrives through
     * setSquaresFromPage before the constructor ends.
     */
    public SquaresAdapter(Node node, IliActivity iliActivity, PageFragment.Callback openSquareHandler) {
        super(null, null);

        page = (Page) node.getModel();
        // A deep page whose single-square details are not initialized takes all three settings
        // (single, double and page layout) from the home page, even if its own double details or
        // layout were set.
        if (!page.isHome()) {
            //deep page
            singleSquareDetails = page.getSingleSquareDetails();
            doubleSquareDetails = page.getDoubleSquareDetails();
            pageLayout = page.getPageLayout();
            if (!singleSquareDetails.isInitialized()) {
                //if not initialized, get the home layout.
                Node homeNode = IliApplication.getInstance().getCacheTree().getHomeNode();
                Page homePage = (Page) (homeNode.getModel());
                singleSquareDetails = homePage.getSingleSquareDetails();
                doubleSquareDetails = homePage.getDoubleSquareDetails();

                pageLayout = homePage.getPageLayout();
            }
        } else {
            //home page
            singleSquareDetails = page.getSingleSquareDetails();
            doubleSquareDetails = page.getDoubleSquareDetails();
            pageLayout = page.getPageLayout();
        }

        // node and page must both be set before setSquaresFromPage, which sorts using them.
        this.node = node;
        setSquaresFromPage();

        activity = iliActivity;
        this.openSquareHandler = openSquareHandler;
    }

    @NonNull
    @Override
    public BaseViewHolder<Square, OnRecyclerItemClickListener<Square>> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case NEW_SQUARE_DESIGN: {
                View view = inflater.inflate(R.layout.square_item_new_design, parent, false);
                return new SquareViewHolder(view, true);
            }
            case OLD_SQUARE_DESIGN: {
                View view = inflater.inflate(R.layout.square_item, parent, false);
                return new SquareViewHolder(view, false);
            }
            default: {
                View view = inflater.inflate(R.layout.square_item, parent, false);
                return new SquareViewHolder(view, false);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = OLD_SQUARE_DESIGN;
        if (displaySquares != null) {
            if (displaySquares.get(position).isDynamicSquare())
                viewType = DYNAMIC_SQUARE;
            else if (page.getHasNewSquareDesign(activity))
                viewType = NEW_SQUARE_DESIGN;
        }

        return viewType;
    }

    public void disableTopSquare(boolean showTopSquaresAsNormalSquares) {
        this.showTopSquaresAsNormalSquares = showTopSquaresAsNormalSquares;
    }

    /**
     * Swaps in a new node and rebuilds both lists from its page model; styling settings chosen in
     * the constructor stay as they were.
     */
    public void updateAdapter(Node node) {
        this.node = node;
        page = (Page) (node.getModel());
        setSquaresFromPage();

    }

    /**
     * Copies the page's squares so sorting does not reorder the model's own list, then uses the
     * dispatcher's comparator for this node and page.
     */
    private void setSquaresFromPage() {
        allSquares = new ArrayList<>(page.getAllSquares());

        Collections.sort(allSquares, IliApplication.getInstance().getDispatcher().getSquareComparator(node, page));

        // Each square's new badge is recomputed here from the notification tracker, so a square
        // visited since the last rebuild loses its badge on the next update.
        for (Square square : allSquares) {
            boolean shouldBeNotified = false;//will be false anyway if the tracker is not initialised
            if (IliApplication.getInstance().getNotificationTracker() != null) {
                shouldBeNotified = IliApplication.getInstance().getNotificationTracker().shouldBeNotified(square.getLinkId(), null);
            }
            square.setMarkedAsNew(shouldBeNotified);
        }

        // A second copy is shown so later search filtering never changes allSquares.
        displaySquares = new ArrayList<>(allSquares);
        setDataList(displaySquares);

    }

    /**
     * Builds the title background for the old design: a vertical gradient with no corner rounding,
     * from the top color to textBackgroundColor at the bottom.
     */
    public GradientDrawable getGradientDrawable(int textBackgroundColor) {
        //Gradient starts transparent, goes to full color
        int[] colors = new int[2];
        // 0xFFFFFF has no alpha byte, so its alpha is 0 and the gradient starts fully transparent
        // white.
        colors[0] = 0xFFFFFF;
        colors[1] = textBackgroundColor;
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0f);
        return gradientDrawable;
    }

    /**
     * @param squareViewHolder holder of the given item / square
     *                         <p>
     *                         manage the layout of old square
     *                         <p>
     *                         This method manage the layout of the normal square
     *                         from the text colors of the page
     */
    private void manageOldSquareLayout(SquareViewHolder squareViewHolder) {
        // Both colors come from the activity for the current page, so every old-design square on a
        // page shares them.
        int backgroundColor = activity.getTextBackgroundColor(page);
        int textColor = activity.getTextColor(page);
        squareViewHolder.title.setTextColor(textColor);
        // setBackground needs API 16; older devices use the deprecated setBackgroundDrawable with
        // the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            squareViewHolder.titleContainer.setBackground(getGradientDrawable(backgroundColor));
        } else {
            squareViewHolder.titleContainer.setBackgroundDrawable(getGradientDrawable(backgroundColor));
        }
    }

    /**
     * Full-width squares take the double details and all others the single details, so the two
     * sizes can use different fonts, colors and alignment.
     */
    private void manageNewSquareLayout(Square square, SquareViewHolder squareViewHolder) {
        if (square.isWideSquare())
            applySquareDetails(squareViewHolder, doubleSquareDetails);
        else
            applySquareDetails(squareViewHolder, singleSquareDetails);
    }


    /**
     * @param squareViewHolder view holder of the given square
     * @param squareDetails    <p>
     *                         manage the layout of new square
     *                         <p>
     *                         This method manage the layout of the square
     *                         from the settings received from the server
     *                         for this page
     */
    private void applySquareDetails(SquareViewHolder squareViewHolder, SquareDetails squareDetails) {
        final String TOP = "top";
        final String CENTER = "center";
        final String BOTTOM = "bottom";
        final String BELOW = "below";
        final String LEADING = "leading";
        final String TRAILING = "trailing";

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // server's color strings must be in a form it accepts.
        String font = IliHelperMethods.getFontName(squareDetails.isFontBold());
        int fontColor = Color.parseColor(squareDetails.getFontColor());
        final int backgroundColorWithoutTransparency = Color.parseColor(squareDetails.getTextBackgroundColor());
        double alpha = squareDetails.getTextBackgroundAlpha();
        float textSize = squareDetails.getFontSize();

        // manage Text color
        squareViewHolder.title.setTextColor(fontColor);

        //manage text size
        squareViewHolder.title.setTextSize(textSize);
        //manage font
        squareViewHolder.title.setTypeface(Typeface.createFromAsset(IliApplication.getInstance().getAssets(), font));


        //manage background color
        final int backgroundColor = IliHelperMethods.adjustAlphaInColor(backgroundColorWithoutTransparency, (float) alpha);
        // Border lines use the font color at 30% opacity, so they always match the title text.
        final int lineColor = IliHelperMethods.adjustAlphaInColor(fontColor, .3F);

        if (squareDetails.isBorder()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                squareViewHolder.titleContainer.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_lines_background));
            else {
                //noinspection deprecation
                squareViewHolder.titleContainer.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.square_lines_background));
            }
            // Stroke width is one density-independent pixel rounded up, e.g. density 2.625 gives
            // ceil(2.625) = 3 px.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            //1 * the density of the display
            int targetLineWidth = (int) Math.ceil(1.f * metrics.density);

            // The border stroke is set on the layer with id drawable_textLines inside the
            // square_lines_background layer list; this cast fails if that resource stops being a
            // layer list with a gradient at that id.
            GradientDrawable titleContainerBackground = (GradientDrawable) ((LayerDrawable) squareViewHolder.titleContainer.getBackground()).findDrawableByLayerId(R.id.drawable_textLines);
            // mutate gives this background its own state, so changing the stroke does not change
            // other views that loaded the same drawable.
            titleContainerBackground.mutate();
            titleContainerBackground.setStroke(targetLineWidth, lineColor);
        }
        //it must be under the backgrounds setting or the setBackground clears alpha effects
        squareViewHolder.title.setBackgroundColor(backgroundColor);


        //manage alignment
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // manage verticalAlignment choose gravity
        int gravity = Gravity.NO_GRAVITY;
        // Any other vertical value adds no vertical bit, so the title keeps the frame's default
        // vertical placement.
        switch (squareDetails.getVerticalAlignment()) {
            case CENTER:
                gravity |= Gravity.CENTER_VERTICAL;
                break;
            case TOP:
                gravity |= Gravity.TOP;

                break;
            case BOTTOM:
                gravity |= Gravity.BOTTOM;
                break;
            case BELOW:
                // BELOW keeps the title at the bottom and, in the listener below, pads the image's
                // bottom by the measured title height.
                gravity |= Gravity.BOTTOM;
                // pad the image by the title height so the title sits below it
                squareViewHolder.title.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    // The listener removes itself on its first call, so the counter only reaches 1
                    // and the call returns false; that draw pass is dropped and the next one shows
                    // the padded image.
                    int iteration = 0;

                    @Override
                    public boolean onPreDraw() {
                        final int textHeight = squareViewHolder.title.getMeasuredHeight();
                        squareViewHolder.imageView.setPadding(0, 0, 0, textHeight);
                        squareViewHolder.title.getViewTreeObserver().removeOnPreDrawListener(this);
                        iteration++;
                        return iteration > 1;
                    }
                });
                break;
        }
        // manage horizontalAlignment
        switch (squareDetails.getHorizontalAlignment()) {

            // LEADING maps to START and TRAILING maps to END.
            case LEADING:
                // START and END follow the layout direction, so the same setting mirrors in
                // right-to-left languages.
                gravity |= Gravity.START;
                break;
            case TRAILING:
                gravity |= Gravity.END;
                break;
            case CENTER:
                gravity |= Gravity.CENTER_HORIZONTAL;
                break;
        }
        layoutParams.gravity = gravity;

        //manage offset
        int offsetHorizontal = (int) convertDpToPixel(squareDetails.getHorizontalOffset(), activity);
        int offsetVertical = (int) convertDpToPixel(squareDetails.getVerticalOffset(), activity);
        int defaultPadding = (int) convertDpToPixel(15, activity);

        //decide direction

        boolean pushToLeft = offsetHorizontal < 0;
        boolean pushToTop = offsetVertical > 0;
        int leftPadding = pushToLeft ? defaultPadding : Math.abs(offsetHorizontal) + defaultPadding;
        int rightPadding = pushToLeft ? Math.abs(offsetHorizontal) + defaultPadding : defaultPadding;
        int topPadding = pushToTop ? Math.abs(offsetVertical) : 0;
        int bottomPadding = !pushToTop ? Math.abs(offsetVertical) : 0;
        layoutParams.setMargins(leftPadding, topPadding, rightPadding, bottomPadding);

        // The new params replace the container's previous ones, so each bind recomputes gravity
        // and margins from scratch.
        squareViewHolder.titleContainer.setLayoutParams(layoutParams);
        squareViewHolder.titleContainer.requestLayout();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. 15 dp at 480 dpi becomes 15 * 3 = 45
     * px.
     */
    private float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public long getItemId(int position) {
        try {
            return displaySquares.get(position).getId().hashCode();
        } catch (IndexOutOfBoundsException ex) {
            return super.getItemId(position);
        }
    }

    /**
     * Matches the query anywhere in the title, ignoring case; an empty query restores every square
     * in sorted order.
     */
    public void search(String query) {
        if (query.isEmpty())
            displaySquares = new ArrayList<>(allSquares);
        else {
            displaySquares = new ArrayList<>();
            for (Square square : allSquares)
                if (square.getTitle().toLowerCase().contains(query.toLowerCase()))
                    displaySquares.add(square);
        }
        setDataList(displaySquares);
    }

    /**
     * Resolves the node a square links to and hands it to the page fragment's callback, or shows
     * an error if nothing matches.
     */
    public void openSquare(Square square) {

        // The first lookup is among this node's children; the tracker records it as visited before
        // any fallback lookup.
        Node child = node.getChild(square.getLinkId(), square.getLinkto());
        if (IliApplication.getInstance().getNotificationTracker() != null) {
            IliApplication.getInstance().getNotificationTracker().markVisited(child);
        }

        //pages and menus are looked up among the page nodes
        if ("page".equals(square.getLinkto()) || "menu".equals(square.getLinkto())) {
            List<Node> pageNodeList = IliApplication.getInstance().getCacheTree().getPagesNodes();
            for (Node pageNode : pageNodeList) {
                if (pageNode.getId().equals(square.getLinkId()))
                    child = pageNode;
            }
        }
        // Last fallback: a lookup by id and link type across the whole cached tree.
        if (child == null)
            child = IliApplication.getInstance().getCacheTree().getNode(square.getLinkId(), square.getLinkto());
        if (child == null) {
            Toast.makeText(activity, "Error from server", Toast.LENGTH_SHORT).show();
            Log.e("ERROR SQUARE", square.getLinkto() + square.getLinkId());
        } else {
            openSquareHandler.onItemSelected(child, square);
        }
    }

    /**
     * Holds one square's views; its constructor applies the settings that do not depend on the
     * bound square, and bind applies the rest.
     */
    private class SquareViewHolder extends BaseViewHolder<Square, OnRecyclerItemClickListener<Square>> {
        public StretchedImageView imageView;
        public ImageView liveIcon;
        public LinearLayout titleContainer, peopleCountContainer;
        public TextView title;
        public ImageView badgeMark;
        public TextView peopleCount;
        public FrameLayout frameLayout_staticSquare, frameLayout_dynamicSquare;
        public LinearLayout squareContainer;
        public boolean hasNewSquareDesign;
        /**
         * The square most recently bound, checked by the manifest callback to drop responses that
         * arrive after the holder was reused.
         */
        private Square boundSquare;

        public SquareViewHolder(View v, boolean hasNewSquareDesign) {
            super(v);
            this.hasNewSquareDesign = hasNewSquareDesign;
            liveIcon = v.findViewById(R.id.liveVideoIcon);
            squareContainer = v.findViewById(R.id.imagelayout);
            imageView = v.findViewById(R.id.image);
            titleContainer = v.findViewById(R.id.text_container);
            title = v.findViewById(R.id.title);
            badgeMark = v.findViewById(R.id.square_notification_image_view);
            peopleCount = v.findViewById(R.id.people_count);
            peopleCountContainer = v.findViewById(R.id.count);
            frameLayout_staticSquare = v.findViewById(R.id.frameLayout_staticSquare);
            frameLayout_dynamicSquare = v.findViewById(R.id.frameLayout_dynamicSquare);

            // transparent regions of the image should stay transparent
            squareContainer.setBackgroundColor(Color.TRANSPARENT);
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundColor(Color.TRANSPARENT);

            // Page spacing is applied as equal padding on all four sides of each square, so two
            // neighbouring squares are separated by twice the setting.
            if (pageLayout != null) {
                int spacing = (int) convertDpToPixel(pageLayout.getSpacingBetweenIcons(), activity);
                squareContainer.setPadding(spacing, spacing, spacing, spacing);
            }
            // For the old design the final gravity set is CENTER_HORIZONTAL for both the container
            // and the title, since it follows the direction-based setting.
            if (!hasNewSquareDesign) { // new design doesn't have text alignment (isRightToLeft is for language direction)
                if (IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
                    //RTL
                    titleContainer.setGravity(Gravity.RIGHT);
                    title.setGravity(Gravity.RIGHT);
                } else {
                    titleContainer.setGravity(Gravity.LEFT);
                    title.setGravity(Gravity.LEFT);
                }

                titleContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position indexes displaySquares, which works because the base
                    // adapter always shows that same list.
                    openSquare(displaySquares.get(getLayoutPosition()));
                }
            });
        }

        @Override
        public void bind(final Square square, OnRecyclerItemClickListener<Square> listener) {
            boundSquare = square;
            // load the dynamic square manifest
            if (getItemViewType() == DYNAMIC_SQUARE) {
                switchLayouts(true);
                String url = square.getDynamicManifestUrl();
                // The callback keeps this holder. If the holder is rebound before the response
                // arrives, the response is dropped, as the holder then shows another square.
                final SquareViewHolder squareViewHolder = this;
                IliApplication.getInstance().getIliRequester().getDynamicManifest(url, new NetworkResponseHandler<DynamicManifest>() {
                    @Override
                    public void onSuccess(DynamicManifest dynamicManifest) {
                        if (squareViewHolder.boundSquare != square)
                            return;
                        // A usable alternative fills the dynamic frame; otherwise the holder falls
                        // back to the static image already loaded below.
                        Attribute supportedAttribute = getSupportedAttribute(dynamicManifest.getAlternatives());
                        if (supportedAttribute == null) {
                            switchLayouts(false);
                        } else {
                            manageDynamicSquareLayout(supportedAttribute, square, squareViewHolder);
                        }
                    }

                    @Override
                    public void onRequestAddedToQueue(int id) {
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                        // A failed request reverts to the static layout only if the holder still
                        // shows the same square.
                        if (squareViewHolder.boundSquare == square)
                            switchLayouts(false);
                    }
                });
            }

            //manage double width

            if (square.isWideSquare()) {
                //Wait for the container to be measured then make the imageView fill it
                final SquareViewHolder squareViewHolder = this;
                imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int containerMeasuredWidth = squareContainer.getMeasuredWidth();
                        int containerMeasuredHeight = squareContainer.getMeasuredHeight();
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) squareViewHolder.imageView.getLayoutParams();
                        layoutParams.width = containerMeasuredWidth;
                        layoutParams.height = containerMeasuredHeight;
                        layoutParams.gravity = Gravity.CENTER;

                        squareViewHolder.imageView.setLayoutParams(layoutParams);
                        squareViewHolder.imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Returning true lets the draw go on with the sizes just set; the listener
                        // removes itself so later draws keep them.
                        return true;
                    }
                });
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                squareContainer.setLayoutParams(layoutParams);
            } else {
                // A holder that showed a wide square takes one column again, with its image at the
                // layout's own size.
                ((StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams()).setFullSpan(false);
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Live stream state and viewers count
            LiveStream liveStream = null;
            // The live icon and viewer count only apply to squares linking to a livestream child
            // of this node; if that child is missing, the icon keeps the visibility it had from
            // the holder's last bind.
            if ("livestream".equals(square.getLinkto())) {
                Node child = SquaresAdapter.this.node.getChild(square.getLinkId(), square.getLinkto());
                if (child != null) {
                    liveStream = ((LiveStream) child.getModel());
                    if (liveStream.isLive())
                        liveIcon.setVisibility(View.VISIBLE);
                    else
                        liveIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                liveIcon.setVisibility(View.INVISIBLE);
            }
            String totalNumberOfViewers = square.getTotalNumberOfViewers();
            // The count shows only when the stream exists, its model allows the counter, and the
            // square has a viewers string.
            if (liveStream != null && liveStream.shouldShowViewersCounter() && totalNumberOfViewers != null) {
                peopleCountContainer.setVisibility(View.VISIBLE);
                peopleCount.setText(totalNumberOfViewers);
            } else
                peopleCountContainer.setVisibility(View.GONE);

            // Load image via Picasso.
            // Callback can be used to handle failures.
            final SquareViewHolder squareViewHolder = this;

            // The placeholder shows while loading and the failure image replaces it on error;
            // nothing is done on success.
            Picasso
                    .with(IliApplication.getInstance())
                    .load(square.getImageUrl())
                    .placeholder(R.drawable.default_image)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            squareViewHolder.imageView.setImageResource(R.drawable.default_image_failed);
                        }
                    });

            //manage new badge
            if (square.isMarkedAsNew()) {
                // Show "New" mark
                badgeMark.setVisibility(View.VISIBLE);
            } else {
                // Hide mark
                badgeMark.setVisibility(View.GONE);
            }

            //manage visibility of the names of the squares
            if (square.showName() == null || square.showName()) {
                // Set title text
                titleContainer.setVisibility(View.VISIBLE);
                title.setText(square.getTitle());
            } else
                titleContainer.setVisibility(View.GONE);

            //now we call the methods of layouts.
            if (hasNewSquareDesign) {
                SquaresAdapter.this.manageNewSquareLayout(square, this);
            } else {
                SquaresAdapter.this.manageOldSquareLayout(this);
            }
        }

        /**
         * Exactly one of the static and dynamic frames is visible after each call.
         */
        private void switchLayouts(boolean dynamic) {
            frameLayout_staticSquare.setVisibility(dynamic ? View.GONE : View.VISIBLE);
            frameLayout_dynamicSquare.setVisibility(dynamic ? View.VISIBLE : View.GONE);
        }

        @Nullable
        private Attribute getSupportedAttribute(@NonNull List<Attribute> alternatives) {
            if (alternatives.size() == 0) {
                return null;
            }
            List<Attribute> attributeList = DynamicHelperMethods.filterManifest(alternatives, activity);

            if (attributeList.size() > 0) {
                Attribute firstAttribute = attributeList.get(0);
                if (firstAttribute.getScore() != 0) {
                    return firstAttribute;
                }
            }
            return null;
        }

        /**
         * Rebuilds the dynamic frame for the chosen alternative; any type other than GIF or
         * image-with-text, or missing content, shows the static layout instead.
         */
        private void manageDynamicSquareLayout(Attribute attribute, Square square, SquareViewHolder squareViewHolder) {
            String attributeType = attribute.getType();
            final LayoutInflater inflater = LayoutInflater.from(activity);
            // Clearing the frame first keeps a reused holder from stacking content from earlier
            // squares.
            squareViewHolder.frameLayout_dynamicSquare.removeAllViews();
            JsonObject content = attribute.getContent();
            if (content == null) {
                switchLayouts(false);
                return;
            }
            if (DynamicTypes.GIF.getType().equals(attributeType)) {
                Log.d("DynamicSquare", "manageDynamicSquareLayout: dynamic square GIF");
                View view = inflater.inflate(R.layout.square_item_gif, null, false);
                squareViewHolder.frameLayout_dynamicSquare.addView(view);

                GifContent gifContent = gson.fromJson(content, GifContent.class);
                SimpleDraweeView simpleDraweeView = squareViewHolder.frameLayout_dynamicSquare.findViewById(R.id.gif_dynamicSquare);
                final String url = gifContent.getUrl();
                final Integer height = gifContent.getHeight();
                final Integer width = gifContent.getWidth();
                // With no URL the GIF view is inflated but left empty.
                if (url != null) {
                    //if the width or the height wasn't there, keep the default.
                    if (height != null && width != null) {
                        // Width, height and padding from the content are used directly as pixel
                        // sizes and margins on the dynamic frame, not converted from dp.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                        int padding = gifContent.getPadding();
                        layoutParams.setMargins(padding, padding, padding, padding);
                        frameLayout_dynamicSquare.setLayoutParams(layoutParams);
                    }
                    // Fresco loads the URL and starts any animation as soon as it is ready.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(url)
                            .setAutoPlayAnimations(true)
                            .build();
                    simpleDraweeView.setController(controller);
                }
            } else if (DynamicTypes.IMAGE_WITH_TEXT.getType().equals(attributeType)) {
                Log.d("DynamicSquare", "manageDynamicSquareLayout: dynamic square with image");
                View view = inflater.inflate(R.layout.square_item_image_with_text, null, false);
                squareViewHolder.frameLayout_dynamicSquare.addView(view);

                ImageWithTextContent imageWithTextContent = gson.fromJson(content, ImageWithTextContent.class);
                String text = imageWithTextContent.getText();
                String imageUrl = imageWithTextContent.getImage();
                TextView textView_imageDetails = squareViewHolder.frameLayout_dynamicSquare.findViewById(R.id.textView_imageDetails);
                final StretchedImageView imageView_background = squareViewHolder.frameLayout_dynamicSquare.findViewById(R.id.imageView_background);
                final RelativeLayout relativeLayout_ImageWithText = squareViewHolder.frameLayout_dynamicSquare.findViewById(R.id.relativeLayout_ImageWithText);

                // Only fitXY and centerCrop change the scale type; any other value keeps the
                // layout's own scale type.
                switch (imageWithTextContent.getCrop()) {
                    case "fitXY":
                        imageView_background.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    case "centerCrop":
                        imageView_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                }

                // The text block is styled only when there is text; otherwise it is hidden and the
                // image fills the square alone.
                if (text != null && !text.isEmpty()) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView_imageDetails.getLayoutParams();
                    //prepare the alignment rules
                    String verticalAlignment = imageWithTextContent.getVerticalAlignment();
                    String horizontalAlignment = imageWithTextContent.getHorizontalAlignment();
                    // The helper turns the two alignment strings into RelativeLayout rules, all
                    // added to the text view's existing params.
                    int[] rules = IliHelperMethods.getAlignmentRulesFromString(verticalAlignment, horizontalAlignment);
                    for (int rule : rules)
                        layoutParams.addRule(rule);
                    //add the rules to the textView "layout"
                    textView_imageDetails.setLayoutParams(layoutParams);

                    textView_imageDetails.setText(text);
                    textView_imageDetails.setTextColor(Color.parseColor(imageWithTextContent.getTextColor()));
                    textView_imageDetails.setTextSize(imageWithTextContent.getFontSize());
                    // The shadow color fills the text view's whole background rather than drawing
                    // a text shadow.
                    textView_imageDetails.setBackgroundColor(Color.parseColor(imageWithTextContent.getShadowColor()));
                    switch (imageWithTextContent.getFontWeight()) {
                        case "bold":
                            textView_imageDetails.setTypeface(textView_imageDetails.getTypeface(), Typeface.BOLD);
                            break;
                    }
                    switch (imageWithTextContent.getFontStyle()) {
                        case "italic":
                            textView_imageDetails.setTypeface(textView_imageDetails.getTypeface(), Typeface.ITALIC);
                    }
                } else {
                    textView_imageDetails.setVisibility(View.GONE);
                }
                //resize the container to the image's aspect ratio once measured
                final Integer imageWidth = imageWithTextContent.getWidth();
                final Integer imageHeight = imageWithTextContent.getHeight();
                if (imageHeight != null && imageWidth != null) {
                    imageView_background.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            int imageViewContainerWidth = imageView_background.getMeasuredWidth();
                            int[] stretchedMeasuredDimensions = IliHelperMethods.getStretchedMeasuredDimensions(imageViewContainerWidth, imageWidth, imageHeight);
                            relativeLayout_ImageWithText.getLayoutParams().width = stretchedMeasuredDimensions[0];
                            relativeLayout_ImageWithText.getLayoutParams().height = stretchedMeasuredDimensions[1];
                            relativeLayout_ImageWithText.requestLayout();
                            imageView_background.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Returning false drops this draw so the next pass uses the new
                            // container size; the listener removes itself, so this happens only
                            // once.
                            return false;
                        }
                    });
                }

                // A missing or empty image URL shows the failure image at once, with no network
                // request.
                if (imageUrl != null && !imageUrl.isEmpty())
                    Picasso.with(activity).load(imageUrl).into(imageView_background, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            imageView_background.setImageResource(R.drawable.default_image_failed);
                        }
                    });
                else {
                    imageView_background.setImageResource(R.drawable.default_image_failed);
                }
            } else {
                switchLayouts(false);
            }
        }
    }
}
