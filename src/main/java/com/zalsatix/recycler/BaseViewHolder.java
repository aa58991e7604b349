package com.zalsatix.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder that shows one item of type T, with the adapter's listener.
 */
public abstract class BaseViewHolder<T, L> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called again for each item a recycled holder shows, so bind sets all of the holder's state.
     */
    public abstract void bind(T item, L listener);
}
