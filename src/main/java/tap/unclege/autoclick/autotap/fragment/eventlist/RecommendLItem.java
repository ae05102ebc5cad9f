package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.DrawableRes;

/**
 * A recommended app shown as a large row: title over an image.
 */
public class RecommendLItem {
    String packageName;
    String title;
    @DrawableRes
    int imageRes;
}
