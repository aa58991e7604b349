package com.zalsatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrolling row of tabs for a ViewPager, one per page title. A click on a tab opens its page,
 * and the tab of the page in view is underlined with the indicator colour, following the swipe.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * How much of the previous tab, in dp, stays in view at the left after a scroll.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private int textColor = Color.WHITE;
    private Typeface typeface;
    /**
     * Defaults until setParameters; styleTab reads these fields, so tabs built later get the
     * current values.
     */
    private int textSizeSp = 12;
    private int tabPaddingDips = 16;
    private final int titleOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Few tabs share the whole width.
        setFillViewport(true);
        titleOffset = dipsToPixels(TITLE_OFFSET_DIPS);
        tabStrip = new TabStrip(context);
        // The strip is the scroll view's only child, as HorizontalScrollView allows just one.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The underline colours; with more than one, the tabs take them in turn.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // Kept as given; a null or empty array makes the underline take the title colour.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Background and title colours, title typeface, title size in sp and padding around each
     * title in dp.
     */
    public void setParameters(int backgroundColor, int textColor, Typeface typeface, int textSizeSp, int tabPaddingDips) {
        setBackgroundColor(backgroundColor);
        this.textColor = textColor;
        this.typeface = typeface;
        this.textSizeSp = textSizeSp;
        this.tabPaddingDips = tabPaddingDips;
        // Restyles the tabs that exist; tabs built later pick up the new values in
        // populateTabStrip.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            styleTab((TextView) tabStrip.getChildAt(i));
        }
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        // The pager's adapter must already be set, since populateTabStrip reads its pages.
        populateTabStrip();
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * To be called before the pager's adapter changes its pages: the old tabs go, so no page
     * change during the update reaches a tab that no longer matches its page.
     */
    public void prepareTabStripUpdate() {
        // Only clears the tabs; onPageScrolled then finds no tab and returns until updateTabStrip
        // rebuilds them.
        tabStrip.removeAllViews();
    }

    /**
     * Builds the tabs again from the adapter's pages and selects the tab at index.
     */
    public void updateTabStrip(int index) {
        tabStrip.removeAllViews();
        populateTabStrip();
        selectTab(index);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // One tab per page, titled by getPageTitle; a null title leaves the tab empty.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            tab.setAllCaps(true);
            styleTab(tab);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 together with fillViewport shares spare width among few tabs; many tabs
            // keep their text width and scroll.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private void styleTab(TextView tab) {
        tab.setTextColor(textColor);
        tab.setTypeface(typeface);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        int padding = dipsToPixels(tabPaddingDips);
        // The same padding on all four sides, e.g. 16 dp gives 32 px at density 2.
        tab.setPadding(padding, padding, padding, padding);
    }

    private void selectTab(final int index) {
        // Offset 0 puts the underline wholly under the tab at index.
        tabStrip.onPageChanged(index, 0);
        // New tabs have their place only after the next layout.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToTab(index, 0);
            }
        });
    }

    private void scrollToTab(int index, int offset) {
        // Null when index is out of range, e.g. before the tabs are built; then nothing scrolls.
        View tab = tabStrip.getChildAt(index);
        if (tab != null) {
            int x = tab.getLeft() + offset;
            // The first tab at rest stays flush left; otherwise x moves back, e.g. a tab at 300 px
            // with 24 dp at density 2 scrolls to 252.
            if (index > 0 || offset > 0) {
                // Keeps a part of the previous tab in view.
                x -= titleOffset;
            }
            // HorizontalScrollView keeps x within its scroll range, so a negative value stops at
            // the start.
            scrollTo(x, 0);
        }
    }

    private int dipsToPixels(int dips) {
        // Truncates, e.g. 3 dp at density 1.5 is 4.5 and gives 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is SCROLL_STATE_IDLE, so a page set from code before any drag selects
         * its tab at once.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair in view; positionOffset runs from 0 toward 1
            // as the next page comes in.
            View tab = tabStrip.getChildAt(position);
            if (tab == null) {
                return;
            }
            tabStrip.onPageChanged(position, positionOffset);
            // The scroll follows the swipe, e.g. half way past a 200 px tab adds 100 px.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            // While idle no scroll events follow, so the tab is selected here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                selectTab(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell a swipe, which onPageScrolled already tracks, from a
            // jump made at rest.
            scrollState = state;
        }
    }

    /**
     * The row of tab views, drawing the underline below the selected tab, or between it and the
     * next one during a swipe.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        private int[] indicatorColors;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the underline is never drawn.
            setWillNotDraw(false);
            indicatorThickness = dipsToPixels(INDICATOR_THICKNESS_DIPS);
        }

        void onPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int getIndicatorColor(int position) {
            if (indicatorColors == null || indicatorColors.length == 0) {
                return textColor;
            }
            // Colours cycle by position, e.g. with two colours the tab at 3 takes the second.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = getIndicatorColor(selectedPosition);
            View next = getChildAt(selectedPosition + 1);
            // The colour stays that of the selected tab for the whole swipe.
            if (selectionOffset > 0f && next != null) {
                // Moves the edges between the two tabs, e.g. offset 0.25 with lefts 0 and 200
                // gives 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            // Covers the bottom indicatorThickness pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
