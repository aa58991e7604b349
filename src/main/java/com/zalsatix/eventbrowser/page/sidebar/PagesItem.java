package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Page;

import java.util.List;

/**
 * This represents the list of the pages in the side menu. This is achieved in two ways:
 * <ul>
 *     <li>
 *         On first click, this shows all the visible pages that can be opened.
 *     </li>
 *     <br />
 *     <li>
 *         On the second, third, nth... click, this collapses/opens the list.
 *     </li>
 * </ul>
 */
public class PagesItem extends SideBarItem {

    /** The adapter that manages the underlying list of pages. */
    protected PagesAdapter pagesAdapter = getPagesAdapter();

    /**
     * The pages adapter is built during field initialisation, so it reads the visible page nodes
     * once, when this item is created.
     */
    public PagesItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    /**
     * Builds and returns our {@link PagesAdapter}.
     *
     * @return instance of {@link PagesAdapter}
     */
    protected PagesAdapter getPagesAdapter(){
        return new PagesAdapter();
    }

    @Override
    public void onClick(View view) {
        // Each click passes the inner list to the adapter, which fills it on one click and empties
        // it on the next; this toggles the accordion.
        LinearLayout innerListView = (LinearLayout) view.findViewById(R.id.inner_list_view);
        pagesAdapter.setLinearLayout(innerListView);
    }

    @Override
    public View getView() {
        View listItem = null;

        LayoutInflater inflater = (LayoutInflater) pageActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listItem = inflater.inflate(R.layout.drawer_list_item, null);
        ImageView imageView = (ImageView) listItem.findViewById(R.id.icon);
        TextView tv = (TextView) listItem.findViewById(R.id.title);

        imageView.setImageResource(R.drawable.page);
        applyColorFilter(imageView);
        tv.setText(R.string.pages);


        listItem.setBackgroundColor(backgroundColor);
        tv.setTextColor(fontColor);

        if (typeface != null) {
            tv.setTypeface(typeface);
        }

        return listItem;
    }

    /**
     * This class handles the list of pages inside side menu.
     */
    protected class PagesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /** The inner list of the pages. */
        protected LinearLayout accordion;

        /** The nodes of the visible pages. */
        private List<Node> pageNodes;

        public PagesAdapter(){
            // May be null; getCount treats that as zero pages.
            pageNodes = IliApplication.getInstance().getCacheTree().getVisiblePagesNodes();
        }

        @Override
        public int getCount() {
            return (pageNodes != null) ? pageNodes.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return pageNodes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /** Represents an item in the list of the pages. */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View listItem = view;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) pageActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItem = inflater.inflate(R.layout.drawer_list_item, null);
            }

            ImageView imageView = (ImageView) listItem.findViewById(R.id.icon);
            TextView tv = (TextView) listItem.findViewById(R.id.title);

            // Items are matched by position, so pageNodes must not change while the accordion is
            // shown.
            Node node = pageNodes.get(position);
            Page page = (Page) node.getModel();
            // The node is kept on the row view so the click handler can find the page without
            // knowing its position.
            listItem.setTag(node);

            // The first visible page is treated as the home page and is the only row with an icon;
            // the others keep the icon space invisible so titles stay aligned.
            if(position == 0){
                // home page
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.side_item_home);
            }else{
                imageView.setVisibility(View.INVISIBLE);
            }

            tv.setText(page.getTitle());

            listItem.setBackgroundColor(backgroundColor);
            tv.setTextColor(fontColor);

            if (typeface != null) {
                tv.setTypeface(typeface);
            }

            return listItem;
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // The node comes from the view tag set in getView, which is why the adapter view and
            // index arguments can be null and zero.
            Node node = (Node) view.getTag();
            pageActivity.openPage(node);
            pageActivity.closeDrawers();
        }

        /**
         * This sets this adapter to a linear layout.
         *
         * @param linearLayout The layout to be set
         */
        public void setLinearLayout(LinearLayout linearLayout) {
            // A null tag means the list is currently empty. The tag set below marks it as filled,
            // so the next call takes the else branch and collapses it.
            if (linearLayout != null && linearLayout.getTag() == null) {
                accordion = linearLayout;
                accordion.removeAllViews();
                for (int i = 0; i < getCount(); i++) {
                    View child = getView(i, null, linearLayout);
                    accordion.addView(child);
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rows are added to a plain LinearLayout rather than an AdapterView,
                            // so clicks are forwarded by hand with placeholder arguments.
                            onItemClick(null, v, 0, 0);
                        }
                    });
                }

                // The parent's height is reset to wrap content so that it grows to fit the newly
                // added rows.
                ViewGroup.LayoutParams params = ((View)accordion.getParent()).getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((View)accordion.getParent()).setLayoutParams(params);

                accordion.invalidate();
                accordion.requestLayout();
                // The marker only needs to be non-null; removeLinearLayout clears it to allow
                // refilling.
                accordion.setTag("ALREADY SET");
                accordion.setBackgroundColor(backgroundColor);
            } else {
                removeLinearLayout();
            }
        }

        /**
         * Empties the inner list, clears its tag and releases the reference to it.
         */
        public void removeLinearLayout() {

            // Nothing to collapse if the list was never filled or was already cleared.
            if(accordion == null)
                return;

            accordion.removeAllViews();
            accordion.setTag(null);
            accordion = null;

        }
    }


}
