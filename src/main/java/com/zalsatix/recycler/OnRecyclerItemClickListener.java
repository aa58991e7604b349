package com.zalsatix.recycler;

/**
 * Listener handed to each {@link BaseViewHolder} when it binds an item of type T.
 */
public interface OnRecyclerItemClickListener<T> {
}
