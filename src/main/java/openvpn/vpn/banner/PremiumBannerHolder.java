/*
 * Fills one premium banner page by finding the Lottie view, title and description in the inflated
 * layout and copying the item's animation resource and texts into them.
 */
package openvpn.vpn.banner;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.zhpan.bannerview.BaseViewHolder;

import openvpn.vpn.R;

public class PremiumBannerHolder extends BaseViewHolder<PremiumBannerItem> {
    Context context;

    /**
     * Leaves context null, which bindData tolerates because it never reads context.
     */
    PremiumBannerHolder(View itemView) {
        super(itemView);
    }
    PremiumBannerHolder(View itemView, Context con) {
        super(itemView);
        this.context = con;
    }

    @Override
    public void bindData(PremiumBannerItem data, int position, int pageSize) {
        // 根据数据刷新 UI
        LottieAnimationView imageView = itemView.findViewById(R.id.premium_banner_img);
        // A failure to load the animation is only logged, so the title and description below are
        // still set.
        try {
            imageView.setAnimation(data.getImageResource());
        } catch (Exception ex) {
            Log.d("AVVBANNER", ex.toString());
        }
        TextView title = itemView.findViewById(R.id.premium_banner_title);
        TextView desc = itemView.findViewById(R.id.premium_banner_description);
        title.setText(data.getTitle());
        desc.setText(data.getDescription());

    }
}
