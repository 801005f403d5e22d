/*
 * Stand-in for the BannerViewPager library: a FrameLayout holding a ViewPager2 that pages through
 * the data given to create(), using the adapter given to setAdapter().
 */
package com.zhpan.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

/**
 * This stub only sets the data and adapter, while the library by default also loops the pages and
 * starts auto-play.
 */
public class BannerViewPager<T> extends FrameLayout {
    private final ViewPager2 viewPager;
    private BaseBannerAdapter<T, ?> bannerAdapter;

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T, ?> adapter) {
        this.bannerAdapter = adapter;
        return this;
    }

    public void create(List<T> data) {
        if (bannerAdapter == null) {
            throw new NullPointerException("You must set adapter for BannerViewPager");
        }
        bannerAdapter.setData(data);
        if (viewPager.getAdapter() != bannerAdapter) {
            viewPager.setAdapter(bannerAdapter);
        }
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }
}
