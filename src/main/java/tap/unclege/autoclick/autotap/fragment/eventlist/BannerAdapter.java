/*
 * Supplies banner pages to a Banner pager from a list of items and builds one view per item when
 * the pager asks. The constructor seeds the list with a single non-clickable static banner
 * carrying the app's own package name, so the count starts at one. createView picks the view path
 * by item type. Image items are inflated from a layout and wired to the click listener unless they
 * are static. Any other item is cast to an ad banner, and the ad's own view is reused after being
 * detached from any earlier parent.
 */
package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.ads.NativeAd;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.widget.Banner;

public class BannerAdapter extends Banner.LoopPagerAdapter {
    /**
     * Base type for list entries; createView dispatches on the concrete subclass.
     */
    public abstract class BannerItem {
    }

    /**
     * Banner showing a drawable; packageName is the value passed to the click listener.
     */
    class ImageBanner extends BannerItem {
        final String packageName;
        @DrawableRes
        final int imageRes;

        ImageBanner(String packageName, @DrawableRes int imageRes) {
            this.packageName = packageName;
            this.imageRes = imageRes;
        }
    }

    /**
     * Image banner that createImageView leaves non-clickable, so it never reports clicks.
     */
    class StaticBanner extends ImageBanner {

        StaticBanner(String packageName, @DrawableRes int imageRes) {
            super(packageName, imageRes);
        }
    }

    /**
     * Entry whose view comes from a native ad object instead of an inflated layout.
     */
    class AdBanner extends BannerItem {
        private NativeAd ad;

        protected AdBanner() {
        }
    }

    public interface ClickListener {
        void onBannerClick(String packageName);
    }

    private final Context context;
    private final ClickListener listener;
    /**
     * Entries indexed by realPosition; the list size is the count reported to the pager.
     */
    private List<BannerItem> items = new ArrayList<>();

    public BannerAdapter(Context context, ClickListener listener) {
        this.context = context;
        this.listener = listener;

        addDefaultBanner(context);
    }

    private void addDefaultBanner(Context context) {
        items.add(new StaticBanner(context.getPackageName(), R.drawable.game_bg));
    }

    @Override
    protected View createView(ViewGroup parent, int realPosition) {
        // realPosition indexes items directly, so it must lie in 0..getRealCount()-1.
        BannerItem item = items.get(realPosition);
        // StaticBanner extends ImageBanner, so it also takes this branch.
        if (item instanceof ImageBanner) {
            return createImageView(parent, (ImageBanner) item);
        } else {
            return createAdView(parent, (AdBanner) item);
        }
    }

    @NonNull
    private View createImageView(ViewGroup parent, final ImageBanner banner) {
        // Inflated with attachToRoot false so that the pager can add the returned view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.banner_ad, parent, false);
        ImageView image = view.findViewById(R.id.bannerImage);
        image.setImageResource(banner.imageRes);
        // Only non-static image banners get a click handler; listener is checked at click time
        // because the constructor stores it without a null check.
        if (!(banner instanceof StaticBanner)) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onBannerClick(banner.packageName);
                    }
                }
            });
        } else {
            view.setClickable(false);
        }
        return view;
    }

    private View createAdView(ViewGroup parent, AdBanner item) {
        // The ad keeps one view instance that may still be attached to an earlier page; it is
        // detached from its old parent first, because a view can have only one parent.
        View view = item.ad.getView();
        if (view != null) {
            if(view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return view;
    }

    @Override
    protected int getRealCount() {
        return items.size();
    }
}
