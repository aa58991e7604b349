package com.zalsatix.recycler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list of items; each holder binds its item together with the listener.
 */
public abstract class GenericRecyclerViewAdapter<T, L extends OnRecyclerItemClickListener<T>, VH extends BaseViewHolder<T, L>> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected L listener;
    private List<T> dataList;

    public GenericRecyclerViewAdapter(Context context, L listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the shown items and redraws the list.
     */
    public void setDataList(List<T> dataList) {
        // The list is kept, not copied; later changes to it show only after another setDataList or
        // notify call.
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Only reached for positions below getItemCount, so dataList is not null here.
        holder.bind(dataList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter works before setDataList is first called.
        return dataList == null ? 0 : dataList.size();
    }
}
