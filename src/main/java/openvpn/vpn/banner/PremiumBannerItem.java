package openvpn.vpn.banner;

/**
 * One page of the premium features pager: a Lottie animation (raw resource), a title and a
 * description.
 */
public class PremiumBannerItem {
    private final int imageResource;
    private final String title;
    private final String description;

    public PremiumBannerItem(int imageResource, String title, String description) {
        this.imageResource = imageResource;
        this.title = title;
        this.description = description;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
