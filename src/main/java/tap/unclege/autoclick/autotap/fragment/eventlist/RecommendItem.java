package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.support.annotation.DrawableRes;

/**
 * A recommended app shown as a small row: icon, title and description.
 */
public class RecommendItem {
    String packageName;
    String title;
    String description;
    @DrawableRes
    int iconRes;
}
