/*
 * Turns PremiumBannerItem data into pages for the zhpan banner view: each page inflates
 * half_screen_banner, gets a PremiumBannerHolder holding the constructor's Context, and is filled
 * by that holder's bindData when bound.
 */
package openvpn.vpn.banner;

import android.content.Context;
import android.view.View;

import com.zhpan.bannerview.BaseBannerAdapter;

import openvpn.vpn.R;

public class PremiumBannerAdapter extends BaseBannerAdapter<PremiumBannerItem, PremiumBannerHolder> {
    Context con;
    public PremiumBannerAdapter(Context con){
        this.con = con;
    }

    @Override
    public PremiumBannerHolder createViewHolder(View itemView, int viewType) {
        // itemView 由 getLayoutId 返回的布局创建
        return new PremiumBannerHolder(itemView, con);
    }

    @Override
    public int getLayoutId(int viewType) {
        // 返回 item 布局的 layout id
        return R.layout.half_screen_banner;
    }

    @Override
    protected void onBind(PremiumBannerHolder bannerHolder, PremiumBannerItem bannerItem, int position, int pageSize) {
        // Position and pageSize pass straight through; the holder reads neither of them.
        bannerHolder.bindData(bannerItem, position,pageSize);
    }

}
