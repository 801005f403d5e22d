/*
 * Stand-in for the BannerViewPager library: the pages' adapter. It keeps the data list, inflates
 * getLayoutId(viewType) for each page and binds every page through onBind.
 */
package com.zhpan.bannerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBannerAdapter<T, H extends BaseViewHolder<T>> extends RecyclerView.Adapter<H> {
    protected final List<T> mList = new ArrayList<>();

    public abstract H createViewHolder(View itemView, int viewType);

    public abstract int getLayoutId(int viewType);

    protected abstract void onBind(H holder, T data, int position, int pageSize);

    @Override
    public H onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(getLayoutId(viewType), parent, false);
        // Pages of a ViewPager2 must fill it.
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return createViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(H holder, int position) {
        onBind(holder, mList.get(position), position, mList.size());
    }

    @Override
    public int getItemCount() {
        // Returns only the list size, so pages never wrap around, unlike BannerViewPager, which
        // reports a very large count when looping with several pages.
        return mList.size();
    }

    void setData(List<T> data) {
        mList.clear();
        if (data != null) {
            mList.addAll(data);
        }
        notifyDataSetChanged();
    }
}
