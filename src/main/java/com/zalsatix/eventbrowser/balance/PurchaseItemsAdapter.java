/*
 * Turns a list of items of any type T into list rows. Subclasses say how to read an item's value,
 * description, price, id and analytics metadata, and the adapter writes the first three into the
 * row's text views. updateData swaps in a new list and redraws the rows. setLock decides whether a
 * row click reaches the callbacks.
 */
package com.zalsatix.eventbrowser.balance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;

/**
 * List adapter of purchasable items: each row shows value, description and price, and a click
 * hands the item to the callbacks unless the list is locked.
 */
public abstract class PurchaseItemsAdapter<T> extends BaseAdapter {

    private BalanceCallbacks<T> callbacks;
    /**
     * Starts empty, so getCount is 0 until the first updateData.
     */
    private ArrayList<T> items = new ArrayList<>();
    private boolean isLocked;

    public PurchaseItemsAdapter(BalanceCallbacks<T> callbacks) {
        this.callbacks = callbacks;
    }

    public abstract String getValue(T item);

    public abstract String getDescription(T item);

    public abstract String getPrice(T item);

    public abstract String getId(T item);

    public abstract AnalyticsTracker.PurchaseMetadata getPurchaseMetadata(T item);

    public void updateData(ArrayList<T> items) {
        // The given list itself is kept, not a copy.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * No redraw is needed, because each click reads the flag when it happens, so rows already on
     * screen follow the new value at once.
     */
    public void setLock(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow positions rather than items after
        // updateData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps its old views, but all three texts and the click listener are set
        // again below, so it shows only this position's item.
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.balance_purchase_item, parent, false);
        }
        final T item = getItem(position);
        ((TextView) row.findViewById(R.id.purchase_item_value)).setText(getValue(item));
        ((TextView) row.findViewById(R.id.purchase_item_description)).setText(getDescription(item));
        ((TextView) row.findViewById(R.id.purchase_item_price)).setText(getPrice(item));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during a transaction or a load are ignored.
                if (!isLocked) {
                    // The item's value is passed as the title argument.
                    callbacks.onItemClicked(getId(item), getValue(item), getPurchaseMetadata(item));
                }
            }
        });
        return row;
    }
}
